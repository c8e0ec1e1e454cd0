package com.fenrevia.storypad;

import com.fenrevia.storypad.gui.ShowOptions;
import com.fenrevia.utils.ExitDecoder;
import com.fenrevia.utils.functions.IsWriteable;
import com.fenrevia.utils.functions.SendEmail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jpedal.utils.LogWriter;

/**
 * handles the setup for the files and paths on file system
 *
 * some values are hard-coded - others are read from configuration.xml
 */
public class DecoderPaths {

    /** base path for the current paths file */
    protected static String processed_dir="";

    /**id and version string for user*/
    public static String group_id=null; //set from xml file

         /** file separator used by Operating System */
        public static final String separator = System.getProperty("file.separator");

    /** path to current set of files */
    public static String user_dir=System.getProperty("user.dir")+separator;
    /**
     * Static paths filled from configuration.xml by getConfigurationDataFromFile; config_dir must
     * be set before that call.
     */
    public static String output_dir="",config_dir=null,input_dir="";

    /** version string */
    public final static String version="3.1.0b28";

        /** default storage for  input directory */
        protected String user_file="";

        /** array for user message and eventually build other formats*/
        protected String user_message=null;

        /** which items from startup to run */
        protected String command_line_values="owd";

         /** time in seconds to wait between polling the directories */
        protected static int polling_delay=10;

        /** temporary files directory */
        protected static String temp_dir="temp";

    //hashmap holding user paths
    private HashMap paths=new HashMap();

    //values for current session - read into paths values
    private static String user="",host="localhost";

    //current day 1-7
    private static String day="";

     /**
      * Replaces %%user%%, %%host%%, %%config_dir%% and %%day%% in a string; a string with no "%%"
      * is returned unchanged.
      */
     public static final String replaceVariables(String oldval)
    {
        // Quick exit: without "%%" no variable can be present.
        if (oldval.indexOf("%%") == -1)
            return oldval;

        // Split into "%" tokens, delimiters "%"
        StringBuffer newval = new StringBuffer();
        // Delimiters are returned as tokens, so "a%%user%%b" yields a, %, %, user, %, %, b.
        StringTokenizer tok = new StringTokenizer(oldval, "%", true);

        //strings used in variables
        String key="",name="",val="",tag="",rest="";

        // parse the string
        while (tok.hasMoreTokens()) {

            //get token
            val = tok.nextToken();

            //check for %
            if (val.equals("%")) {

                //read tokens
                key = tok.nextToken();
                // Four tokens are read after each "%"; a string ending too soon throws
                // NoSuchElementException.
                name = tok.nextToken().toLowerCase();
                rest = tok.nextToken();
                tag= tok.nextToken();

                //check if it is valid and add correct data
                if( key.equals("%")&rest.equals("%")&tag.equals("%") ){
                    // Names are lower-cased, so %%USER%% matches too; an unknown name is dropped
                    // and adds nothing.
                    if(name.equals("user"))
                        newval.append( user );

                    if(name.equals("host"))
                        newval.append( host );

                    //replace with config directory
                    if(name.equals("config_dir"))
                        newval.append( config_dir);

                    if(name.equals("day"))
                        newval.append( day );

                }else{

                    //not recognised so add as is
                    newval.append( val ).append( key );
                }

            } else {

                //no variable so add
                newval.append(val);
            }
        }

        return newval.toString();
    }


    /**
     * read the path information from file into this object
     */
   protected  final void getConfigurationDataFromFile() throws IOException {

       //pick up user info
        try{
            //pick up the user
            user=System.getProperty( "user.name" );

            //pick up day
            Calendar c=Calendar.getInstance();

            // Calendar numbers days 1 (Sunday) to 7 (Saturday).
            day=c.get(Calendar.DAY_OF_WEEK)+ "";

            // May throw if the host cannot be resolved; the catch keeps "localhost".
            host = InetAddress.getLocalHost().getHostName();

        }catch(Exception e){
            LogWriter.writeLog("Unable to establish host");
        }

       //get the paths from XML file

            paths.clear();

            //ensure ends in separator
            config_dir=checkPathEnding(config_dir);


           //read the paths from the XML
       BufferedReader configReader = new BufferedReader(
                new FileReader(config_dir+"configuration.xml"));

        // Any parse error ends the program through exitWithMessage.
        try {

                //read into file
            SAXBuilder builder = new SAXBuilder();
            Document index_doc = builder.build(configReader);
            configReader.close();

                //"get" the root element
            Element root = index_doc.getRootElement();

            //get all groups
            List gp_array = root.getChildren();

            //loop through groups
            for (int groupID = 0; groupID < gp_array.size(); groupID++) {

               org.jdom.Element gp = (org.jdom.Element) gp_array.get(groupID);

                String groupName = gp.getName();

                java.util.List all_entries = gp.getChildren();

                // The first group in the file becomes the group id, and all later lookups use that
                // prefix.
                if(group_id==null)
                    group_id=groupName;

                //top level pairs
                for (int i = 0; i < all_entries.size(); i++) {
                    org.jdom.Element jdom_ele = (org.jdom.Element) all_entries.get(i);

                    //get the attribute name and value
                    org.jdom.Attribute attribute = (org.jdom.Attribute) jdom_ele.getAttributes().get(0);

                    String attributeName = attribute.getName();
                    String attributeValue = attribute.getValue();

                    // Keys are group name, underscore, attribute name; a repeated key keeps the
                    // later value.
                    paths.put(groupName+"_"+attributeName,attributeValue);

                }
            }

        } catch (Exception ei) {
           ExitDecoder.exitWithMessage("Exception "+ei+" reading configuration.xml");

        }


         // Startup letters: "i" prints the version and exits, "h" shows help.
         String value=getValue("startup_options");
         //set the string of commandline items
        if(value!=null)
            command_line_values=value;

        //show version
        if(command_line_values.indexOf("i")!=-1){
            System.err.println("Version - "+version);
            // Exits with status 1 even though this is a deliberate version display.
            System.exit(1);
        }

        //show help
        if(command_line_values.indexOf("h")!=-1)
            ShowOptions.displayCommandOptions();



         value=getValue("polling_delay");

        //see if we have a polling delay
        if(value!=null){

            //get int value
            try{
                // A non-numeric value is logged and the default of 10 seconds is kept.
                polling_delay=Integer.parseInt(value);

            }catch(Exception ee){

                LogWriter.writeLog("Incorrect value for polling delay "+value+" caused exception "+ee);
            }

        }

        value=getValue("input_dir");

        //see if we have input directory
        if(value==null || value.trim().length()<1){

            //point to default directory in users file dir
            input_dir=user_dir+"input"+Decoder.separator;

        }else
            input_dir=value;

        // Every directory is given a trailing separator so file names can be appended directly.
        input_dir=checkPathEnding(input_dir);
        user_file=input_dir;

         value=getValue("output_dir");

        //see if we have output dir directory
        if(value==null || value.trim().length()<1){

            //point to default directory in users file dir
            output_dir=user_dir+"output"+Decoder.separator;

        }else
            output_dir=value;

        output_dir=checkPathEnding(output_dir);

         value=getValue("temp_dir");

        //see if we have temp directory
        if(value==null || value.trim().length()<1){

            //point to default directory in system temp file dir
            temp_dir=System.getProperty("java.io.tmpdir")+Decoder.separator+"storypad"+Decoder.separator+Decoder.group_id + Decoder.separator;

        }else
            temp_dir=value;

        temp_dir=checkPathEnding(temp_dir);

         value=getValue("processed_dir");

        //see if we have processed directory
        if(value==null || value.trim().length()<1){

            //point to default directory in users file dir
            processed_dir=user_dir+"processed"+Decoder.separator;

        }else
            processed_dir=value;

        processed_dir=checkPathEnding(processed_dir);

        user_message=getPath("user_message",false);

        //now setup the email addresses
        SendEmail.email_address[0]=getPath("user_messages",false);
        // These five keys must exist, or getPath ends the program.
        SendEmail.email_address[1]=getPath("admin_messages",false);
        SendEmail.email_address[2]=getPath("error_messages",false);
        SendEmail.email_address[3]=getPath("debug_messages",false);
        SendEmail.email_address[4]=getPath("message_prefix",false);

        SendEmail.email_host=getPath("mail_host",false);

        // Must run after group_id is read, or the prefix would contain "null".
        SendEmail.email_prefix=" ("+group_id+" "+version+") ";

    }


         /**
          * method to decode path details into string.
          * Checks if path is valid and adds additional tags as needed
          */
    protected final String getPath(String id, boolean create_path){

        // Returns the configured value with variables replaced; a missing id ends the program.
        String path="";

            //get variable name
            String value=getValue(id);

            //important variable so we stop if not is configuration otherwise pick up runtime error
            if(value==null)
            ExitDecoder.exitWithMessage("Path "+group_id+"_"+id+" does not exist in file configuration.xml");

            // Runs only because exitWithMessage is expected not to return on a missing value.
            path=value;

            //replace any variables found
            path=replaceVariables(path);

            //get last characters
            if(id.indexOf("dir")!=-1){

                //make sure path ends in separator
                if(!path.endsWith("/")&!path.endsWith("\\"))
                    path=path+File.separator;

                //check the path can be written to
                if(create_path){
                    // Checked only when the caller asks, since some paths are read before they
                    // need to exist.
                    IsWriteable.pathIsWritable(path);
                }


            }

        return path;
    }

    /**
          * get a value from the hashmap which reads configuration
          */
         private final String getValue(String path){
             // Lookups depend on group_id, so they return null before the configuration has been
             // read.
             return (String)paths.get(group_id+"_"+path);
         }

         /**
          * Checks if current path ends with valid file separator and adds one if missing.
          */
private final String checkPathEnding(String path){

    //make sure path ends in separator
    if(path.endsWith("/")|path.endsWith("\\"))
        ;
    else
        path=path+separator;

    return path;
}

}
