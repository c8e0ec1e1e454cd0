package com.fenrevia.storypad;

import com.fenrevia.storypad.data.Content;
import com.fenrevia.storypad.objects.ConfigurationData;
import com.fenrevia.storypad.objects.KeyWords;
import com.fenrevia.storypad.objects.License;
import com.fenrevia.storypad.objects.OutputTemplate;
import com.fenrevia.storypad.objects.Tokens;
import com.fenrevia.utils.ExitDecoder;
import com.fenrevia.utils.FileInfo;
import com.fenrevia.utils.functions.SendEmail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;

import org.jpedal.gui.ShowGUIMessage;
import org.jpedal.io.ObjectStore;
import org.jpedal.io.StatusBar;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.TimeNow;

/**
 This file contains all the code used as the business logic of the program.
 */

public class Decoder extends DecoderParserPdf {

/**
 * reads the arguments and if incorrect prints a warning
 * exits if bad input used, reads file and paths if OK
 */
final protected void readArgs(String args[]) {

    // read all the parameters and get value / use defaults if defined
    final int arg_len = args.length;

    // More than two arguments is treated as a usage error: the accepted forms are logged, along
    // with what was actually passed, and the process exits with status 1.
    if (arg_len > 2) {
        LogWriter.writeLog("Incorrect values used");
        LogWriter.writeLog("=====================\n");
        LogWriter.writeLog("no values");
        LogWriter.writeLog("group_id");
        LogWriter.writeLog("group_id config_directory_location");
        LogWriter.writeLog("\n\nValues just used");
        LogWriter.writeLog("================\n");
        for (int ii = 0; ii < arg_len; ii++) {
            LogWriter.writeLog(ii + " " + args[ii]);
        }
        System.exit(1);
    }

    // An optional first argument overrides the group id. It is later prefixed to every ObjectStore
    // key in initStandardDecoder.
    if (arg_len > 0)
        group_id = args[0];

    if (arg_len > 1)
        config_dir = args[1];

    // The config directory falls back to user_dir + "config" + separator only when neither the
    // second argument nor any earlier assignment has set it.
    if (config_dir == null)
        config_dir = user_dir + "config" + separator;

    //read the paths we should use from config file
    String config_file = config_dir + "paths.cfg";
    File config_paths = new File(config_file);

    //translate an old paths.cfg to XML if present
    try {
        // A legacy paths.cfg is converted in place, writing to the same path. A failed conversion
        // is only logged, so the XML read below still runs.
        if (config_paths.exists()) {

            LogWriter.writeLog("Translating paths.cfg");

            ConfigurationData.convertToXML(new BufferedReader(new FileReader(config_dir + "paths.cfg")), config_file, "configuration", 2);


        }
    } catch (Exception e) {
        LogWriter.writeLog("Exception " + e + " translating paths.cfg");
    }

    try {
        // Configuration loading must come after argument parsing, since it reads from config_dir.
        // Any exception is logged rather than fatal.
        getConfigurationDataFromFile();
    } catch (Exception e) {
        LogWriter.writeLog("Exception " + e + " reading configuration file");
    }

    if (command_line_values != null) {

        // The checks run in order 1, 2, 3, so the highest digit present wins. For example, "31"
        // gives debug_level 3.
        if (command_line_values.indexOf("1") != -1)
            debug_level = 1;
        if (command_line_values.indexOf("2") != -1)
            debug_level = 2;
        if (command_line_values.indexOf("3") != -1)
            debug_level = 3;

        // use_default is reset on every call and is true only when "d" is present.
        if (command_line_values.indexOf("d") != -1)
            use_default = true;
        else
            use_default = false;

        if (debug_level > 0)
            LogWriter.writeLog("Debug level set to " + debug_level);

        //echo to screen only in client with s option
        if (use_client & (command_line_values.indexOf("s") != -1)) {
            // The "s" option turns on screen echo only when running as the client; in batch mode
            // it is ignored.
            echo_to_screen = true;
        }
    }
}

/**
 * Initialises and prepares the system to start parsing.  Also calls the configuration file loader
 * exits on any irregularites or error messages
 */
final protected void setup() throws IOException {

    String configfile = null;

    LogWriter.writeLog("********************************");
    LogWriter.writeLog("System initialised");
    LogWriter.writeLog("Java details: " + System.getProperty("java.vm.version") + ' ' + System.getProperty("java.vm.vendor"));
    LogWriter.writeLog("File being processed : " + user_file);

    //work out if we are processing a pdf or a general binary
    is_pdf = (user_file.toLowerCase().endsWith(".pdf"));
    // Binary input skips all configuration, template and SQL setup below. Only the client shows a
    // message for it.
    isBinaryFile = FileInfo.isBinaryFile(user_file);

    if (!isBinaryFile) {

        if (!FileInfo.fileExists(config_dir))
            ExitDecoder.exitWithMessage("Temp directory " + config_dir + " does not exist and cannot be created");

        /**
         * create empty configuration file
         */
        current_configuration = new ConfigurationData();

        /**
         * setup template
         */
        file_template = new OutputTemplate();

        /**
         * load in our configuration data
         */
        try {
            // The config file name is derived from the input's extension plus ".xml". It is
            // replaced below if a profile or default file is chosen.
            config_file = (FileInfo.getExtension(user_file, command_line_values)) + ".xml";


            //profile is only checked in client
            if (use_client)
                configfile = checkProfile();

            //load from local file if no profile given
            if (configfile == null) {

                BufferedReader filedata = getInputStream(config_dir + config_file, false);

                config_file = readConfigurationFile(filedata, user_file, command_line_values, use_default);

            } else {
                // A profile name may be given with or without ".xml"; the suffix is added when
                // missing.
                if (!configfile.endsWith(".xml"))
                    configfile = configfile + ".xml";

                BufferedReader filedata = getInputStream(configfile, true);

                current_configuration.loadXMLConfiguration(filedata);
            }

        } catch (Exception e) {

            // Any failure to build the configuration ends the run.
            ExitDecoder.exitWithMessage("Exception " + e + " in creating configuration for " + user_file);
        }

        LogWriter.writeLog(config_file + " loaded");

        //locking control and setup for synchronization
        initLocking();

        //post message that we have started
        String mssg = "Storypad has started decoding file " + user_file + " at " + TimeNow.getTimeNow();
        // The start notice is posted before configuration values are applied, so it goes out even
        // if later setup exits.
        SendEmail.post(user_file, mssg, null, "Decoding file" + user_file, 3);

        LogWriter.writeLog(mssg);

        if (debug_level > 1)
            LogWriter.writeLog("Setting config values");

        hasCustomCode = false;

        custom_module = current_configuration.getSystemValue("custom_classes");

        setConfigValues();

        // keep_tags is always forced back to false, so tokens are mapped to values whatever the
        // file says.
        if (current_configuration.getBooleanValue("keep_tags")) {
            current_configuration.setSystemValue("Editing", "keep_tags", "false");
            LogWriter.writeLog("Program always defaults mapping tokens to values");

            if (use_client)
                ShowGUIMessage.showGUIMessage("Program always defaults mapping tokens to values", "Default configuration");
        }

        end_marker = current_configuration.getSystemValue("file_token_deliminators");

        //
        //read the mandatory database fields
        //
        String i = getPath("mandatory_db_fields", false);

        // mandatory_db_fields is a comma-separated list. Each name becomes a key with the
        // placeholder value "x", so duplicate names collapse into one entry.
        StringTokenizer dbvalues = new StringTokenizer(i, ",");
        String token;
        while (dbvalues.hasMoreTokens()) {
            token = dbvalues.nextToken();
            mandatory_db_fields.put(token, "x");


        }

        /**
         * handle external database connections
         */
        setupSQLconnections();

        String template = null;
        try {

            // The SQL output mode selects story_sql_template; otherwise story_file_template is
            // used. Both are looked up under config_dir/template.
            if (output_use_sql == false) {
                template = config_dir + "template" + separator + current_configuration.getSystemValue("story_file_template");
            } else {
                template = config_dir + "template" + separator + current_configuration.getSystemValue("story_sql_template");
            }


            //check file exists
            if (!FileInfo.fileExists(template))
                ExitDecoder.exitWithMessage("Template file " + template + " does not exist");

            BufferedReader filedata = getInputStream(template, false);

            //pass back to template
            file_template.cacheTemplate(filedata);

        } catch (Exception e) {

            // A template that fails to cache is only logged. A missing template, by contrast,
            // exits above.
            LogWriter.writeLog("Failure to cache template " + template + "Error reported " + e);
        }
    } else if (use_client) {

        ShowGUIMessage.showGUIMessage("Binary object identified", "Program attempting to place in temp directory");
    }
}

/**
 * read in the configuration file  use the values we have been passes to read in correct config file
 * exits on any irregularities or error messages
 */
final protected String readConfigurationFile(BufferedReader filedata, String file_name, String command_line_values, boolean use_default) throws IOException {

    user_file = file_name;
    String old_config;
    // The name is lowercased here, but the .cfg path built next keeps the original case of the
    // extension.
    config_file = (FileInfo.getExtension(user_file, command_line_values)) + ".xml";

    config_file = config_file.toLowerCase();

    old_config = config_dir + (FileInfo.getExtension(user_file, command_line_values)) + ".cfg";
    File oldcfg = new File(old_config);
    File newcfg = new File(config_dir + config_file);

    // A legacy .cfg is converted only when no matching .xml exists yet, so an existing XML file is
    // never overwritten.
    if ((oldcfg.exists()) & (!newcfg.exists())) {
        File old_file = new File(old_config);
        if (old_file.exists()) {

            LogWriter.writeLog("Converting " + old_config + " to " + (FileInfo.getExtension(user_file, command_line_values)) + ".xml");

            try {
                ConfigurationData.convertToXML(getInputStream(old_config, false), old_config, (FileInfo.getExtension(user_file, command_line_values)), 1);
            } catch (Exception e) {
                LogWriter.writeLog("Exception " + e);
            }

        }
    }

    // if a config file exists with the name of the file, use it
    File test_file = new File(config_dir + config_file);
    if (!test_file.exists()) {
        // With the d option, a file that has no matching config falls back to pdf.xml or
        // default.xml, chosen by whether the input ends in .pdf.
        if (use_default) {
            LogWriter.writeLog("d option set - Using default.xml for files with no cfg file");

            if (file_name.toLowerCase().endsWith(".pdf"))
                config_file = "pdf.xml";
            else
                config_file = "default.xml";
        } else if (command_line_values.indexOf("e") != -1) {

            // The e option makes a missing config file fatal instead of creating one.
            ExitDecoder.exitWithMessage("e option set - No existing cfg file found in config directory.");

        }
    }

    //make a zero byte one if not present
    File test_file2 = new File(config_dir + config_file);
    // If the chosen file still does not exist, an empty XML configuration is created so the load
    // below always has a file to read.
    if (!test_file2.exists()) {
        ConfigurationData.convertToXML(null, config_file, config_file, 1);//null is blank
    }

    // the file chosen above is read afresh, so the reader passed in is closed
    if (filedata != null)
        filedata.close();
    filedata = getInputStream(config_dir + config_file, false);

    current_configuration.loadXMLConfiguration(filedata);

    return config_file;
}

/**
 * Code to cache the incoming file and then parse it
 */
final protected void processFile(String file_to_read, boolean remove_linefeeds, boolean local_convert) {

    StatusBar.updateStatus("Data being decoded", 1);
    StatusBar.setProgress(5);

    long start_time = System.currentTimeMillis();

    StatusBar.updateStatus("Preparing to load data file", 1);

    long cacheTime = System.currentTimeMillis();

    boolean cached = false;

    // PDFs are cached through the PDF path and closed on failure. Other input falls back to
    // generic caching when there is no custom code, or custom code neither reloads nor caches the
    // data itself.
    if (is_pdf) {

        cached = cachePdfData(file_to_read, false);

        if (!cached)
            decode_pdf.closePdfFile();

    } else if (!hasCustomCode || (!current_custom.reloadData() && (!current_custom.cacheDataFile(current_data, file_to_read, current_configuration)))) {
        try {
            cached = genericCacheDataFile(file_to_read);
        } catch (Exception e) {
            LogWriter.writeLog("Failure to cache file with exception " + e);
        }
    } else {
        // the custom code reloaded or cached the data itself
        cached = true;
    }

    StatusBar.setProgress(30);

    //if error pop up show this file could not be used
    if (!cached) {
        // Failure handling differs by mode. The client only warns, while batch mode emails, logs
        // and archives the file out of the queue. In both cases processing continues.
        if (use_client) {
            ShowGUIMessage.showGUIMessage("File generated an error", "Problem handling file");
            LogWriter.writeLog("File " + file_to_read + " generated an error");
        } else {
            SendEmail.post(file_to_read, "Failure to cache file " + file_to_read, null, "Failure to cache file", 2);

            LogWriter.writeLog("File " + file_to_read + " removed from queue");

            archiveDataFile(true);
        }
    }

    // This value is used in parseData: extracted-data processing is skipped when it is 0.
    cachedDataFileMaxLines = current_cached_data.getSize();

    StatusBar.setProgress(40);

    long reloadTime = System.currentTimeMillis();

    /**
     * load keyword files
     */
    if (use_keywords) {
        PrintWriter new_keyword_file = null;

        BufferedReader keyword_file = getInputStream(config_dir + "words.cfg", false);

        BufferedReader new_keyword = getInputStream(config_dir + "newwords.cfg", false);

        BufferedReader ignore_keyword = getInputStream(config_dir + "iwords.cfg", false);

        // New keywords are written to nwords.txt for every license level except 2.
        if (License.getLevel() != 2) {
            new_keyword_file = setOutputStream(config_dir + "nwords.txt", true);
        }

        current_keywords.loadKeywords(new_keyword_file, keyword_file, new_keyword, ignore_keyword);

        LogWriter.writeLog("Keyword files read");
    }

    loadObjects();

    createDataObject();

    /**
     * load the token file to object
     */
    if (!local_convert) {

        try {
            String token_file = current_configuration.getSystemValue("token_file");

            String token_file_with_dir = config_dir + token_file;

            //convert an old token file to XML
            if (!token_file_with_dir.endsWith(".xml")) {


                String newname = token_file;
                // Only the last extension is stripped, so "a.b.cfg" becomes "a.b.xml". A name with
                // no dot just gains ".xml".
                int pointer = newname.lastIndexOf(".");

                if (pointer != -1)
                    newname = newname.substring(0, pointer);

                ConfigurationData.convertToXML(getInputStream(token_file_with_dir, false), token_file_with_dir, newname, 0);

                token_file_name = newname + ".xml";

                current_configuration.setSystemValue("Token_definition", "token_file", token_file_name);

                current_configuration.saveConfigAsXML(config_dir + config_file);

                token_file_name = config_dir + token_file_name;

            }
        } catch (Exception e) {
            LogWriter.writeLog("Exception " + e + " converting token file");
        }

        /**
         * load the token file to object
         */
        current_tokens = new Tokens();
        try {

            File test = new File(token_file_name);
            // A missing token file is skipped silently, leaving current_tokens empty.
            if (test.exists()) {

                BufferedReader token_file = getInputStream(token_file_name, false);

                current_tokens.loadTokens(token_file, false, token_deliminators);
                LogWriter.writeLog("Token File read");
            }

        } catch (Exception e) {
            LogWriter.writeLog("Exception " + e + " loading token file");
        }
    }

    StatusBar.setProgress(45);

    parseData(file_to_read);

    StatusBar.setProgress(72);

    long parseTime = System.currentTimeMillis();

    //deci-second times
    LogWriter.writeLog("Cache time: " + ((reloadTime - cacheTime) / 100) + " deci-seconds");

    LogWriter.writeLog("Parse time: " + ((parseTime - reloadTime) / 100) + " deci-seconds");

    LogWriter.writeLog("Total time: " + ((parseTime - start_time) / 100) + " deci-seconds");

    StatusBar.setProgress(100);

}

/**
 * Initialises details for the new job
 */
final protected void initStandardDecoder(boolean first_time, String user_file, String[] user_files, String current_input_directory) throws Exception {

    this.isProcessing = true;
    this.user_file = user_file;
    this.user_files = user_files;
    this.current_input_directory = current_input_directory;
    this.root_file = user_file;
    this.first_time = first_time;

    /**
     * add unique values into each file read
     */
    ObjectStore.init(group_id + TimeNow.getShortTimeNow());

    // if temp storage is set, ensure it can be created
    File temp_store = new File(temp_dir);
    if (temp_store.exists() == false)
        temp_store.mkdirs();

    if (!FileInfo.fileExists(temp_dir))
        ExitDecoder.exitWithMessage("Temp directory " + temp_dir + " does not exist and cannot be created");

    /**
     * add on exit tidy up
     */
    temp_store.deleteOnExit();

    LogWriter.writeLog("Temp storage:" + temp_dir + " will be deleted on exit");

    if (!FileInfo.fileExists(user_file)) {
        ExitDecoder.exitWithMessage(user_file + " does not exist");
    }

    current_keywords = new KeyWords();

    /**
     * read license file and check it allows batch use
     */
    try {
        current_license.init(config_dir);
        if (debug_level > 1)
            LogWriter.writeLog("License File read");

        // Batch mode, meaning not the client, requires license level 3; any other level exits.
        if ((!use_client) && (License.getLevel() != 3)) {
            ExitDecoder.exitWithMessage("Storypad not licensed to run as a batch task");
        }

    } catch (Exception e) {
        ExitDecoder.exitWithMessage("Exception " + e + " reading license file");
    }
}

/**
 * Parses the data cached from a pdf or elsewhere.
 * Runs the garbage collector if parsing a pdf exceeds the Java memory limit
 */
private boolean parseData(String dataFile) {

    if (LogWriter.debug)
        LogWriter.writeMethod("{parseData}");

    Content new_parsed_data = null;

    if (!is_pdf) {
        // parse the file to the appropriate format


        if (hasCustomCode) {

            try {
                new_parsed_data = current_custom.parseDataFile(dataFile, current_configuration, current_data);
            } catch (Exception e) {
                LogWriter.writeLog("Failure to process file with custom code - error " + e);
            }
        }

        // Built-in ASCII parsing runs when no custom code is present, or when the custom parser
        // threw or returned null.
        if (new_parsed_data == null) {

            try {
                parseASCIIData();

                // processExtractedData is skipped when nothing was cached, which avoids processing
                // an empty file.
                if (cachedDataFileMaxLines > 0)
                    processExtractedData();

            } catch (Exception e) {
                archiveDataFile(true);
                ExitDecoder.exitWithMessage("Failure to process file with exception " + e.getMessage() + "\nFile removed from queue");
            }
        } else {
            if (debug_level > 1)
                LogWriter.writeLog("Custom data parsing routine used");

            current_data = new_parsed_data;
        }
    } else {

        // Page-by-page PDF extraction runs only in batch mode. The client returns true without
        // doing any work here.
        if (!use_client) {
            try {

                int pageCount = decode_pdf.getPageCount();

                // Pages are numbered from 1 to pageCount inclusive. Object values are flushed
                // before each decode so data does not carry over from one page to the next.
                for (int i = 1; i < (pageCount + 1); i++) {

                    /**
                     * flush any image and data ready for next page
                     */
                    decode_pdf.flushObjectValues(false);

                    /**
                     * decode the page
                     */
                    decode_pdf.decodePage(use_client, i);

                    /**
                     * pull page data as content
                     */
                    extractDataAsContent();

                    StatusBar.setProgress(74);

                    /**
                     * pass back the actual text data
                     */
                    addPdfText();

                    /**
                     * add page images if licensed
                     */
                    if (current_license.canAccessImages()) {
                        addPdfImages(i);
                    }

                    processExtractedData();
                }

                return true;

            } catch (OutOfMemoryError e) {
                // After a memory error the pages already processed are kept, and the method still
                // returns true.
                System.gc();
                if (use_client)
                    ShowGUIMessage.showGUIMessage("File generated a memory error", "Insufficient memory");
            } catch (Exception e) {
                decode_pdf.closePdfFile();
                archiveDataFile(true);
                ExitDecoder.exitWithMessage("Failure to process pdf file with exception " + e.getMessage() + "\nFile removed from queue");
            }
        }
    }
    return true;
}
}
