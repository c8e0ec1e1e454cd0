/*
 * Has convertToXML write txt.xml into a temporary config folder with a null first argument, then
 * loads that file into a ConfigurationData. It checks the first Display element, one
 * Data_dictionary field, the dictionary's size and a system value.
 */
package com.fenrevia.storypad.gui;

import static org.junit.Assert.*;

import com.fenrevia.storypad.Decoder;
import com.fenrevia.storypad.objects.ConfigurationData;
import java.io.File;
import java.io.FileReader;
import java.io.BufferedReader;
import java.util.List;
import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandListTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aDefaultConfigurationGetsItsUserColumns() throws Exception {
        // config_dir is static and ends with the separator, so txt.xml is written into the
        // temporary folder.
        Decoder.config_dir = tmp.getRoot().getPath() + File.separator;
        ConfigurationData.convertToXML(null, "txt.xml", "txt.xml", 1);
        ConfigurationData config = new ConfigurationData();
        config.loadXMLConfiguration(new BufferedReader(new FileReader(new File(tmp.getRoot(), "txt.xml"))));
        Element display = (Element) config.getSection("Display").get(0);
        assertEquals("TEXT", display.getAttributeValue("Field"));
        assertEquals("true", display.getAttributeValue("Editable"));
        List dictionary = config.getSection("Data_dictionary");
        Element image = (Element) config.getUserValue("Field", "IMAGE", 27);
        assertEquals("zz", image.getAttributeValue("Line_value"));
        assertEquals("IMAGE", image.getAttributeValue("Type"));
        assertEquals(18, dictionary.size());
        assertEquals("0.8", config.getSystemValue("space_thresh_hold"));
    }
}
