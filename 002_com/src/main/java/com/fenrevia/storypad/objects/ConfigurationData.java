/*
 * Keeps program settings both as JDOM documents and as a flat name-to-value table, and converts
 * older colon-separated text configuration into XML sections. loadXMLConfiguration parses the main
 * document and fills one child list per position in section_names, building missing system
 * sections from inherited defaults. It copies system-section values into variable_table and
 * finally loads client parameters from client.xml into position 0. getSystemValue reads that table
 * and falls back to defaults, writing each fallback back through setSystemValue, so lookups that
 * depend on the file need a prior load. The static convertToXML path rewrites each text line
 * through backwardCompatible and then emits token, user-rule or system-setting elements into a new
 * document.
 */
package com.fenrevia.storypad.objects;

import com.fenrevia.storypad.Decoder;
import com.fenrevia.storypad.DecoderPaths;
import com.fenrevia.storypad.gui.CommandList;
import com.fenrevia.utils.ExitDecoder;
import com.fenrevia.utils.functions.GetComment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.Strip;

/**
 * Holds the configuration settings read from XML, split into named sections.
 */
public final class ConfigurationData extends ConfigurationDefault{

    
    /**keys which can be placed in config file for mapping process or process*/
    public static final int Pdf=0, Orphan_objects=1, Database=2, Sorting=3, Geometry=4, General=5, Link_items=6, Incremental=7, Mapping=8,
    Editing=9, Email_reports=10, Keywords=11, Token_definition=12, client_parameters=13, End=14, 
    Maximum_Font_Size=15, Remove_Furniture=16, Geometry_data=17, Font_space_thresholds=18,
    TextOnlyFields=19, Display=20, Filters=21, Overwrite=22, Iteration=23, Mandatory=24, 
    Default_field_value=25, Markup=26, Data_dictionary=27, Aliases=28, 
    Encapsulation=29, 
    Substitution=30, Rules=31, Decomposition=32,table_extraction=33;
    
    /**header names used in GUI for user files*/
    public static final String[] default_user_headers={"Field|Name of field|TYPE-Name of flag which allows control over program function",
		"value|Current setting|TYPE-Current setting which may be a boolean (true/false), a value, a field or several SPACE separated " +
		"values. Apart from booleans, values ARE CASE SENSITIVE",
		"Comment|User comment|TYPE-Comment which describes the command"};
    
    /**header names used in GUI for system files*/
    public static final String[] default_system_headers={
		"Field|Name of field|TYPE-Name of flag which allows control over program function",
		"value|Current setting|TYPE-Current setting which may be a boolean (true/false), a value, a field or several SPACE " +
		"separated values. Apart from booleans, values ARE CASE SENSITIVE",
		"Shortcut|Tick to add to toolbar|TYPE - "+
		"A flag (true/false) which allows a shortcut to appear on the GUI client (where the value can be edited directly " +
		"without having to access the menu).","Comment|User comment|TYPE-Comment which describes the command"};
    
    /**
     * Field names recorded by addField; only the keys matter, each mapped to the placeholder "x",
     * and flushFields empties it at the start of every XML load.
     */
    private HashMap field_name=new HashMap();
    
    /**
     * Client-parameter document: built from initial_client_values in the constructor, replaced by
     * client.xml in loadClientParameters when that file parses, and written back to client.xml by
     * saveConfigAsXML.
     */
    private Document config_doc=new Document();
    
    //document read from the config file
    private Document doc;

    /**
     * Flat map from setting name to value string, filled by writeToSystemTable and setSystemValue
     * and read by getSystemValue; names are not qualified by section, so a name written from two
     * sections keeps whichever value came last.
     */
    private HashMap variable_table=new HashMap();
    /**
     * One list of setting elements per position in section_names; sized from the static
     * section_count, which is set during class initialisation before any instance is built.
     */
    private List[] section_values=new List[section_count];
    /**
     * Flat triples of setting name, default value and comment; the constructor walks it in steps
     * of three, so its length must stay a multiple of three.
     */
    private static String[] initial_client_values={
    "dialog_width","500","width of window displaying options",
    "dialog_height","500","heigth of window dispalying options",
    "max_text_size","0","truncates values over this size in display fields. useful when developing rules to speed up work 0=off",
    "forbidden_chars","[]","characters user is not allowed to enter into fields (ie token deliminators"};


    /**
     * Type codes for convertToXML: TOKEN builds Token/Filter/Mapping entries, CONFIG builds user
     * or system sections checked against defaults, and PATHS renames and filters directory keys
     * and adds two startup settings.
     */
    private static int TOKEN=0,CONFIG=1,PATHS=2;

    /**
     * The position of a name here is the index into section_values; client_parameters sits at 0
     * and is filled from the client document, which is why the loops over the main document start
     * at 1.
     */
    private static final String[] section_names={"client_parameters",
    "Pdf","Orphan_objects","Database",	"Sorting",	"Geometry",	"General","Link_items","Incremental",
    "Mapping",	"Editing",	"Email_reports","Keywords",	"Token_definition",	"End",	"Maximum_Font_Size",
    "Remove_Furniture",	"Geometry_data","Font_space_thresholds","TextOnlyFields","Display","Filters","Overwrite","Iteration",
    "Mandatory","Default_field_value","Markup","Data_dictionary","Aliases","Encapsulation","Substitution","Rules","Decomposition",
    "table_extraction"};


       
    private static int section_count=section_names.length;


    /**
     * create a new dataset object to store our data
     */
    public ConfigurationData() {
    	
    	// A default client document is built here so that loadClientParameters still finds a
    	// client_parameters child when client.xml is missing.
    	config_doc.setRootElement(new org.jdom.Element("configuration"));
    	
    	Element root=new Element("client_parameters");
    	//Setting
    	for(int ii=0;ii<initial_client_values.length;ii+=3){
    		// The value attribute is set before Comment because writeToSystemTable and
    		// setSystemValue treat the first attribute of a setting as its name and value.
    		Element setting=new Element("Setting");
    		setting.setAttribute(initial_client_values[ii],initial_client_values[ii+1]);
    		setting.setAttribute("Comment",initial_client_values[ii+2]);
    		root.addContent(setting);
    	}
    	
    	config_doc.getRootElement().addContent(root);
    	
    }

    /**
     * Copies each element of one section into variable_table, taking the first attribute's name as
     * key and its value as value. Entries whose name has no default are removed from the list, and
     * both i and count step back so the element that slides into the freed slot is still visited.
     * Example: three entries with the second obsolete gives i = 0, then 1 (removed, back to 0),
     * then 1 again, and the list ends with two entries.
     */
    public final void writeToSystemTable(int section){
        int count=section_values[section].size();
        for(int i=0;i<count;i++){
            Element object=(Element)section_values[section].get(i);
            Attribute attribute=(Attribute)object.getAttributes().get(0);
            String name=attribute.getName();
            String data=attribute.getValue();
            
            // A null default means the defaults no longer know this setting name.
            if(getDefaultValue(name)==null){
                
            	LogWriter.writeLog("Value "+name+" no longer used");
                count--; //count is now one less
                section_values[section].remove(i);
                i--;
            }else //add data
            	variable_table.put(name, data);
        }
    }

    /**
     * Replaces the list stored for the named section; when dataAlreadyInHashMap is false the
     * list's values are also pushed into variable_table, which drops obsolete names from the list
     * itself. A name not in section_names matches nothing and falls through to index 0, the
     * client_parameters section.
     */
    public final void updateSection(boolean dataAlreadyInHashMap,String name,List list){
        int thisSect=0;
        for(int sections=0;sections<ConfigurationData.section_count;sections++){
            if(section_names[sections].equals(name)){
                thisSect=sections;
                // Setting the loop variable to its bound ends the search at the first match.
                sections=ConfigurationData.section_count;
            }
        }
        
        section_values[thisSect]=list;
        
        if(!dataAlreadyInHashMap)
            writeToSystemTable(thisSect);
    }
    
    /**
     * get the hashed map containing the fields in the current dataset
     */
    public final HashMap getFields() {
        return field_name;
    }
    
    /**
     * add a field to the current dataset
     */
    public final void addField(String field) {
        field_name.put(field,"x");
    }
    
    /**
     * Parses the resolved value with Double.parseDouble, so a setting that is not numeric throws
     * NumberFormatException; variable replacement in getSystemValue happens before the parse.
     */
    public final double getDoubleValue(String value){
        return Double.parseDouble(getSystemValue(value));
    }

    
    /**
     * return a specific group within the array
     */
    public final List getSection(String section){

        // Same linear name search as updateSection: an unknown name returns the client_parameters
        // list at index 0, and a section that was never filled returns null.
        int thisSect=0;
        for(int sections=0;sections<ConfigurationData.section_count;sections++){
            if(section_names[sections].equals(section)){
                thisSect=sections;
                sections=ConfigurationData.section_count;
            }
        }
        return section_values[thisSect];
    }

    /**return a boolean value*/
    public final boolean getBooleanValue(String key){

        // True when the value contains "true" anywhere, ignoring case, so "TRUE" and " true " both
        // pass while any other text, such as "yes", reads as false.
        boolean flag=false;

        if(getSystemValue(key).toLowerCase().indexOf("true")!=-1)
            flag = true;
        
        return flag;
    }

    /**
     * Writes the parsed main document to src and then the client document to client.xml in the
     * config directory. A failure on the main file is logged and rethrown, so the client file is
     * not written in that case; a failure on the client file is only logged.
     */
    public final void saveConfigAsXML(String src) throws IOException {
    
    	/**
    	 * save out Doc
    	 */
    	XMLOutputter xml=new XMLOutputter();
    				
    	try {
    		FileOutputStream config_file=new FileOutputStream(src);
    		xml.setIndent("  ");
    		xml.setNewlines(true);
    		// doc is assigned only in loadXMLConfiguration, so saving needs a prior load.
    		xml.output(doc,config_file);
    		config_file.close();
        }catch(Exception e) {
			LogWriter.writeLog("Exception "+e+" writing xml file "+src);
			throw e;
		}
			
		LogWriter.writeLog("Saved: "+src);
		
		/**
		 * save out config_doc
		 */
		String client=Decoder.config_dir+"client.xml";
		 
	    XMLOutputter xml2=new XMLOutputter();
	    					
	        				
	    try {
	    	FileOutputStream client_file=new FileOutputStream(client);
	    	xml2.setIndent("  ");
	    	xml2.setNewlines(true);
	    	xml2.output(config_doc,client_file);
	    	client_file.close();
	     }catch(Exception e) {
	    	 LogWriter.writeLog("Exception "+e+" writing xml file "+client);
	     }
		
	    LogWriter.writeLog("Saved: "+client);
		
   }

    /**
     * retrieve a value from the system table
     */
    public final String getSystemValue(String var_name){
    	
        // Looks the name up in variable_table. On a miss it takes the inherited default and stores
        // it through setSystemValue so the next lookup hits the table; with no default either, it
        // writes the name to configuration.err and calls ExitDecoder.exitWithMessage.
        String value="";

        value=(String)variable_table.get(var_name);

        if(value==null){
        	LogWriter.writeLog(var_name+" Not in config - using default");
            value=getDefaultValue(var_name);
            // getDefaultSection is read right after getDefaultValue and supplies the section under
            // which the default is stored.
            String section=getDefaultSection();

            if(value==null){//give up
                
            	//output reason
                try {
                    // FileWriter opened this way truncates, so configuration.err in the working
                    // directory holds only the latest missing name.
                    PrintWriter output = new PrintWriter(new FileWriter("configuration.err"));
                    output.println("Date: "+new Date());
                    output.println("Config directory: "+DecoderPaths.config_dir);
                    output.println(var_name);
                    output.close();
                    LogWriter.writeLog(var_name);
                    LogWriter.writeLog("Config directory: "+DecoderPaths.config_dir);
                }
                catch(IOException e) {
                	LogWriter.writeLog("Exception "+e+" with "+var_name);
                }

                ExitDecoder.exitWithMessage("Mandatory configuration: "+var_name+
                        " missing or unable to locate config file");
            }else
                setSystemValue(section, var_name, value);
        }
        
        // Every value except common_value passes through DecoderPaths.replaceVariables;
        // common_value is returned as stored.
        if(!var_name.equals("common_value"))
        	value=DecoderPaths.replaceVariables(value);
        
        return value;
    }
    
    /**load XML input file*/
    public final void loadXMLConfiguration(BufferedReader in){
    	
    	// Clears the field map, parses the reader, then visits sections 1 onward; section 0 is
    	// filled last by loadClientParameters.
    	flushFields();

    	SAXBuilder builder=new SAXBuilder();
    	// Turning off external general and parameter entities keeps the parser from pulling in
    	// content that the document references outside itself.
    	builder.setFeature("http://xml.org/sax/features/external-general-entities",false);
    	builder.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
    	
		try {
			
			doc=builder.build(in);
	    	
			Element root=doc.getRootElement();
	    	
	    	//generate the section_values
			for(int i=1;i<section_count;i++){
				
				// Missing section: it starts as an empty list, and a system section is then
				// rebuilt from defaults, each value going into the list, into variable_table and
				// into a new element added to the document.
				if(root.getChild(section_names[i])==null){
					section_values[i]=new ArrayList();
				
					if(!isDefaultUserSection(section_names[i])){//if not user, add in
						
						Vector defaultSystemSection=getDefaultSystemSection(section_names[i]);
						
						Element new_section=new Element(section_names[i]);
			    		new_section.setAttribute("Type","system");
						
						for(int ii=0;ii<defaultSystemSection.size();ii++){
							String section_name= (String)defaultSystemSection.get(ii);
							String value=getDefaultValue(section_name);
							
							try{
								Element setting=new Element("Setting");
						
								// The default string carries both value and comment;
								// Strip.stripComment gives the stored value and GetComment.get the
								// text for the Comment attribute.
								String new_value=Strip.stripComment(value).trim();
								
								setting.setAttribute(section_name,new_value);
								setting.setAttribute("Comment",GetComment.get(value));
								
								section_values[i].add(setting);
								
								setSystemValue(section_names[i],section_name,new_value);
								
								new_section.addContent(setting);
							}catch(Exception e) {
					    		LogWriter.writeLog("Exception "+e+" with value \n"+section_name+" \n"+value);
					    	}
						}
						
						// End is detached and re-added after the new section, so new sections go
						// in ahead of it and End stays the last child.
						Element end=root.getChild("End");
						root.removeChild("End");
						
						root.addContent(new_section);
						root.addContent(end);
    				}
					
				}else{
					// Existing section: JDOM's getChildren returns the live child list, so later
					// edits through setSystemValue change the parsed document that saveConfigAsXML
					// writes out.
					section_values[i]= root.getChild(section_names[i]).getChildren();
				
					//check its not a user one (no type will revert to system type)
					if(root.getChild(section_names[i]).getAttributes().size()>0  && root.getChild(section_names[i]).getAttributeValue("Type").equals("system"))
						writeToSystemTable(i); //write to system table so we can use getSystemValue

				}
			}

		}catch(Exception e) {
			// Any parse or build failure is logged and handed to exitWithMessage.
			LogWriter.writeLog("Exception "+e+" reading config file ");
			ExitDecoder.exitWithMessage("Unable to read config file");
		}
		
		// Client parameters load last, so section 0 and its table entries come from client.xml
		// whenever that file exists and parses.
		loadClientParameters();
				
    }

    /**
     * return the element of a section whose given field has the given value
     */
    public final Element getUserValue(String field,String value,int section){
    	
        // Returns the first element of the section whose attribute named field equals value, or
        // null when the section list is unset or nothing matches.
        Element temp_value=null;
        
        List current_section=section_values[section];
        
        if(current_section!=null){
            int count=current_section.size();
            for(int i=0;i<count;i++){
                Element current_value=(Element)current_section.get(i);
                
                if(current_value.getAttributeValue(field).equals(value)){
                    // Moving i to count ends the scan at the first match.
                    i=count;
                    temp_value=current_value;
                }
            }
            
            return temp_value;

        }else
            return temp_value;
    }

  
    /**
     * return a specific section
     */
    public final List getSection(int section){
    	
        // Direct array access, so an index outside 0 to section_count-1 throws
        // ArrayIndexOutOfBoundsException and an unfilled section returns null.
        return section_values[section];
    }

    /**
     * insert a value into the system table
     */
    public final void setSystemValue(String sectionname,String var_name, String value){

        // The table gets trimmed name and value; the matching element in the section is then
        // updated too so that a later save writes the new value, though the element keeps the
        // untrimmed value. An unknown section name resolves to index 0 through getSection.
        variable_table.put(var_name.trim(),value.trim());
        
        List sect=getSection(sectionname);
        
        if(sect!=null){
            int count=sect.size();

            for(int i=0;i<count;i++){
                Element object=(Element)sect.get(i);
                Attribute attribute=(Attribute)object.getAttributes().get(0);
                String name=attribute.getName();
                
                if(name.equals(var_name)){
                    
                	object.setAttribute(var_name,value);
                    
                    // The element was already changed in place by setAttribute; set keeps it at
                    // the same position in the list.
                    sect.set(i, object);
                    
                    i=count;
                }
            }    
        
        }
    }

    /**
     * Parses the resolved value with Integer.parseInt, so non-integer text, including a decimal
     * such as "1.5", throws NumberFormatException.
     */
    public final int getIntValue(String value){
        
        return Integer.parseInt(getSystemValue(value));
    }

    /**
     * convert a single config file and save it as an xml file in the config directory
     */
    public static final void convertToXML(BufferedReader in,String src, String dest,int type) throws IOException {

        // Reads every line of in, or the default lines when a CONFIG source file is missing,
        // normalises each through backwardCompatible and builds a new configuration document.
        // Lines containing _SECTION: open a new section element; other lines with a colon become
        // entries keyed by the text before the first colon. The result is written to the config
        // directory under the lowercased dest name, and the source is renamed to .backup unless
        // its path contains htoken.
        CommandList list=new CommandList();
        String line,key,withheld_comment="",temp;
        String section_name="",prefix="";
        boolean user_data=true;
        String[] names=null;
        // Placeholder parent that is never attached to the document, so entries read before any
        // section header are not saved.
        Element section_entry=new Element("empty");
        int count=0;
        String value="";

        String type_name="";

        Vector configuration_settings=new Vector();
        
        org.jdom.Document doc=new org.jdom.Document();
		doc.setRootElement(new org.jdom.Element("configuration"));
        
		if(type==TOKEN){
			section_entry=new org.jdom.Element("token_values");
			doc.getRootElement().addContent(section_entry);
		}
        
		boolean useDefaults = false;
		
		// For CONFIG with no source file the built-in default lines are used and in is not read.
		if(type==CONFIG & !new File(src).exists())
			useDefaults = true;
		
		if(!useDefaults){
	        if(type==CONFIG)
	        	resaveToCorrectOrder(src);

		    //read in all lines
	        while (true) {
	        	
	        	temp=in.readLine();
	        	
	        	if(temp==null)
	        		break;
	        	
	            // save all entries to a vector
	        	configuration_settings.addElement(temp);
	            count++;
	        }
	        in.close();
		}else{
			configuration_settings=getDefaultConfigurationValues();
			
			LogWriter.writeLog("File does not exist - using default configuration");
		}
		
        //extract the components
        for (int setting=0;setting<configuration_settings.size();setting++) {
        	
            // section_name holds the section most recently opened, letting backwardCompatible
            // apply the rules that depend on it, such as those for TextOnlyFields and
            // Geometry_data.
            line= (String) configuration_settings.elementAt(setting);
            
            /**
             * try and do something about compatibility
             */
            line=backwardCompatible(line,section_name);   

            //identify and store values
            if (line.indexOf("_SECTION:")!=-1) {
                // user_data is true only for CONFIG sections that the defaults mark as user
                // sections; TOKEN and PATHS sections are always handled as non-user data.
                section_name = extractDefaultSectionName(line);

                //split out name
                section_entry = new Element(section_name);
                doc.getRootElement().addContent(section_entry);
                
                if(type==CONFIG)
                    user_data=isDefaultUserSection(section_name);
                else
                	user_data=false;

                // Loop starts at 1, so a client_parameters header never gets a Type here; a header
                // whose name is not in section_names gets no Type and keeps the previous names and
                // prefix.
                for(int i=1;i<section_count;i++)
                    if(section_names[i].equals(section_name))
                    {
                        if(user_data)
                            section_entry.setAttribute("Type","user");
                        else
                            section_entry.setAttribute("Type","system");
                        
                        Object[] section_info=list.get(section_name);
                        if(section_info==null)
                            section_info=list.get(section_name.toLowerCase());
                                               
                        if(section_info!=null){
                            
                        	// With no column list in slot 1 the default header set stands in and
                        	// prefix is empty; otherwise names and prefix come from slots 1 and 3
                        	// of the CommandList entry.
                        	if(section_info[1]==null){
                                if(!user_data)
                                    section_info=default_system_headers;
                                else
                                    section_info=default_user_headers;
                                
                                // section_info was reassigned to a String array here, so the cast
                                // to String[] holds.
                                names=(String[]) section_info;
                                prefix="";
                            }else{
                                names=(String[]) section_info[1];
                                prefix=(String) section_info[3];
                            }
                        	
                            type_name=(String) section_info[0];
                        }
                        i=section_count;
                    }
            }

            /// separate key and values
            if ((line.indexOf(":", 0)!=-1) & !line.startsWith("<!-")& !line.startsWith("**")) {

            	// Only lines with a colon that do not start with "<!-" or "**" become entries; the
            	// key is the trimmed text before the first colon, and everything after it is
            	// withheld_comment.
            	LogWriter.writeLog("Converting>>"+line+"<<");
            	
                int keyStart=0,keyEnd=line.indexOf(":", 0);
                key =line.substring(keyStart,keyEnd).trim();
                
                //replace and space characters with _
                if(!user_data && key.indexOf(" ")!=-1){
                	
                	// For non-user data, spaces inside the key become underscores, so "max font
                	// size" becomes "max_font_size".
                	StringBuffer str=new StringBuffer();
                	char c;
                	for(int ii=0;ii<key.length();ii++){
                		c=key.charAt(ii);
                		
                		if(c==' ')
                			str.append("_");
                		else
                			str.append(c);
                	}
                	
                	key=str.toString();
                }
                
                
                withheld_comment=line.substring(keyEnd+1, line.length()).trim();

                if(type==TOKEN){
                    keyStart=0;
                    value="";
                    //store tokens found in token_list
                    Element entry = new Element("Setting");
                    
					try{
	                    //filter is the part of the key before the first .
	                    keyEnd=key.indexOf(".");
	                    if (keyEnd!=-1) {
	                        value=key.substring(keyStart,keyEnd).trim();
	                        key=key.substring(keyEnd+1);                            
	                    }
	                    entry.setAttribute("Token", key);
	                    entry.setAttribute("Filter", value);
	                    
	                    String stripped=Strip.stripComment(withheld_comment).trim();
	                    entry.setAttribute("Mapping",stripped);

	                    entry.setAttribute("Comment", GetComment.get(withheld_comment)+" ");
	                    section_entry.addContent(entry);
				
					}catch(Exception e) {
			    		LogWriter.writeLog("Exception "+e+" with value \n"+key+" \n"+withheld_comment);
			    	}
				 
                }else if(user_data){//read in user fields
                    
                	// The prefix is removed by its length only, without checking that the key
                	// actually begins with it.
                	if(prefix.length()>0)
                        key=key.substring(prefix.length()).trim();
                    else
                        key=key.trim();
                    
                    Element rule=new Element("Rule");
                    // The first header's text before "|" names the attribute that holds the key,
                    // so "Field|Name of field|..." stores the key under Field.
                    String initialValue=names[0];
                    int ref=initialValue.indexOf("|");
                    if(ref!=-1)
                        initialValue=initialValue.substring(0,ref);
                    
                    //ignore . to end for markup
                    if(section_name.equals("Markup")){
                        // In Markup the key keeps only the part before its first dot, so
                        // "title.bold" becomes "title".
                        ref=key.indexOf(".");
                        if(ref!=-1)
                            key=key.substring(0,ref);
                    }
                    
                    if(key.startsWith("_"))
                        key=key.substring(1);
                    
                    rule.setAttribute(initialValue,key);
                    
                    // The value is split on "|", one cell per remaining header, each stored under
                    // that header's text before "|". When cells run out, nextToken throws and the
                    // catch below sets that attribute to an empty string.
                    StringTokenizer cells=new StringTokenizer(withheld_comment,"|");
                    String cell;
                    
                    value="";
                    //for each cell
                    for(int i=1;i<names.length;i++){
                        value=names[i];
                        ref=value.indexOf("|");
                        if(ref!=-1)
                            value=value.substring(0,ref);
                        
                        try{
                            cell=cells.nextToken().trim();
                            
                            if(cell.indexOf("**")!=-1)
                                cell=Strip.stripComment(cell);
                            
                            if(cell.length()==0)
                            {
                               // An empty cell takes the default value for its column name.
                               cell = getDefaultCellValue(value);
                            }
                            
                            // Any cell starting with "true" collapses to exactly "true", so "true
                            // (on)" is stored as "true".
                            if(cell.startsWith("true"))
                                cell="true";
                            
                            rule.setAttribute(value,cell);
                            
                        }catch(Exception e){
                            LogWriter.writeLog("Exception "+e+" translating line");
                            rule.setAttribute(value,"");
                        }
                    }
                    
                    section_entry.addContent(rule);
                }else{//read in system values

                    // For PATHS, keys ending in _directory lose their last six characters, so
                    // "icon_directory" becomes "icon_dir".
                    if((type==PATHS & key.endsWith("_directory")))//only rename if from gui
                        key=key.substring(0,key.length()-6);
                    
                    //identify and exclude obsolete values
                    if((type==PATHS & !isPathValueStillUsed(key))){
                        
                    	// For PATHS, keys that isPathValueStillUsed reports as false are logged
                    	// and left out; all other path keys are kept.
                    	LogWriter.writeLog("Path value "+key+" no longer used");
                        
                    }else{
                        if(type==CONFIG &
                        		getDefaultValue(key)==null){//cf

		                    // For CONFIG, a key with no default is logged and left out.
		                    LogWriter.writeLog("Value "+key+" no longer used");
		                    
		                }else{//add data
		                    
		                	try{
		                        
		                		Element entry = new Element("Setting");
		                        
		                        // The stored value is the comment-stripped text from the source
		                        // line, while the Comment attribute is taken from the default
		                        // string for the key.
		                        line=Strip.stripComment(withheld_comment).trim();
		                        
		                        // A class name matched in any case is rewritten to the exact case
		                        // "com.fenrevia.storypad.Hermes".
		                        if (line.toLowerCase().equals("com.fenrevia.storypad.hermes")){
		                            line="com.fenrevia.storypad.Hermes";
		                        }
		                        
		                        entry.setAttribute(key,line);
		                        
		                        String comments=getDefaultValue(key);
		                        
		                        comments=GetComment.get("  "+comments);
		                        
		                        entry.setAttribute("Comment", " "+comments);
		    
		                        section_entry.addContent(entry);
		                        
		                    } catch(Exception e) {
		                        LogWriter.writeLog("Exception "+e+" with value \n"+key+" \n"+withheld_comment);
		                    }
		                }
                    }
                }
            }
        }
        
        // PATHS output gets two extra settings, startup_options and polling_delay of 10 seconds,
        // appended to the last section opened.
        if(type==PATHS){//add startup options
            Element entry = new Element("Setting");

            entry.setAttribute("startup_options","vdo");
            entry.setAttribute("Comment","Startup values which used to be in the script file");
            section_entry.addContent(entry);
            
            entry = new Element("Setting");
            entry.setAttribute("polling_delay","10");
            entry.setAttribute("Comment","Delay in seconds before scanning input dir in batch mode");
            section_entry.addContent(entry);
        }

        //save file
        if(!dest.endsWith(".xml"))
            dest +=".xml";
        
        XMLOutputter xml=new XMLOutputter();
        
        try {
            xml.setIndent("  ");
            xml.setNewlines(true);
            // The file is written under the lowercased dest name, while the log line below prints
            // dest in its original case.
            xml.output(doc, new FileOutputStream(Decoder.config_dir+dest.toLowerCase()));
        }catch(Exception e) {
            LogWriter.writeLog("Exception "+e+" writing xml file for ");
            }
        
        LogWriter.writeLog("Saved as "+Decoder.config_dir+dest);

        //rename existing unless own rules file
        if(src.indexOf("htoken")==-1){
            // Any earlier .backup is deleted first so the rename has a free target.
            File rename=new File(src);
            File newname=new File(src+".backup");
            if(rename.exists()){
                if(newname.exists())
                    newname.delete();
                
                rename.renameTo(newname);
                LogWriter.writeLog("Existing file backed up as "+newname);
            }
        }
        
    }
    

    /**
     * Returns false when key occurs anywhere in the "#"-separated list, true otherwise; indexOf
     * matches substrings, so a short key such as "dir" also returns false.
     */
    private static boolean isPathValueStillUsed(String key){
        String allowedValues="icon_dir#scripts_dir#object_dir#lock_dir#token_dir#keyword_file#new_keyword_file#ignore_keyword_file#menu_configuration_file#configuration_dir#root_dir#error_dir#email_dir";
       
        boolean result=true; 
        if(allowedValues.indexOf(key)!=-1)
            result=false;
            
        return result;
    }
       
    /**read in client parameters and overwrite defaults*/
    private void loadClientParameters(){
    	
    	// config_doc is replaced by client.xml only when the file exists and parses; otherwise the
    	// constructor's defaults stay. Section 0 then takes the live children of
    	// client_parameters, and writeToSystemTable copies them into variable_table, dropping
    	// names without a default.
    	File client=new File(Decoder.config_dir+"client.xml");
    	
    	if(client.exists()){
    		
    		SAXBuilder builder=new SAXBuilder();
    		builder.setFeature("http://xml.org/sax/features/external-general-entities",false);
    		builder.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
            
            try {
            	config_doc=builder.build(Decoder.config_dir+"client.xml");
            	
            } catch (Exception e) {
            	
            	LogWriter.writeLog("Exception "+e+" - Unable to load user settings");
            }
    	}
    	
    	Element section=config_doc.getRootElement().getChild(section_names[0]);
    	
    	section_values[0]=section.getChildren();

    	writeToSystemTable(0);
    }
    

    /**
     * empty all fields
     */
    private final void flushFields() {
        field_name.clear();
    }

    /**
     * Rewrites one line from an older text layout into the current column layout. Every rule tests
     * the line as already rewritten by the rules before it, so their order matters; a line
     * matching no rule comes back unchanged, and a null line comes back as null.
     */
    private static String backwardCompatible(String line, String section_name) {
    	    	
        if (line != null) {
            
        	//drop obsolete entry
            if(line.indexOf("mandatory_fields_TEXT : HEADLINE |3 | |")!=-1)
                line="";

            //swap the last two columns of a known entry
            if(line.indexOf("Substitution_in_TEXT  : NULL |</FONT><FONT face=\"AvantMediumG\" |><TAB | | | | | |style=\"font-size:4pt\",style=\"font-size:5pt\" |. |</FONT><BR><TAB |Put in break on letters page | |")!=-1)
                line="Substitution_in_TEXT  : NULL |</FONT><FONT face=\"AvantMediumG\" |><TAB | | | | | |style=\"font-size:4pt\",style=\"font-size:5pt\" |. |</FONT><BR><TAB | |Put in break on letters page |";
            
            //swap the last two columns of a known entry
            if(line.indexOf("Substitution_in_TEXTx  : NULL |<FONT_SIZE_INCREASES><FONT |face=\"ExcelReg\" style=\"font-size:5pt\">  | | | | | | |. |<P> |Put in break on letters page | |")!=-1)
                line="Substitution_in_TEXTx  : NULL |<FONT_SIZE_INCREASES><FONT |face=\"ExcelReg\" style=\"font-size:5pt\">  | | | | | | |. |<P> | |Put in break on letters page |";
            
            //alter table value
            if(line.startsWith("Substitution_in_")){
                // Only values of exactly 13 "|" columns are reshaped: column 0's dot flags become
                // four true/false columns placed after column 2, columns 4 and 5 are dropped, and
                // column 10 becomes a flag plus value pair, e.g. "abc" gives "true|abc|" and an
                // empty column gives "false| |".
                String ref,value="",added_values="";
                
                int start=line.indexOf(":");
                
                if(start!=-1){
                    
                    ref=line.substring(0,start+1);
                    value=line.substring(start+1).trim();
                    
                    StringTokenizer setting=new StringTokenizer(value,"|");
                    
                    if(setting.countTokens()==13){
                    
                        line=ref+" ";
                        
                        for(int ii=0;ii<13;ii++){
                            
                            value=setting.nextToken();
                            
                            if(ii==0){
                                String sub_string="false";
                                String all = "false";
                                String empty="false";
                                String uppercase="false";
                                
                                if(value.toLowerCase().indexOf(".mustbecaps")!=-1)
                                    uppercase="true";
                                
                                if(value.toLowerCase().indexOf(".iterate")!=-1)
                                    sub_string="true";
                                
                                if(value.toLowerCase().indexOf(".ifempty")!=-1)
                                    empty="true";
                                
                                if(value.toLowerCase().indexOf(".allstories")!=-1)
                                    all="true";
                                
                                // Column 0 keeps only its text before the first dot once its flags
                                // are read.
                                int pointer=value.indexOf(".");
                                if(pointer!=-1)
                                    value=value.substring(0,pointer);
                                
                                // Flag columns come out in the order allstories, ifempty, iterate,
                                // mustbecaps, and are written after column 2.
                                added_values=" | "+all+" | "+empty+"|"+sub_string+" | "+uppercase+ " | ";
                                line=line+value+" | ";
                            }else if(ii==2)
                                line=line+value+added_values;
                            else if(ii==4 | ii==5)//these tokens are dropped
                                ;
                            else if(ii==10)//possible boolean
                                if(value.startsWith("true"))
                                    line=line+"true| |";
                                else if(value.startsWith("false"))
                                    line=line+"false| |";
                                else if(value.trim().length()>0)
                                	line=line+"true|"+value+"|";
                                else
                                    line=line+"false| |";
                            else
                                line=line+value+"|";
                        }
                    }
                }
            }
            
            // Reduces the comment-free value to its text before the first dot, then appends an
            // iterate flag and the comment taken from the original value.
            if(line.startsWith("Substitute_")){
                String ref,value="",comment,sub_string;
                
                int start=line.indexOf(":");
                
                if(start!=-1){
                    
                    ref=line.substring(0,start+1);
                    value=line.substring(start+1).trim();
                    
                    //remove comment
                    value=Strip.stripComment(value).trim();
                    
                    sub_string="false";
                    comment=GetComment.get(line.substring(start+1).trim()).trim();
                    
                    if(value.toLowerCase().indexOf(".iterate")!=-1)
                        sub_string="true";
                    
                    int pointer=value.indexOf(".");
                    if(pointer!=-1)
                        value=value.substring(0,pointer);
                    
                    line=ref+" "+value+" | "+sub_string+" | "+ comment +"|";
                }
            }
            
            //write out comments as field type
            if(!line.startsWith("**")& section_name.indexOf("TextOnlyFields")!=-1){
                
                // In TextOnlyFields every non-comment line that has a colon is reduced to its key
                // followed by ": **".
                String ref=null;
                
                int pointer=line.indexOf(":");
                
                if(pointer!=-1){
                    ref=line.substring(0,pointer).trim();
                    line=ref+": **";
                }
            }
            
            //drop the eighth value from geometry_data entries
            if(!line.startsWith("**")& section_name.indexOf("Geometry_data")!=-1){
                
                // Drops the eighth "|" column (index 7), so "a: 1|2|3|4|5|6|7|8|9" becomes "a:
                // 1|2|3|4|5|6|7|9|".
                String value="",ref=null;
                
                int pointer=line.indexOf(":");
                
                if(pointer!=-1){
                    ref=line.substring(0,pointer+1);
                    value=line.substring(pointer+1).trim();
                    StringTokenizer tk=new StringTokenizer(value,"|");
                    line=ref+" ";
                    int items=tk.countTokens();
                    for(int ii=0;ii<items;ii++){
                        
                        value=tk.nextToken();
                        
                         if(ii!=7)
                            line=line+value+"|";
                    }
                    
                    
                }
            }
            
            // Column 0's .ifempty and .iterate suffixes become two true/false columns written
            // after column 2; column 0 keeps its text before the first dot, and every other column
            // is copied followed by "|".
            if(line.startsWith("Decomposition_")){
                String ref,value="";
                
                int start=line.indexOf(":");
                
                if(start!=-1){
                    
                    ref=line.substring(0,start+1);
                    value=line.substring(start+1).trim();
                    
                    StringTokenizer setting=new StringTokenizer(value,"|");
                   
                    line=ref+" ";
                    
                    int vars=setting.countTokens();
                    String added_values="";
                    for(int ii=0;ii<vars;ii++){
                        
                        value=setting.nextToken();
                         
                        if(ii==0){
                            String empty="false",iterate="false";
                            
                            if(value.toLowerCase().indexOf(".ifempty")!=-1)
                                empty="true";
                            
                            if(value.toLowerCase().indexOf(".iterate")!=-1)
                                iterate="true";
                            
                            int pointer=value.indexOf(".");
                            if(pointer!=-1)
                                value=value.substring(0,pointer);
                            
                            added_values=" | "+empty+" | "+iterate+" | ";
                            line=line+value+" | ";
                        }else if(ii==2)
                            line=line+value+added_values;
                        else
                            line=line+value+"|";
                    }
                    
                }
            }
            
            // A key with a dot moves its tail into the value, so "Alias_x.tok: v" becomes "Alias_x
            // : tok | v".
            if(line.startsWith("Alias")){
                String ref,value;
                
                int start=line.indexOf(":");
                
                if(start!=-1){
                    
                    ref=line.substring(0,start);
                    value=line.substring(start+1).trim();
                    
                    start=ref.indexOf(".");
                    if(start!=-1){
                        String token=ref.substring(start+1).trim();
                        ref=ref.substring(0,start).trim();
                        
                        line=ref+" : "+token+" | "+value;
                    }
                }
            }
            
            // Runs on the output of the rule above and drops the third column (index 2), so
            // "Alias_x : tok | v | w" becomes "Alias_x : tok | v |".
            if(line.startsWith("Alias")){
                String ref,value="";
                
                int start=line.indexOf(":");
                
                if(start!=-1){
                    
                    ref=line.substring(0,start+1);
                    value=line.substring(start+1).trim();
                    
                    StringTokenizer setting=new StringTokenizer(value,"|");
                    int vars=setting.countTokens();  
                    line=ref+" ";
                    
                    for(int ii=0;ii<vars;ii++){
                        
                        value=setting.nextToken();
                        
                        if(ii!=2)
                            line=line+value+"|";
                    }
                }
            }
            
            // Same reshaping as for Substitution_in_ but for values of exactly 11 columns: the
            // flags go after column 1 and columns 3 and 4 are dropped.
            if(line.startsWith("Iteration_in_")){
                String ref,value="",added_values="";

                int start=line.indexOf(":");
                
                if(start!=-1){
                    
                    ref=line.substring(0,start+1);
                    value=line.substring(start+1).trim();
                    
                    StringTokenizer setting=new StringTokenizer(value,"|");
                    
                    if(setting.countTokens()==11){
                        
                        line=ref+" ";
                        
                        for(int ii=0;ii<11;ii++){
                            value=setting.nextToken();
                            
                            if(ii==0){
                                String sub_string="false";
                                String all = "false";
                                String empty="false";
                                String uppercase="false";
                                
                                if(value.toLowerCase().indexOf(".mustbecaps")!=-1)
                                    uppercase="true";
                                
                                if(value.toLowerCase().indexOf(".iterate")!=-1)
                                    sub_string="true";
                                
                                if(value.toLowerCase().indexOf(".ifempty")!=-1)
                                    empty="true";
                                
                                if(value.toLowerCase().indexOf(".allstories")!=-1)
                                    all="true";
                                
                                int pointer=value.indexOf(".");
                                if(pointer!=-1)
                                    value=value.substring(0,pointer);
                                
                                added_values=" | "+all+" | "+empty+"|"+sub_string+" | "+uppercase+ " | ";
                                line=line+value+" | ";
                            }else if(ii==1)
                                line=line+value+added_values;
                            else if(ii==3 | ii==4)//these tokens are dropped
                                ;
                            else if(ii==10)//possible boolean
                                if(value.startsWith("true"))
                                    line=line+"true| |";
                                else if(value.startsWith("false"))
                                    line=line+"false| |";
                                else if(value.trim().length()>0)
                                	line=line+"true|"+value+"|";
                                else
                                    line=line+"false| |";
                            else
                                line=line+value+"|";
                        }
                    }
                }
            }
        }
        return line;
    }
    
	private static void resaveToCorrectOrder(String rules) {
		
    	try{
    		// The file is read in the platform's default encoding, as given by the file.encoding
    		// property.
    		String encoding=System.getProperty("file.encoding");
        //read in entire file
        
    		reorderConfigurationData data=new reorderConfigurationData();
    		
    		// The file is loaded through reorderConfigurationData and then rewritten at the same
    		// path; any exception is only logged.
    		data.initConfiguration(new BufferedReader(new InputStreamReader(new FileInputStream(rules),encoding)));
    		data.rewriteConfigFile(rules);
    	}catch(Exception e) {
    		LogWriter.writeLog("Exception "+e+" translating file");
    	}
    }
}
