package com.fenrevia.storypad.objects;

import com.fenrevia.storypad.DecoderPaths;
import com.fenrevia.utils.ExitDecoder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jpedal.gui.ShowGUIMessage;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.Strip;

/**
 * manipulate configuration file contents. Two sorts of section in file,
 * name:value variables and user sections whose lines are kept as read
 */
public class reorderConfigurationData extends ConfigurationDefault
        implements Serializable {
    
    public String variable_name;
    
    public Vector used_field_name;

    public String list_of_linked_fields="";
    
    public boolean hasBinaryData=true;

    public String user_file;

    /**
     * name of section being read
     */
    public String section = "";
	
	private String first_field = "";
	   
    private HashMap variable_table;
    /**
     * Holds up to six accessed-time lines; initConfiguration fills at most five, so
     * getAccessedTimes can shift index 4 into index 5 without overflow.
     */
    private String[] time_value = new String[6];

    private int original_number_of_fields = 0;
    
    private Vector field_name = new Vector();
    
    private boolean use_client = false;

    private HashMap user_sections;
    
    private String config_file = "";

    private static String deliminator = "|";

    /**
     * rewrite original configuration file with updated data preserving existing
     * contents of user sections
     */
    public final void rewriteConfigFile(final String config_file) {
    	
    	//set up default mapping
		ConfigurationDefault.loadDefaultMapping();

        String section_name = "";
        PrintWriter f_out;

        // do writes
        try {
        	//write using the platform file encoding
	    	String contentEncoding = System.getProperty("file.encoding");
            f_out = new PrintWriter(
                    new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(config_file,false),contentEncoding)));

            // rewrite user configuration file with new accessed time info
            f_out.println(getAccessedTimes());
            
            //walk default skeleton and add any values which exist
            
            ArrayList defaultSkeleton = getDefaultSkeleton();
            
            int skeletonSize = defaultSkeleton.size();
            
            String nextLine;
            
            String key;
            Vector section;
            	
            for(int i=0;i<skeletonSize;i++){
            	
            	nextLine = (String) defaultSkeleton.get(i);
            	
            	// USER_SECTION headers are followed by the section's lines, either as read from
            	// the file or from defaults; a section that was never read writes no lines.
            	if(nextLine.indexOf("USER_SECTION")!=-1){
            		
            		 f_out.println(nextLine);
            		
            		key = ConfigurationDefault.extractDefaultSectionName(nextLine);
            		section = getConfigSection(key);
            		if(section!=null){
	            		for (int prop = 0; prop < section.size(); prop++)
	                       f_out.println(section.elementAt(prop).toString());
            		}
            		
            	}else if(nextLine.startsWith("**")){
            		 f_out.println(nextLine);
            	}else{
            		
            		key = nextLine;
            		
            		// Missing keys fall back to the default and are stored. If there is no
            		// default, shutdownError is called and the process exits.
            		Object dataValue = getConfiguration(key,false);
            		
            		// The value returned has already had variables replaced by DecoderPaths, so
            		// the expanded form is what gets written back to the file.
            		dataValue = key + ": " + dataValue;
            		
            		 // add entry
                    f_out.println(dataValue);
            	}
            	
            	
            }

            // Not reached if an exception is thrown earlier, so the writer is left unclosed and
            // the file may be truncated.
            f_out.close();

            LogWriter.writeLog(config_file + " saved with updated configuration");
        } catch (Exception e2) {
            LogWriter.writeLog("Exception " + e2 + " writing to config file " + config_file);
        }

    }
    

    /**
     * read the configuration file for this user and set up environment
     */
    public final String initConfiguration( BufferedReader br)
            throws IOException {
    	
        String in_line;
        user_sections = new HashMap();
        int ii = 0;
        String section_name;

        // put rows into arrangement
        Vector arrangement = new Vector();

        // parse the configuration file line by line
        int line_count = 1;
        int time_count = 0;
        while (true) {
            in_line = br.readLine();
            if (in_line == null) {
                break;
            }

            // hold last five entries
            if (time_count < 5 & in_line.indexOf("**Accessed:") != -1) {
                time_value[time_count] = in_line;
                time_count++;
            }

            // remember the section being read
            if (in_line.indexOf("_SECTION:") != -1)
            {
                // Records the most recent section header.
                section = in_line;

            } 
            //add line to vector table
            arrangement.addElement(in_line);
            line_count++;
        } // end of read loop

        br.close();

        //parse the arrangement vector for named values
        setConfiguration(arrangement);
        
        

        return config_file;
    }



   
	/**
     * set system value, replacing any previous value
     */
    private final void setSystemValue(String type,
            String variable_label, String variable_value) {
        // Both label and value are trimmed so lookups by getConfiguration match whatever spacing
        // the file used.
        variable_table.put(variable_label.trim(), variable_value.trim());
    }

    /**
     * return vector content associated with user section name
     */
    private final Vector getUserSection(String user_section) {
        return (Vector) user_sections.get(user_section);
    }

    /**
     * reassemble order of font data items
     */
    private final String backwardCompatible(String val) {

        // reassemble order of font data items
        if (val.startsWith("Text_font") | val.startsWith("Master_font")) {
            int position = val.indexOf(":");
            if (position != -1) {
                String name = val.substring(0, position + 1);
                String fieldList = val.substring(position + 1).trim();
                StringTokenizer fields = new StringTokenizer(fieldList, "|");
                // An 11-field Text_font or Master_font entry gets two blank fields before the last
                // token; "a|b|...|k" becomes " a|...|j| | |k|".
                if (fields.countTokens() == 11) {
                    String rebuilt = name + ' ';
                    for (int field = 0; field < 11; field++) {
                        if (field == 10) {
                            // StringTokenizer skips empty tokens, so " " is written between the
                            // bars to keep each inserted field countable on the next read.
                            rebuilt = rebuilt + " | |";
                        }
                        rebuilt = rebuilt + fields.nextToken() + '|';
                    }
                    val = rebuilt;
                }
            }
        }

        // allow for 'hidden' entry in substitute section
        if (val.startsWith("Substitution_in_")) {
            int position = val.indexOf(":");
            if (position != -1) {
                String name = val.substring(0, position + 1);
                String fieldList = val.substring(position + 1).trim();
                StringTokenizer fields = new StringTokenizer(fieldList, "|");
                if (fields.countTokens() == 10) {
                    String rebuilt = name + ' ';
                    for (int field = 0; field < 10; field++) {
                        if (field == 3) {
                            rebuilt = rebuilt + " | |";
                        }
                        rebuilt = rebuilt + fields.nextToken() + '|';
                    }
                    val = rebuilt;
                }
            }
        }

        // allow for 'hidden' entry in iterate section
        if (val.startsWith("Iteration_in_")) {
            int position = val.indexOf(":");
            if (position != -1) {
                String name = val.substring(0, position + 1);
                String fieldList = val.substring(position + 1).trim();
                StringTokenizer fields = new StringTokenizer(fieldList, "|");
                if (fields.countTokens() == 9) {
                    String rebuilt = name + ' ';
                    for (int field = 0; field < 9; field++) {
                        if (field == 2) {
                            rebuilt = rebuilt + " | |";
                        }
                        rebuilt = rebuilt + fields.nextToken() + '|';
                    }
                    val = rebuilt;
                }
            }
        }

        // allow for missing entry in Master_font
        if (val.startsWith("Master_font")) {
            int position = val.indexOf(":");
            if (position != -1) {
                String name = val.substring(0, position + 1);
                String fieldList = val.substring(position + 1).trim();
                StringTokenizer fields = new StringTokenizer(fieldList, "|");
                // A 3-field Master_font gains "false" as the third field and becomes 4 fields,
                // which the next check then extends to 5.
                if (fields.countTokens() == 3) {
                    String rebuilt = name + ' ';
                    for (int field = 0; field < 3; field++) {
                        if (field == 2) {
                            rebuilt = rebuilt + "false|";
                        }
                        rebuilt = rebuilt + fields.nextToken() + '|';
                    }
                    val = rebuilt;
                }
            }
        }

        // allow for extra entry in Master_font
        if (val.startsWith("Master_font")) {
            int position = val.indexOf(":");
            if (position != -1) {
                String name = val.substring(0, position + 1);
                String fieldList = val.substring(position + 1).trim();
                StringTokenizer fields = new StringTokenizer(fieldList, "|");
                // Also runs on the output of the 3-field step above, so the same entry can receive
                // two "false" fields.
                if (fields.countTokens() == 4) {
                    String rebuilt = name + ' ';
                    for (int field = 0; field < 4; field++) {
                        if (field == 3) {
                            rebuilt = rebuilt + "false|";
                        }
                        rebuilt = rebuilt + fields.nextToken() + '|';
                    }
                    val = rebuilt;
                }
            }
        }

        // allow for added fields in font entries
        if (val.indexOf("_font") != -1) {
            int position = val.indexOf(":");
            if (position != -1) {
                String name = val.substring(0, position + 1);
                String fieldList = val.substring(position + 1).trim();
                StringTokenizer fields = new StringTokenizer(fieldList, "|");
                if (fields.countTokens() == 8) {
                    String rebuilt = name + ' ';
                    for (int field = 0; field < 8; field++) {
                        if (field == 7) {
                            rebuilt = rebuilt + " | |";
                        }
                        rebuilt = rebuilt + fields.nextToken() + '|';
                    }
                    val = rebuilt;
                }
            }
        }

        // allow for old font entries
        if (val.indexOf("_font") != -1) {
            int position = val.indexOf(":");
            if (position != -1) {
                String name = val.substring(0, position + 1);
                String fieldList = val.substring(position + 1).trim();
                StringTokenizer fields = new StringTokenizer(fieldList, "|");
                // A 10-field font entry gets one blank field after the fifth token.
                if (fields.countTokens() == 10) {
                    String rebuilt = name + ' ';
                    for (int field = 0; field < 10; field++) {
                        if (field == 5) {
                            rebuilt = rebuilt + " |";
                        }
                        rebuilt = rebuilt + fields.nextToken() + '|';
                    }
                    val = rebuilt;
                }
            }
        }
        
        
        // allow for 'substitute' entry to be 'promoted'
        if (val.startsWith("Substitution_")) {
            int position = val.indexOf(":");
            if (position != -1) {
                String name = val.substring(0, position + 1);
                String fieldList = val.substring(position + 1).trim();
                StringTokenizer fields = new StringTokenizer(fieldList, "|");
                // This check runs last and matches every name beginning "Substitution_", including
                // those rebuilt earlier in this method.
                if (fields.countTokens() == 12) {
                    String rebuilt = name + ' ';
                    for (int field = 0; field < 12; field++) {
                        if (field == 3) {
                            rebuilt = rebuilt + "false|";
                        }
                        rebuilt = rebuilt + fields.nextToken() + '|';
                    }
                    val = rebuilt;
                }
            }
        }
        
        return val;
    }

    /**
     * split lines into user sections and set system values
     */
    private final void setConfiguration(Vector arrange_user) {
        String section="";
        String history_type = "";
		int count = 0;
    	String value="";
       	Vector user_section = new Vector();
        String variable_name="";

      // safety check in case not initialised correctly
        if(variable_table == null)
            variable_table = new HashMap();
        else
            variable_table.clear();

        int lineCount = arrange_user.size();
        int sectionLine = -1;
        String aline;

        // extract the variable names and set system values
        for (int ii = 0; ii < lineCount; ii++) {
            aline = (String) arrange_user.elementAt(ii);

            // A section header closes the lines gathered so far under the previous header, so the
            // first put stores any lines before the first header under the name "".
            if (aline.indexOf("_SECTION:") != -1)
            {
                // finish off this section            	
                user_sections.put(
                        ConfigurationDefault.extractDefaultSectionName(section),
                        user_section);
        	
                sectionLine = -1; // reset loop
                user_section = new Vector();
                section = aline;
            } else {
                sectionLine++;
                user_section.add(aline);
            }

            // evaluate for content as name:value
            //should take first colon!
            if(aline.indexOf(":",0)!=-1){
	            // Comment lines and header lines such as "**Accessed:" have colons but are not
	            // variables.
	            if (!aline.startsWith("<!-") & !aline.startsWith("**")) // evaluate
	            {
	                int curPos = aline.indexOf(":",0);
	                variable_name = aline.substring(0, curPos).trim();
	                value = aline.substring(curPos + 1, aline.length()).trim();
	                
	               
	                //need to prepend existing values
	                String res = getSystemValue(variable_name,true);
	                if(res!=null)	                	                
	                value = res + value;
	                	                
	                setSystemValue("", variable_name, value);
	            }
            }
        }

        // the last section has no header after it to close it
        user_sections.put(ConfigurationDefault.extractDefaultSectionName(section), user_section);
    }

    /**
     * return lines of named section, from defaults for system sections or
     * as read for user sections
     */
    private final Vector getConfigSection(String name) {
        // System sections always come from the defaults and user sections from the file, so edits
        // made to system sections inside the file are not kept.
        boolean user = ConfigurationDefault.isDefaultUserSection(name);
        Vector values = new Vector();
        
        if(!user)
        	values = getDefaultSystemSection(name);
        else       
        	values = getUserSection(name);
        
        return values;
    }

    /**
     * return name:value item
     */
    private final String getConfiguration(String message_id,boolean strip) {
        String result = "";

        String return_value;
        
            return_value = (String) variable_table.get(message_id);            

            
            //if not in table use and store default value
            if (return_value == null) {
            	
                LogWriter.writeLog("Not in config - using default for "
                        + message_id);
                
                // The GUI prompt is only shown when use_client is set, which this class never
                // does.
                if (use_client) {
                    ShowGUIMessage.showGUIMessage(
                            message_id + " not in config - using default",
                            "New config option");
                }
              
                // safety check and default
                return_value = ConfigurationDefault.getDefaultValue(message_id);
                if (return_value == null) {
                    shutdownError("Mandatory configuration: " + message_id + " missing or unable to locate config file");
                } else {
                    setSystemValue(null, message_id, return_value);
                }
            }
            
           
            // Strip is applied before variable replacement, so comment text is never expanded.
            if(strip)  //assume string and strip for comments
            	return_value = Strip.stripComment(return_value).trim();
            
           

            
            // common_value holds descriptive text and must keep its variable markers unexpanded.
            if (!message_id.equals("common_value")) { // exclude descriptive text
                // check to see if we need to do any substitutions
            	return_value = DecoderPaths.replaceVariables(return_value);
            }

            return return_value;
        
    }

    /**
     * accessed time lines for config file header
     */
    private final String getAccessedTimes() {
        String access_user = "";
        String access_system = "";
        try {
            access_user = System.getProperty("user.name");
            // If host lookup fails, the user name already read is kept and the host is left empty.
            access_system = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            LogWriter.writeLog("Exception " + e
                    + " Unable to establish host name");
        }

        String past_time = "";
        Calendar local_time = Calendar.getInstance();
        String accessed = "**Accessed: " + local_time.getTime() + ' '
                + access_user + ' ' + access_system;

        // add to list
        for (int ii = 4; ii > -1; ii--) {
            if (time_value[ii] != null) {
                past_time = time_value[ii] + '\n' + past_time;
            }
            // Shifts each entry one slot down so the new time can go in slot 0; slot 5 receives
            // the oldest but is never written to the file, which caps the header at six lines.
            time_value[ii + 1] = time_value[ii];
        }
        if (past_time.length() > 0) {
            past_time = '\n' + past_time;
        }
        time_value[0] = accessed;

        return accessed + past_time;
    }

    /**
     * lookup the table for System value only
     */
    private final String getSystemValue(String message_id, boolean strip) {
    	
    	// Returns null for an unknown name; in that case the strip step receives a null.
    	String	res = (String) variable_table.get(message_id);
    	if(strip)
    		res = Strip.stripComment(res);
    	    	
    	return res;
    }
    
    /**
     * write error details to configuration.err, log them and exit with
     * message
     */
    private final void shutdownError(String message) {
        try {
            // Written to the current working directory, not the config directory, so it can be
            // found even when the config path is wrong.
            PrintWriter p_out = new PrintWriter(new FileWriter("configuration.err"));
            p_out.println("Date: " + new Date());
            p_out.println("Config directory: " + DecoderPaths.config_dir);
            p_out.println("Config file: " + config_file);
            p_out.println(message);
            p_out.close();

            LogWriter.writeLog(message);
            LogWriter.writeLog("Config directory: " + DecoderPaths.config_dir);
        } catch (IOException io_e) {
            LogWriter.writeLog("Exception " + io_e + " writing " + message);
        }

        // tell the client
        ExitDecoder.exitWithMessage(message);
    }

}
