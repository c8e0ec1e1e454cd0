package com.fenrevia.storypad.expansion;

import com.fenrevia.storypad.data.Content;
import com.fenrevia.storypad.objects.ConfigurationData;

/**
 * A plug-in that reads and formats a kind of data file the built-in parsers do not, loaded by
 * name from the custom_classes setting.
 */
public interface Custom {

    /** called once the plug-in is loaded, with the configuration in use */
    void initialise(ConfigurationData configuration);

    /** true when the plug-in has the file's data already and needs no caching */
    boolean reloadData();

    /** caches the file's data itself; false leaves it to the built-in caching */
    boolean cacheDataFile(Content data, String file, ConfigurationData configuration);

    /** parses the file into stories, or null to use the built-in parser */
    Content parseDataFile(String file, ConfigurationData configuration, Content data);

    /** false stops the line markup of the built-in parser for the rest of the file */
    boolean addMarkup(String line);

    /** the field's data formatted before the built-in formatting, or null to leave it */
    String preFormatData(String data, String field, boolean firstTime);
}
