package com.fenrevia.storypad;

import static org.junit.Assert.*;

import com.fenrevia.storypad.data.Content;
import com.fenrevia.storypad.expansion.Custom;
import com.fenrevia.storypad.objects.ConfigurationData;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The decoder's rules on a tagged text file, set in its configuration file as a user sets them. */
public class DecoderRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ClientStandard client;

    private File config;

    @After
    public void close() {
        // The main frame is static, so it is disposed here before the next test builds its own.
        ClientStandard.main_frame.dispose();
    }

    /** decodes the text in the client, as File > open does once the file is chosen */
    private Content decode(String text) throws Exception {
        // The client and its config folder are made once per test, and later decodes reuse them.
        if (client == null) {
            client = StorypadTest.client(tmp.getRoot());
            config = new File(tmp.getRoot(), "config");
        }
        File file = new File(tmp.getRoot(), "input/stories.txt");
        Files.write(file.toPath(), text.getBytes());
        client.user_file = file.getPath();
        // Setup runs before each decode, so edits to the configuration file apply to the next one.
        client.setup();
        client.processFile(file.getPath(), true, false);
        return client.current_data;
    }

    /**
     * decodes the text once to make its configuration file, gives it the settings (name, value
     * pairs) and the rules (section, then its Rule elements), then decodes it again
     */
    private Content decode(String text, String[] settings, String... rules) throws Exception {
        // The first decode writes the configuration file that is edited below.
        decode(text);
        File txt = new File(config, client.config_file);
        String xml = new String(Files.readAllBytes(txt.toPath()));
        for (int i = 0; i < settings.length; i += 2) {
            // The leading space keeps a name from matching inside a longer attribute name. Only
            // the first match changes. The value is a replacement string, so "$" or "\" in it are
            // read specially.
            xml = xml.replaceFirst(" " + settings[i] + "=\"[^\"]*\"", " " + settings[i] + "=\"" + settings[i + 1] + "\"");
        }
        for (int i = 0; i < rules.length; i += 2) {
            // Only a user section written as an empty self-closing element is filled. Any other
            // form is left as is.
            xml = xml.replace("<" + rules[i] + " Type=\"user\" />",
                    "<" + rules[i] + " Type=\"user\">" + rules[i + 1] + "</" + rules[i] + ">");
        }
        Files.write(txt.toPath(), xml.getBytes());
        return decode(text);
    }

    private static final String STORIES = "<ID>harbour\n<TEXT>The harbour wall was finished on Monday.\n"
            + "<ID>market\n<TEXT>The market square moves next month.\n";

    @Test
    public void withMandatoryAsAndAStoryNeedsEveryMandatoryField() throws Exception {
        // the second story's text is not longer than ten characters
        Content data = decode("<ID>harbour\n<TEXT>The harbour wall was finished on Monday.\n<ID>market\n<TEXT>Moves.\n",
                new String[]{"validate_record", "true", "mandatory_as_AND_function", "true"}, "Mandatory",
                "<Rule Field=\"ID\" Minimum_size=\"0\" Comment=\"\" /><Rule Field=\"TEXT\" Minimum_size=\"10\" Comment=\"\" />");
        assertEquals(1, data.getStoryCount());
        assertTrue(data.getField("ID", 0).contains("harbour"));
    }

    @Test
    public void autoMergeJoinsStoriesWhoseNamesStartAlike() throws Exception {
        Content data = decode(STORIES, new String[]{"auto_merge", "5"});
        assertEquals(1, data.getStoryCount());
        // The merged text has the second story's words before the first's.
        assertTrue(data.getField("TEXT", 0), data.getField("TEXT", 0).matches("(?s).*market square.*harbour wall.*"));
    }

    @Test
    public void aCapitalsRuleTakesAValueShorterThanItsEndTag() throws Exception {
        // The value "A" is one character, shorter than the two-character end tag "))".
        Content data = decode("<ID>harbour\n<TEXT>Wall ((A)) done\n", new String[0], "Rules",
                "<Rule Source_Field=\"TEXT\" DestField=\"GRADE\" Start_Tag=\"((\" End_Tag=\"))\" IfEmpty=\"false\" TreatAsArray=\"false\" "
                        + "GlobalWrite=\"false\" DataMustBeCaps=\"true\" Capitalisation=\"false\" Exclusion=\"\" Remove_tokens=\"true\" Move=\"false\" Prefix=\"\" Suffix=\"\" Replacement=\"\" />");
        assertEquals("A", data.getField("GRADE", 0).replaceAll("<[^>]*>", "").trim());
    }

    @Test
    public void wordsOfTheNewKeywordFieldsBecomeKeywords() throws Exception {
        decode(STORIES, new String[]{"use_keywords", "true", "valid_keyword_fields", "TEXT", "new_keyword_fields", "TEXT"});
        assertTrue(client.current_keywords.isKeyword("harbour"));
    }

    @Test
    public void aLegacyConfigurationKeepsItsLastSection() throws Exception {
        config = new File(tmp.getRoot(), "config");
        client = StorypadTest.client(tmp.getRoot());
        // An older plain-text format with two sections. The second maps ID and TEXT to their tags,
        // so both stories come out.
        Files.write(new File(config, "txt.cfg").toPath(), ("***************USER_SECTION:Mandatory\nID: 0\n"
                + "***************USER_SECTION:Data_dictionary\nID: <ID>\nTEXT: <TEXT>\n").getBytes());
        Content data = decode(STORIES);
        assertEquals(2, data.getStoryCount());
        assertTrue(data.getField("TEXT", 1).contains("market square"));
    }

    /** a plug-in that caches each file itself and leaves the parsing to the decoder */
    public static class CachingPlugin implements Custom {
        public void initialise(ConfigurationData configuration) {
        }

        public boolean reloadData() {
            return false;
        }

        public boolean cacheDataFile(Content data, String file, ConfigurationData configuration) {
            return true;
        }

        public Content parseDataFile(String file, ConfigurationData configuration, Content data) {
            return null;
        }

        public boolean addMarkup(String line) {
            return true;
        }

        public String preFormatData(String data, String field, boolean firstTime) {
            return null;
        }
    }

    @Test
    public void aFileThePluginCachesIsNoError() throws Exception {
        decode(STORIES);
        File txt = new File(config, client.config_file);
        Files.write(txt.toPath(), new String(Files.readAllBytes(txt.toPath()))
                .replace("custom_classes=\"\"", "custom_classes=\"" + CachingPlugin.class.getName() + "\"").getBytes());
        ClientStandard.main_frame.setVisible(true);
        // No answers are given, so any dialog that opens while decoding fails the test.
        ClientDriver.answer(() -> {
            try {
                decode(STORIES);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }
}
