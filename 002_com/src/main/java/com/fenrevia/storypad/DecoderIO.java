package com.fenrevia.storypad;

import com.fenrevia.storypad.data.Checksums;
import com.fenrevia.storypad.data.Content;
import com.fenrevia.storypad.data.Jump_Stories;
import com.fenrevia.storypad.objects.ConfigurationData;
import com.fenrevia.storypad.objects.License;
import com.fenrevia.storypad.objects.OutputTemplate;
import com.fenrevia.storypad.objects.SpellChecker;
import com.fenrevia.storypad.objects.Tokens;
import com.fenrevia.utils.ExitDecoder;
import com.fenrevia.utils.FileInfo;
import com.fenrevia.utils.SQL;
import com.fenrevia.utils.StripTags;
import com.fenrevia.utils.functions.DayOfCentury;
import com.fenrevia.utils.functions.IsWriteable;
import com.fenrevia.utils.functions.SendEmail;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFileChooser;

import org.jdom.Element;
import org.jpedal.PdfDecoder;
import org.jpedal.gui.ShowGUIMessage;
import org.jpedal.io.StatusBar;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.TimeNow;
import org.jpedal.utils.repositories.Vector_Int;
import org.jpedal.utils.repositories.Vector_String;

public class DecoderIO extends DecoderPaths {

	public static int debug_level=-1;

	protected boolean output_use_sql = false;

	//flag to say any field rejected via numeric comparison
	protected boolean fields_have_been_rejected=false;

	protected Vector_Int max_sizes;

	protected Vector_String fields,values;

	protected int checks;

	public static String start_token_deliminator="<";
	public static String end_token_deliminator=">";
	public static String deliminator="|";

	protected PdfDecoder decode_pdf;

	protected String enc=System.getProperty("file.encoding");

	protected String root_file="";

	//for links
	protected Jump_Stories current_linked_items=null;

	//spell checking
	protected SpellChecker current_spelling=new SpellChecker();

	//current template
	protected OutputTemplate file_template = null;

	protected Checksums current_checksum;
	protected boolean use_incremental=false;
	protected boolean use_link=false;
	protected boolean use_client=false;

	//configuration file
	protected ConfigurationData current_configuration=null;

	protected Tokens current_tokens;

	protected boolean is_pdf=false;

	protected Content current_data;

	private String lock_dir,lock_file;
	private boolean use_lock=false;

	//stores flag that currently proccesed line is part of a recursive section
	protected boolean recursive_value_found=false;

	//flag for recursive (multi line) type stories
	//is set when a .iterate token encountered and unset by a end  if no token in line is recursive
	protected boolean line_is_recursive=true;

	//current license
	protected License current_license=new License();

	//store fields which are mandatory and skip output if no value present.
	protected HashMap mandatory_db_fields=new HashMap();

	//output database details
	protected String output_SQLprefix;

	protected SQL sql_output=null;

	protected SQL MySQL_output=null;

	protected SQL Postgre_output=null;

	protected String end_marker="";

	protected boolean echo_to_screen=false;

	protected boolean mandatory_value_missing=false;
	protected static boolean use_default=false;

	private Vector SQL_bind_values;
	private Vector SQL_bind_variables;

	private Vector SQL_bind_field_name;

	/**
	load, checksum if required and any linked items
	*/
	protected final void loadObjects(){

		//load links if required
		try{
			if(use_link){
				loadLinkedItems();
				LogWriter.writeLog("Reloaded serialised object");
			}
		}catch(Exception e){
			LogWriter.writeLog("Exception "+e+" unable to setup link functionality");
		}

		//load checksum file if required
		try{
			// If use_incremental cannot be read, this stays unset and the checksum is not loaded.
			use_incremental=current_configuration.getBooleanValue("use_incremental");
			if (use_incremental){
				LogWriter.writeLog("Loading checksum");
				loadChecksum();
				// The warning appears only with a client GUI; in batch mode the condition is
				// skipped without a message.
				if (current_checksum.hasBeenClocked() && use_client)
					ShowGUIMessage.showGUIMessage("Program defaulting to Standard Mode","Clock has been delierately reset to an earlier date");
			}
		}catch(Exception e){
			LogWriter.writeLog("No checksum loaded");
		}
	}

	/**
	save current checksum
	*/
	protected final void saveChecksum(){

		String outFile=temp_dir+"objects"+Decoder.separator;


		File new_dir=new File(outFile);
		if(!new_dir.exists())
			new_dir.mkdirs();

		ObjectOutputStream oos=null;
		boolean is_writable=IsWriteable.writeable(outFile);

		// Objects are only saved when the folder is writable; sources read over http are left
		// unchanged.
		if(is_writable){ //over http then can't reserialise
			String suffix=".chk";
			File object_file=new File(outFile+FileInfo.getExtension(user_file,command_line_values)+suffix);

			try {
				oos = new ObjectOutputStream(new FileOutputStream(object_file));
				oos.writeObject(current_checksum);
				oos.close();

			} catch(Exception e){
				LogWriter.writeLog("Exception "+e+" writing serialised object");
				if(oos!=null) try { oos.close(); } catch(IOException e2) { LogWriter.writeLog("Exception "+e2+" closing serialised object"); }
			}
		}else
			LogWriter.writeLog("Serialised object on an http connection - not updated");
	}

	/**
	get checksum for key
	*/
	protected final int getChecksum(int id){

		int checksum=0;

		String key=getKey(id);
		// A key that has never been stored returns 0, which is the same as a stored checksum of 0.
		if(current_checksum.returnKey(key)!=-1){
			try {
				checksum=current_checksum.getChecksum(key);
			} catch (Exception e) {
				LogWriter.writeLog("Exception "+e+" getting checksum");
			}
		}
		return checksum;
	}

	/**
	create a BufferedReader Input Stream from file or http call
	*/
	protected final BufferedReader getInputStream(String filename,boolean terminate_program){

		BufferedReader new_file = null;

		//set stream from file or http connection
		if ((filename.startsWith("file:"))|(filename.startsWith("http:"))) {

			try {

				//generate input stream
				//get URL address and check its OK
				URL source_file = new URL(filename);
				URLConnection filecon = source_file.openConnection();
				filecon.setDoOutput(true);
				filecon.setAllowUserInteraction(false);

				//open file
				//read data from root_src_file
				InputStreamReader isr = new InputStreamReader(
						filecon.getInputStream(), enc);

				new_file = new BufferedReader(isr);
			} catch (Exception e) {
				LogWriter
						.writeLog("Problem reading stream  :" + filename);
			}

		} else{

			boolean file_exists=FileInfo.fileExists(filename);
			//test if we cannot find file and mandatory file
			if((terminate_program)&(!file_exists))
				ExitDecoder.exitWithMessage("Missing mandatory file "+filename);

			try {
				if(file_exists)
					new_file = new BufferedReader(new InputStreamReader(new FileInputStream(filename),enc));
			}catch (Exception e) {
				LogWriter.writeLog("Exception "+e+" in reading  file - "+filename);
			}

		}

		// Callers must allow for null here.
		return new_file;
	}

	/**
	save current linked data
	*/
	protected final void saveLinkedItems(){

		String outFile=temp_dir+"objects"+Decoder.separator;

		File new_dir=new File(outFile);
		if(new_dir.exists()==false)
			new_dir.mkdirs();

		ObjectOutputStream oos=null;
		boolean is_writable=IsWriteable.writeable(outFile);

		if(is_writable){ //over http then can't reserialise
			String suffix=".lik";
			File object_file=new File(outFile+FileInfo.getExtension(user_file,command_line_values)+suffix);

			try {
				oos = new ObjectOutputStream(new FileOutputStream(object_file));
				oos.writeObject(current_linked_items);
				oos.close();

			} catch(Exception e){
				LogWriter.writeLog("Exception "+e+" writing serialised object");
				if(oos!=null) try { oos.close(); } catch(IOException e2) { LogWriter.writeLog("Exception "+e2+" closing serialised object"); }
			}
		}else
			LogWriter.writeLog("Serialised object on an http connection - not updated");
	}

	/**
	copy source file to destination and delete source
	@param sourceFile - source file
	@param destFile - destination file
	*/
	private final void renameTo(File sourceFile, File destFile) {

		FileInputStream from = null;
		FileOutputStream to = null;

		try {

			// Opening the destination for read-write first means an unwritable destination throws
			// before it is deleted.
			if(destFile.exists()){
				//check destination can be opened for writing
				new RandomAccessFile(destFile, "rw").close();
				LogWriter.writeLog("Destination file over-written");
				destFile.delete();
			}

			from = new FileInputStream(sourceFile);
			to = new FileOutputStream(destFile);
			byte[] buffer = new byte[4096];
			int bytes_read;

			// The copy uses a 4 KB buffer; read returns -1 only at end of stream.
			while ((bytes_read = from.read(buffer)) != -1)
				to.write(buffer, 0, bytes_read); // write

			to.close();
			from.close();

			// The open PDF is closed before deleting the source, presumably because the decoder
			// may still hold the file open.
			if(is_pdf)
				decode_pdf.closePdfFile();

			sourceFile.delete();

		} catch (Exception e) {
			LogWriter.writeLog("Exception "+e+" closing files");
			try {
				if(to!=null)
					to.close();
				if(from!=null)
					from.close();
			} catch (IOException e2) {
				LogWriter.writeLog("Exception "+e2+" closing files");
			}
		}

		// If the source still exists after the copy, the program exits, so a failed move never
		// leaves two live copies without notice.
		if (sourceFile.exists())
			ExitDecoder.exitWithMessage("Unable to delete file "+sourceFile);
		
	}

	/**
	move data file to error or processed queue, or delete it, and release lock
	*/
	protected final void archiveDataFile(boolean send_email){

		boolean user_delete=current_configuration.getBooleanValue("user_delete");
		boolean archive=current_configuration.getBooleanValue("archive_file");

		// Archiving runs when an error email is due, archiving is on, there is no client GUI, or
		// user delete is set.
		if(send_email | archive |(use_client==false)|user_delete){

			//work out backup file name to use
			String suffix = FileInfo.getFileType(user_file);
			String fileRoot = FileInfo.extractFileNameWithoutExtension(user_file);
			// A timestamp is added to the name so repeated runs with the same file name do not
			// collide in the processed folder.
			String rootFile=fileRoot + TimeNow.getShortTimeNow();

			String fullName=rootFile;
			if(suffix.length()>0)
				fullName=fullName+"."+suffix;

			String rejectFile=processed_dir+"error"+Decoder.separator+fullName;
			String targetFile=processed_dir+fullName;

			boolean fileExists=(new File(user_file).exists());

			//check if file exists if based on link then it may already be archived
			if(fileExists==false)
				LogWriter.writeLog("File already archived");
			else{

				if(IsWriteable.writeable(user_file)){

					if(send_email | use_client==false | user_delete){

						File rejectedFile = new File(user_file);
						if (send_email) {

							// create directories required and archive file
							File errorQDir = new File(processed_dir+"error"+Decoder.separator);
							if (errorQDir.exists() == false)
								errorQDir.mkdirs();

							LogWriter.writeLog("Attempting to move data file "
									+ user_file + " to error queue " + rejectFile
									+ " due to application error");
							try {
								renameTo(rejectedFile, new File(rejectFile));

								LogWriter.writeLog("File moved to error queue");

							} catch (Exception e) {
								LogWriter.writeLog("Error deleting data file "
										+ user_file + " in queue");
							}
						} else {

							//check move folder available
							File dir = new File(processed_dir);
							if (dir.exists() == false)
								dir.mkdirs();

							LogWriter.writeLog("Processed datafile: "
									+ user_file);

							//move file to current location
							if (archive) {

								LogWriter.writeLog("File archived to "
										+ targetFile);
								try {
									File target_file = new File(targetFile);

									// An existing target is removed first, and the program exits
									// if that cannot be done, because renameTo would otherwise
									// fail to overwrite it.
									if (target_file.exists()) {
										//check target location is writable
										File pathToUpdate = new File(processed_dir);
										if (pathToUpdate.canWrite() == false)
											ExitDecoder
													.exitWithMessage("No write permissions on "
															+ processed_dir
															+ "\nProgram terminating");

										//delete
										target_file.delete();

										//see if target file now exists
										if (target_file.exists())
											ExitDecoder
													.exitWithMessage("File cannot be removed\nProgram terminating");
										//retry so file no longer locked
										target_file = new File(targetFile);
									}
									renameTo(rejectedFile, target_file);

									if (rejectedFile.exists())
										ExitDecoder.exitWithMessage("File " + user_file + " cannot be renamed to " + targetFile + " check permissions");
									else {
										LogWriter.writeLog("File " + user_file + " moved to processed queue");

									}
								} catch (Exception e) {
									LogWriter.writeLog("Error " + e + " archiving data file " + user_file + " in queue");

								}
							} else {
								try {

									rejectedFile.delete();
								} catch (Exception e) {
									LogWriter.writeLog("Error " + e + "deleting data file " + user_file + " in queue");
								}

								// Without a client, a queue file that cannot be deleted ends the
								// program, since it would be processed again on the next run.
								if ((use_client == false) & rejectedFile.exists())
									ExitDecoder.exitWithMessage("Program cannot delete files in queue - check permissions");
							}
						}

						// file save finished so tell top folder
						try {

							FileInfo.validateUserFile(root_file, root_file);

						} catch (Exception e) {
							LogWriter.writeLog("Error " + e + " validating file -" + root_file);
						}

					} else
						if (user_delete == false) {

							LogWriter.writeLog("User delete disabled");
						} else
							LogWriter.writeLog(root_file + " being read across http connection. Not archived");

				}
			}
		}
		
		// The lock is released even when nothing was archived, so the next run is not blocked.
		if(use_lock==true)
			releaseLock(user_file);

	}

	/**
	setup locking to see if another process already running
	*/
	protected final void initLocking() {

		lock_dir = temp_dir + "locks" + Decoder.separator;

		lock_file = lock_dir+ FileInfo.getExtension(user_file,command_line_values) + ".lck";

		try {
			//check user wants lock and if non-existant, create and lock
			String answer = current_configuration.getSystemValue("lock_file");
			// Any value containing "true", in any letter case, turns locking on.
			if (answer.toLowerCase().indexOf("true") != -1) {

				use_lock=true;

				//create a lock directory in temp to check for a lock file
				File new_dir = new File(lock_dir);
				if (new_dir.exists() == false)
					new_dir.mkdirs();

				//test if already locked
				testLock(user_file);

				//create lock
				takeLock(user_file);
			}

		} catch (Exception e) {
			LogWriter.writeLog("Exception "+e+" in setting lock");
		}
	}

	/**
	alias input to required form - returns input unchanged if no alias matches
	*/
	protected final String alias(String values, String token, String debug) {

		//allow for HTML code found as starting strip of tags and remove any leading/trailing space
		String stripped = StripTags.strip(values, false).trim();

		//check alias lookup table for token
		List COMMON_aliases = current_configuration.getSection(28);

		int j = COMMON_aliases.size();

		//NOTE this is only one per token.
		for (int i = 0; i < j; i++) {
			Element current_token = (Element) COMMON_aliases.get(i);
			
			//compare strings
			String source_field = current_token.getAttributeValue("Source_Field");
			
			if (source_field.equals(token)) {

				//NOTE whole value must match for this to be matched
				String match_value = current_token.getAttributeValue("Source_Value");

				if (match_value.equals(stripped)) {
					values = current_token.getAttributeValue("Maps_to");
					// Setting i to j ends the loop, so only the first matching entry for a token
					// is applied.
					i = j;
				}
			}
		}

		return values;
	}

	/**
	let user choose a profile from the profiles directory
	@return path of selected profile or null
	 */
	protected final String checkProfile() {

		String profile_path=null;

		//create file browser and move to default config dir
		File current_file_name=null;
		File file=new File(config_dir+"profiles");
		if((file.exists())&&(file.listFiles().length>0)){

			JFileChooser fc = new JFileChooser(file);

			//only allow file selection
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

			//allow user to select file
			fc.showOpenDialog(ClientStandard.main_frame);
			current_file_name = fc.getSelectedFile();

			//if nothing selected then current_file_name will b null
			if (current_file_name != null) {
				try {
					profile_path = current_file_name.getCanonicalPath();

				} catch (Exception e) {
					LogWriter.writeLog("Exception "+e+" loading profile");
				}
			}
		}

		return profile_path;
	}

	/**
	generate a checksum value - fields is a space separated list of fields
	*/
	protected final int generateChecksum(int state,String fields){

		// The total starts at -1, so no fields, or only empty fields, give -1; "AB" alone gives
		// 196. Overflow of a large total wraps silently.
		int checksum=-1;

		int wordLength=0,word=0,charCount=0;
		int bitMask=32;
		String value;

		StringTokenizer tk=new StringTokenizer(fields);
		while(tk.hasMoreTokens()){

			value=tk.nextToken();

			StringBuffer tmp=new StringBuffer(current_data.getField(value,state));

			//odd positions weighted double
			for(int i=0;i<tmp.length();i++){
				// (i&1)+1 gives weight 1 at even indexes and 2 at odd ones; for example "AB" adds
				// 65*1 + 66*2 = 197 to the running total.
				charCount=(tmp.charAt(i))*((i&1)+1);
				checksum+=charCount;
			}
		}

		return checksum;
	}

	/**
	reset the checksum for the associated value
	*/
	protected final int resetChecksum(int state,boolean reset){

		String key=getKey(state);

		int checksum=0;

		//create new checksum
		try {
			String checksum_fields=current_configuration.getSystemValue("checksum_fields");
			checksum=generateChecksum(state,checksum_fields);
		} catch (Exception e) {
			LogWriter.writeLog("Exception "+e+" creating checksum for incremental extraction");
		}

		//update stored value
		if(use_incremental){

			int index=current_checksum.returnKey(key);

			// With reset false, the stored value is left alone and the checksum is only calculated
			// and returned.
			if(reset){
				if(index!=-1)
					current_checksum.resetChecksum(index,checksum);
				else//add key+checksum if absent in checksum
					current_checksum.addChecksum(index,checksum,key);
			}
		}

		return checksum;
	}

	/**
	setup output stream to a file
	@param filename - name of file to write to
	@param append - true if appending to end of existing file*/
	protected final PrintWriter setOutputStream(String filename,boolean append){

		PrintWriter fos = null;
		String enc=current_configuration.getSystemValue("character_encoding");

		boolean is_writable=IsWriteable.writeable(filename);

		// Writing needs a local writable path; without one the program exits rather than returning
		// null.
		if(is_writable==false)
			ExitDecoder.exitWithMessage("Unable to write to http");
		else{

			//write out to file
			try {
				// This encoding comes from the character_encoding setting and is separate from the
				// enc field used for reading.
				fos = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename,append),enc)));


			} catch (Exception e) {
				LogWriter.writeLog("Problem writing to file :"+ filename);
			}
		}

		if (Decoder.debug_level>1)
			LogWriter.writeLog("Output stream genereated:"+filename);

		// This may be null if opening failed; writeStoryToFile would then throw on the first
		// println.
		return(fos);

	}

	/***************************************************************************************
	* *private methods
	**************************************************************************************/

	/**
	loads in linked items or creates a new stack if an existing one cannot be found
	*serialisation needed to store jump_story and values;
	*/
	private final void loadLinkedItems(){

		String inFile=temp_dir+"objects"+Decoder.separator;

		File new_dir=new File(inFile);
		if(new_dir.exists()==false)
			new_dir.mkdirs();

		String suffix=".lik";
		inFile=inFile+FileInfo.getExtension(user_file,command_line_values)+suffix;

		ObjectInputStream ois=null;

		File object_file=new File(inFile);

		if(object_file.exists()){

			try {
				ois = new ObjectInputStream(new FileInputStream(object_file));

				current_linked_items=(Jump_Stories)ois.readObject();
				ois.close();
				LogWriter.writeLog("Serialized link item read from disk");

				/**
				reset date to current day
 			 	*/
				int current_date=DayOfCentury.getDayOfCentury();
				// The date is reset before values are expired, so expiry is measured against
				// today's day number.
				current_linked_items.resetDate(current_date);

				/**
				remove values that have expired
				*/
				int id=current_configuration.getIntValue("significant_characters");

				//set date limit for links
				int expire_id=Integer.parseInt(current_configuration.getSystemValue("link_expiration"));

				//remove any entry not updated recently
				current_linked_items.expireValues(id,current_date,expire_id);

			} catch(Exception e){
				// An unreadable link file is replaced with an empty one and saved at once, so the
				// same read error is not logged on every run.
				LogWriter.writeLog("Exception "+e+"generating linked list.Unable to read linked items serialised object.\nNew linked items list created");
				if(ois!=null) try { ois.close(); } catch(IOException e2) { LogWriter.writeLog("Exception "+e2+" closing serialised object"); }
				createNewLinkedItem();
				saveLinkedItems();
			}
		}else{
			createNewLinkedItem();
			if (Decoder.debug_level > 1)
				LogWriter.writeLog("New link item created");
		}
	}

	/**
	loads in exisiting checksum or creates a new checksum <br>
	*serialisation needed to store values
	*/
	private final void loadChecksum(){

		String inFile=temp_dir+"objects"+Decoder.separator;

		File new_dir=new File(inFile);
		if(new_dir.exists()==false)
			new_dir.mkdirs();

		String suffix=".chk";
		inFile=inFile+FileInfo.getExtension(user_file,command_line_values)+suffix;

		ObjectInputStream ois=null;

		File object_file=new File(inFile);

		if(object_file.exists()){
			try {
				ois = new ObjectInputStream(new FileInputStream(object_file));
				current_checksum=(Checksums)ois.readObject();
				ois.close();

			} catch(Exception e){
				LogWriter.writeLog("Exception "+e+" trying to read checksum object. Unable to read serialised object.\nNew checksum list created");
				if(ois!=null) try { ois.close(); } catch(IOException e2) { LogWriter.writeLog("Exception "+e2+" closing serialised object"); }
				current_checksum = new Checksums();
				// An unreadable checksum file is replaced with an empty one right away.
				saveChecksum();
			}
		}else
			current_checksum = new Checksums();

		current_checksum.resetToday();

		/**
		expire values if required
		*/
		if(use_incremental){
			if (Decoder.debug_level > 1)
				LogWriter.writeLog("Expiring values");
			// Expiry uses the "expiration" setting; a missing or non-numeric value throws here,
			// and loadObjects catches it.
			current_checksum.expireValues(Integer.parseInt(current_configuration.getSystemValue("expiration")));
		}

	}

	/**
	generate a new linked object
	*/
	private final void createNewLinkedItem(){

		//get the number of significant characters for isStory function and create a new jump_stories object
		int id=current_configuration.getIntValue("significant_characters");
		current_linked_items=new Jump_Stories(id,start_token_deliminator,end_token_deliminator);

	}

	/**
	removes any lock file
	*/
	private final void releaseLock(String filename) {

		boolean is_writable=IsWriteable.writeable(lock_file);

		if(is_writable){
			File f = new File(lock_file);
			f.delete();
			if (f.exists())
				LogWriter.writeLog("Error deleting " + lock_file);
			else
				LogWriter.writeLog("Lock removed");
			f = null;
		}else
			LogWriter.writeLog("Http connection. Lock not removed");

	}

	/**
	generate key from mulitple fields
	*/
	private final String getKey(int state){

		String key="";
		String field_value="";

		String key_fields=current_configuration.getSystemValue("key_fields");

		StringTokenizer tk=new StringTokenizer(key_fields," ");
		// Field values are joined with no separator, so "AB"+"C" and "A"+"BC" give the same key.
		while(tk.hasMoreTokens()){
			String value=tk.nextToken();
			key=key+current_data.getField(value,state);
		}

		return key;
	}

	/**
	set a lock on an output doc
	*/
	private final void takeLock(String filename) {

		boolean is_writable;
		is_writable=IsWriteable.writeable(lock_file);

		if(is_writable){
			try {
				PrintWriter fos = new PrintWriter(new FileWriter(lock_file));
				fos.println(filename);
				fos.close();

				LogWriter.writeLog("Lock established");
			} catch (Exception e) {
				LogWriter.writeLog("Exception "+e+" trying to establish lock");
			}

		}else
			LogWriter.writeLog("Http connection. Lock not taken");

	}

	/**
	check if lock set
	* @param source
	*            String
	*/
	private final void testLock(String source) {
		if (new File(lock_file).exists())
			ExitDecoder
					.exitWithMessage("Lock file "
							+ lock_file
							+ " detected.\nProgram already running or abnormal program termination last time.");
	}

	/**
	write out all the stories NOT edited and send email if minimum number not met */
	protected final void writeAllStories(){

		int total=0;
		String storyID;

		//get count
		int story_count=current_data.getStoryCount();

		for(int i=0;i<story_count;i++){
			storyID=current_data.getField("STORYNAME", i);
			// Stories with no name, and stories marked as changed, are skipped; a failure on one
			// story does not stop the rest.
			if((storyID.length()>0) && (current_data.isStoryChanged(i)==false)){
				try {
					// writeStory returns true when the story was not written
					if(!writeStory(i,storyID))
						total++;

					if (Decoder.debug_level > 1)
						LogWriter.writeLog(storyID + " written out");

				} catch (Exception e) {
					LogWriter.writeLog("Exception "+e+" - unable to write story "+storyID);
				}
			}
		}

		LogWriter.writeLog("Total stories written out : "+total);

		try{
			int min_stories=current_configuration.getIntValue("minimum_number_of_stories");
			// Zero or a negative minimum turns off the email check.
			if(min_stories>0){//if non-zero use value

				//send email if less < value not met
				if(total<min_stories){
					String error_message="Storypad has generated "+total+"\n Minimum number ="+min_stories;
					LogWriter.writeLog(error_message);
					SendEmail.post(user_file, error_message,user_file, "Minimum number of stories missing", 2);
				}

			}
		}catch(Exception e){
			LogWriter.writeLog("Exception "+e+" trying to send email");
		}

	}

	protected final void setupSQLconnections(){

		//Postgre
		String PostgreSQL_user=current_configuration.getSystemValue("PostgreSQL_user");						
		String PostgreSQL_password=current_configuration.getSystemValue("PostgreSQL_password");			
		String PostgreSQL_connection=current_configuration.getSystemValue("PostgreSQL_connection");
		String PostgreSQL_text_table=current_configuration.getSystemValue("PostgreSQL_text_table");
		String PostgreSQL_image_table=current_configuration.getSystemValue("PostgreSQL_image_table");
		String PostgreSQL_driver=current_configuration.getSystemValue("PostgreSQL_driver");


		// Connection strings of two characters or fewer are treated as not configured.
		if(PostgreSQL_connection.length()>2)
			Postgre_output=new SQL(PostgreSQL_connection,PostgreSQL_user,PostgreSQL_password,PostgreSQL_driver,true,PostgreSQL_text_table,PostgreSQL_image_table);

		//MySql
		String MYSQL_user=current_configuration.getSystemValue("MYSQL_user");						
		String MYSQL_password=current_configuration.getSystemValue("MYSQL_password");			
		String MYSQL_connection=current_configuration.getSystemValue("MYSQL_connection");
		String MYSQL_text_table=current_configuration.getSystemValue("MYSQL_text_table");
		String MYSQL_image_table=current_configuration.getSystemValue("MYSQL_image_table");
		String MYSQL_driver=current_configuration.getSystemValue("MYSQL_driver");

		if(MYSQL_connection.length()>2)
			MySQL_output=new SQL(MYSQL_connection,MYSQL_user,MYSQL_password,MYSQL_driver,true,MYSQL_text_table,MYSQL_image_table);

		/**
		* connect to sql database and set up if required
		 */
		String dbUrl=getPath("dbUrl",false);

		String alternateDbUrl=getPath("alternate_dbUrl",false);

		// A missing or non-numeric escalator value throws here; there is no catch in this method.
		int escalator=Integer.parseInt(getPath("escalator",false));

		String nonEscalatorFlags=getPath("non_escalator_flags",false);

		output_SQLprefix=getPath("sql_prefix",false);

		String user = getPath("user",false);

		String password = getPath("password",false);

		String driver= getPath("driver_name",false);	

		String prefix= getPath("sql_prefix",false);	

		boolean isunicode=current_configuration.getBooleanValue("database_is_unicode");

		if(dbUrl.equals("")==false){
			// SQL output is only set up at license level 3; below that output_use_sql stays false
			// and stories are written to files.
			if(current_license.getLevel()==3){
				StatusBar.updateStatus("Trying SQL setup - please wait",0);

				output_use_sql=true;
				sql_output=new SQL(isunicode,command_line_values,dbUrl,alternateDbUrl,escalator,nonEscalatorFlags,user,password,driver,prefix,use_client);

				String tablename=getPath("table_name",false);

				// The tracking table is only checked when the table name is longer than two
				// characters, and the program exits if it cannot be written.
				if(tablename.length()>2){
					//create table if not already existing
					if(sql_output.trackUsers(tablename,"3.1.0b28")==false)
						ExitDecoder.exitWithMessage("Program unable to write to tracking table in database");
				}
			}
		}
	}

	private final int getTokenEnd(String value,int start_ptr){
		int tokenEnd=-1;

		StringBuffer mydata=new StringBuffer(value);
		int str_length=mydata.length(),k;

		// Scanning starts one past start_ptr so the delimiter that opened the token is not taken
		// as its end.
		for(k=start_ptr+1;k<str_length;k++){
			if(end_marker.indexOf(mydata.charAt(k))!=-1){
				tokenEnd=k;
				// Setting k beyond str_length stops the loop at the first end marker.
				k=str_length+1;
			}
		}

		// With no end marker, the token runs to the end of the string, so a missing closing marker
		// never throws.
		if(tokenEnd==-1)
			tokenEnd=value.length(); //assume full string then

		return tokenEnd;

	}

	private final boolean writeStoryToSQL(String story_name,boolean use_link,int id){

		String filename="";

		boolean error=true;

		boolean use_sql=false;

		StringBuffer writeLine=new StringBuffer();

		int tries=Integer.parseInt(getPath("max_tries",false));
		int delay=Integer.parseInt(getPath("dbdelay",false));

		// The bind lists are recreated for each story so values from the previous story are not
		// reused.
		SQL_bind_values=new Vector(200);
		SQL_bind_variables=new Vector(200);

		SQL_bind_field_name=new Vector();

		//set to true if a mandatory value is missing to prevent attempt
		mandatory_value_missing=false;

		//loop through lines in template file
		int sizeOfTemplate=file_template.getTemplateSize();
		for(int i=0;i<sizeOfTemplate;i++)
			writeLine.append(generateOutputSQL(file_template.getTemplateLineAt(i),story_name,use_link,id));

		//if mandatory fields have been omitted do not write out.
		if(mandatory_value_missing==false){

			LogWriter.writeLog("Attempting to execute SQL insert");

			use_sql=false;
			try{
				use_sql=sql_output.insertSQL(SQL_bind_field_name,SQL_bind_values,SQL_bind_variables,writeLine.toString(),tries,delay);
			}catch(Exception e){
				LogWriter.writeLog("Exception "+e+" executing SQL command");

			}
			//tell user database found
			if(use_sql){

				if (Decoder.debug_level > 1)
					LogWriter.writeLog("SQL executed");

				// The checksum is refreshed only after a successful insert, so a failed insert is
				// retried on the next incremental run.
				if(use_incremental){
					resetChecksum(id,true);
					saveChecksum();
				}

				error=false;
				if (Decoder.debug_level > 1)
					LogWriter.writeLog("Story written to output");

			}else{
				if (Decoder.debug_level > 1)
					LogWriter.writeLog("SQL command failed");
			}

		}else
			LogWriter.writeLog("Mandatory value missing - no SQL insert attempted");

		return error;
	}

	/**
	allows for illegal characters - default scheme is to map to _<br>
	* *if illChars is null the systems config char list will be used
	@param value - string value to check for contamination
	@param illChar - set illegal character - null if must use SnT config
	@return String - the validated string */
	protected final String validateName(String value, String illChar) {

		if (illChar == null) {
			// detect character list
			illChar = current_configuration.getSystemValue("forbidden_characters");
		}

		int count = 32;

		// remove leading/trailing space
		StringBuffer text = new StringBuffer(value.trim());

		//step through string replacing illegal characters
		for (int i = 0; i < text.length(); i++) {

			char c = text.charAt(i);
			
			// Any character that is not a letter or digit is replaced, even when illChar does not
			// list it, so illChar only adds letters or digits to the set being replaced. For
			// example "a b.c" becomes "a_b_c".
			if(illChar.indexOf(c)!=-1 |(!Character.isLetterOrDigit(c))){
				text.setCharAt(i, '_');

			}

		}

		return new String(text);

	}

	/**
	stores the output template and feeds lines to the translation file <br>
	*/
	protected final boolean writeStory(int id, String story_name)
			throws IOException {

		boolean error = true;

		// check no field is too long
		boolean failed_field = testFieldForOverSize(use_client, story_name,
				id, true, true);

		//make sure stored parameters not broken
		if (file_template.getTemplateSize() < 1) {
			LogWriter
					.writeLog("No template defined - Data cannot be written out. Set either story_file_template or story_file_template in general section AND check file exists in template directory.");
			if (use_client)
				ShowGUIMessage
						.showGUIMessage(
								"No template has been defined - \nSet either story_file_template or story_file_template in general section \nAND check file exists in template directory.",
								"No output template");
		} else
			// generate
			if (failed_field)
				//log and return if failed
				LogWriter
						.writeLog("Not written out. Fields too long in "
								+ story_name);
			else {
				String filename = "";
				boolean use_link = false;

				if (this.use_link) {

					//check if current story is a filename pointed to by a jump_story
					use_link = current_linked_items.isAJumpStory(story_name);
				}

				// This exits the whole process; it runs after testFieldForOverSize has already
				// examined this story.
				if (story_name.equals("")) {
					// fatal error
					LogWriter.writeLog("no story selected");
					System.exit(1);
				}

				if(output_use_sql==false)
					error=writeStoryToFile(story_name,use_link,id);
				else
					error=writeStoryToSQL(story_name,use_link,id);
			}

		return error;

	}

	/**
	test if a field is larger than allowed value and alert user<br>
	* *returns true if any field found to be too long
	@param alert - if true display alert to user
	@param story_id - storyname
	@param state - state to use for
	@param set_rejects - true or false set if any records rejected
	@param check_length - true if this is length check - in NOT then is >= check
	@return boolean - true if one or more values > max allowed */
	protected final boolean testFieldForOverSize(boolean alert,String story_id,int state,boolean set_rejects, boolean check_length) {

		boolean result = false;

		String value = "", error_string = "";

		//step through field checks and make sure not too large
		int content;
		for (int i = 0; i < checks; i++) {

			value = fields.elementAt(i);

			//containing HTML
			String input = current_data.getField(value,state);
			//removes HTML
			String stripped = StripTags.strip(input, false);

			content=stripped.length();

			//if no value and use default set this value
			if((content<1)&(set_rejects==false))
				current_data.setTextFieldValue(value,state,values.elementAt(i));

			//compare values against those detected
			if (max_sizes.elementAt(i)!=0) {

				// The sign of the limit picks the action: 0 means no limit, a positive value
				// truncates, and a negative value swaps in the default. The size test uses the
				// absolute value, so -20 and 20 both allow 20 characters.
				if (content > Math.abs(max_sizes.elementAt(i))) {

					/**
					 * set message with error if reject and set flag to true
					 * (if flag still set then story wont be processed)
					 */
					if (set_rejects) {
						error_string = error_string + value + " is "+ content + " and should be no more than "
										+ Math.abs(max_sizes.elementAt(i)) + " characters\n";

						result = true;
						fields_have_been_rejected = true;

					} else if(check_length==false){
						/**
						 * truncate if positive limit, else use default value for field
						 */
						if (max_sizes.elementAt(i) > 0) {
							// The cut is taken from the text with tags removed, so any markup is
							// lost, and the prefix makes the stored value longer than the limit.
							input = "(TRUNCATED) "+ stripped.substring(0, max_sizes.elementAt(i));
							current_data.setTextFieldValue(value,state,input);

						}else
							current_data.setTextFieldValue(value,state,values.elementAt(i));

					}

					String error_message = "Story:" + story_id + "\nField : "
							+ value + "\nMaximum size=" + max_sizes.elementAt(i)
							+ "\nValue before removal:"
							+ stripped;
					if (alert) {
						if (use_client)
							ShowGUIMessage.showGUIMessage(error_message,
									"Field value too large");
					}
					LogWriter.writeLog("Oversized value for field " + value);
				}
			}
		}

		return result;
	}

	/**
	create output stream and process data to file - return boolean result
	*/
	private final boolean writeStoryToFile(String story_name,boolean use_link,int id){

		String filename="";

		boolean error=true;
		boolean append=false;
		int story_count=1;

		String fileSuffix=current_configuration.getSystemValue("file_suffix");

		StringBuffer writeLine=new StringBuffer();

		String filePath=null;

		//get file name format from config - if empty leave as story name
		String composite_file = current_configuration.getSystemValue("composite_file");

		if (composite_file.equals("") == false) {
			//store all stories in a specific file

			LogWriter.writeLog("Composite output mode being used");

			// A leading % makes the rest of the value the literal file name; otherwise the value
			// names a field whose content becomes the file name.
			if(composite_file.startsWith("%"))
				story_name=composite_file.substring(1);
			else
				story_name=current_data.getField(composite_file,id);

			//no name specified so use a default
			if (story_name.equals("")) {
				story_name="Composite_file";
			}

			// In composite mode, every story is appended to the same file instead of overwriting
			// it.
			append=true;
		}

		//build path name into completed queue
		filePath=getFilePath(id);

		filename=filePath+story_name+fileSuffix;

		//output must stay within the output folder
		if(!isInsideFolder(filePath,filename)){
			LogWriter.writeLog("Story "+story_name+" not written out. Output file "+filename+" lies outside "+filePath);
			return error;
		}

		//create file stream
		PrintWriter fos = setOutputStream(filename,append);

		if(Decoder.debug_level>1)
			LogWriter.writeLog("Output to "+filename);

		File out_file=new File(filename);
		// exitWithMessage is reached only after setOutputStream has already opened the file.
		if((out_file.exists())&&(out_file.canWrite()==false))
			ExitDecoder.exitWithMessage("Cannot write "+filename);


		//loop through lines in template file
		int sizeOfTemplate=file_template.getTemplateSize();
		for(int i=0;i<sizeOfTemplate;i++)
			writeLine.append(generateOutputLine(file_template.getTemplateLineAt(i),fos,story_name,use_link,id));

		// close output file
		fos.close();

		// The checksum is refreshed and saved only after the whole template has been written, so a
		// failure partway through leaves the stored checksum unchanged.
		if(use_incremental){
			resetChecksum(id,true);
			saveChecksum();
		}

		error=false;
		if (Decoder.debug_level > 1)
			LogWriter.writeLog("Story written to output");

		return error;

	}

	/**
	test if a file name resolves to a location inside the given folder
	*/
	private static boolean isInsideFolder(String folder,String filename){
		try{
			String base=new File(folder).getCanonicalPath();
			String target=new File(filename).getCanonicalPath();
			// Adding the separator stops a sibling folder that shares the prefix, such as out2
			// against out, from counting as inside.
			if(!base.endsWith(File.separator))
				base=base+File.separator;
			return target.startsWith(base);
		}catch(IOException e){
			LogWriter.writeLog("Exception "+e+" resolving file - "+filename);
			// If the path cannot be resolved, the file is treated as outside the folder.
			return false;
		}
	}

	/**
	return value for specified field either from story or linked file
	@param start_ptr - position of .iterate in token or -1 if not iterated
	@param value - name of field
	@param story_name - name of story
	@param use_link - marks if value is a true case or checked across a linked file
	@return value of field
	* */

	protected final String getTextFieldValue(int start_ptr,String value,String story_name,boolean use_link,int id){

		String result="";

		if (Decoder.debug_level > 1)
			LogWriter.writeLog("Looking up field :"+value);

		//check for special cases
		if(value.startsWith("CHECKSUM_")){
			// "CHECKSUM_" is 9 characters; the rest is a space-separated field list, as in
			// CHECKSUM_TITLE BODY.
			String content=value.substring(9);
			result= ""+generateChecksum(id,content);
		}else
			if(value.startsWith("LENGTH_")){//value looking for
				// "LENGTH_" is 7 characters; the result is the character count of the named field,
				// tags included, as a decimal string.
				String content=value.substring(7);
				result= current_data.getField(content,id)+"";
				result=""+result.length();
			}else //standard lookup
			if(use_link==false) 		//use local file to generate value
				result=current_data.getField(value,id);
			else{
				result=current_linked_items.getField(value,story_name);
			}

		//test if this is a mandatory value
		if((mandatory_db_fields.get(value)!=null)&(result.length()==0))
		{
			mandatory_value_missing=true;
			LogWriter.writeLog(story_name+" Field "+value+" defined as mandatory but no value");
		}

		//ADD ON- set flags if there is a real value for an iterated token
		if((start_ptr!=-1)&(!result.equals(""))){
			recursive_value_found=true;
			line_is_recursive=true;
		}

		//ADD ON- look up any potential aliasing
		result=alias(result,value,"false");
		if((result!=null)&&(result.length()>0)){

			List COMMON_aliases=current_configuration.getSection(29);

			int j=COMMON_aliases.size();
			for(int i=0;i<j;i++){
				Element current_token=(Element)COMMON_aliases.get(i);

				//compare strings
				String source_field=current_token.getAttributeValue("Source_Field");
				if(source_field.equals(value)){
					String prefix=current_token.getAttributeValue("Prefix");
					String suffix=current_token.getAttributeValue("Suffix");
					// Only the first matching entry is applied; setting i to j ends the loop.
					result=prefix+result+suffix;
					i=j;
				}
			}
		}

		//return final result
		return result;
	}

	/**
	generate full filepath and create if does not exist
	@param id - story id
	*/
	private final String getFilePath(int id){

		String filePath=null;

		//get path name
		filePath=output_dir;

		//create if not exists
		File dir=new File(filePath);
		if(dir.exists()==false){

			//create new path
			dir.mkdirs();

			//scan again and test
			File filecheck=new File(filePath);
			if(filecheck.exists()==false)
				LogWriter.writeLog("Problem with root dir - check access/existence");
		}

		String value,output_path=null;

		StringTokenizer tk;

		//attach any addition location information
		output_path=current_configuration.getSystemValue("output_path");
		// Each whitespace-separated field name in output_path adds one subdirectory level, named
		// from that field's value; empty values add nothing.
		tk=new StringTokenizer(output_path);
		while(tk.hasMoreTokens()){
			value=tk.nextToken();
			value=current_data.getField(value, id);

			value=StripTags.strip(value,true).toLowerCase().trim();

			if(value.length()>0){

				// Output path parts are lower-cased and then reduced to letters, digits and
				// underscores, so a field value cannot add a separator or a ".." to the path.
				value=validateName(value,"./\\");

				if(value.length()>0){
					filePath=filePath+value+File.separator;

					//check directory exists and if not create
					dir=new File(filePath);
					if(dir.exists()==false)
						dir.mkdirs();
				}
			}
		}

		if (Decoder.debug_level > 1)
			LogWriter.writeLog("File path generated:" + filePath);

		return filePath;
	}

	/**
	process the line and return SQL with bind markers <br>
	* *values found are added to the bind lists
	@param tline - line to process - may be part of multi-line definition
	@param story_name - name of current story being processed
	@param use_link - marks if value is a true case or checked across a linked
	* file
	@return StringBuffer - fully defined line*/
	private final StringBuffer generateOutputSQL(String tline, String story_name, boolean use_link,int id) {

		int start_ptr = 0;
		int tokenEnd = 0;
		int i=0;
		String storeTline = tline;
		StringBuffer value = new StringBuffer();// collects new line;
		String output;

		String preFix_recursive = "";
		String postFix_recursive = "";
		String repeat = "";

		//if line identifies value to iterate through.
		line_is_recursive = true;

		// mark deliminator
		start_ptr = tline.indexOf(Decoder.deliminator, start_ptr);

		if (start_ptr == -1) { //no qualifiers so return original line
			
			value.append(tline);
			
			if(tline.startsWith(output_SQLprefix)){
				String sql_field;
				sql_field=tline.substring(output_SQLprefix.length());
			}

		} else {
			// Loops once per iteration index i (1, 2, 3...); getTextFieldValue sets
			// line_is_recursive back to true whenever an .iterate token yields a non-empty value,
			// so the loop stops on the first pass where every iterated field is empty.
			while ((line_is_recursive)){

				i=i+1;

				//reset flag
				line_is_recursive=false;
				boolean is_a_repeated_value=false;

				repeat="";

				//reset line
				tline=storeTline;

				//reset flag
				recursive_value_found=false;

				//process start of line to make sure starts are properly defined
				preFix_recursive=tline.substring(0,start_ptr);

				while(start_ptr!=-1){

					tokenEnd=getTokenEnd(tline,start_ptr);

					//build into a field name
					String tokenValue = tline.substring(start_ptr + 1, tokenEnd);

					//now adjust for reapeats
					int is_iterated=tokenValue.indexOf(".iterate");
					if(is_iterated!=-1) {
						// A token such as NAME.iterate becomes NAME1, NAME2 and so on as i
						// increases; any text after .iterate inside the token is dropped.
						tokenValue=tokenValue.substring(0,is_iterated)+i;
						is_a_repeated_value=true;
					}

					//move past this entry
					tline=tline.substring(tokenEnd);

					//find next deliminator (if present)
					start_ptr = tline.indexOf(Decoder.deliminator, 0);

					//inc name+case
					output=getTextFieldValue(is_iterated,tokenValue, story_name,use_link,id);

					if(output.length()>0){
						// Each non-empty value becomes a bind marker, and its value is appended to
						// the bind lists in the same order as the markers appear in the statement.
						preFix_recursive=preFix_recursive+"?";
						SQL_bind_variables.addElement(tokenValue);
						// The field name is added to both lists, so they always hold the same
						// number of entries as SQL_bind_values.
						SQL_bind_field_name.addElement(tokenValue);
						SQL_bind_values.addElement(output);

					}else{
						// Empty values are written inline as an empty SQL string literal rather
						// than bound.
						preFix_recursive=preFix_recursive+"''";

						if(Decoder.debug_level>2)
							LogWriter.writeLog("No value found for >>"+tokenValue+"<<");
					}

					//process end of line to make sure ends are properly defined
					if(start_ptr>0)
						preFix_recursive=preFix_recursive+tline.substring(0,start_ptr);


				}//while(start_ptr!=-1){

				// add to the line buffer if not a delete reference
				if ((line_is_recursive==false)&(is_a_repeated_value==false) |
							(recursive_value_found)&(is_a_repeated_value)) {

					value.append(repeat);
					value.append(preFix_recursive);
					value.append(tline);

					if(preFix_recursive.startsWith(output_SQLprefix)){
						String sql_field;
						sql_field=preFix_recursive.substring(output_SQLprefix.length());
					}
				}

				//start looking for next token
				start_ptr = storeTline.indexOf(Decoder.deliminator, 0);
			}

		}

		return value;
	}

	/**
	process the line and write fully defined line <br>
	* *use given data file and write to output stream
	@param tline - line to process - may be part of multi-line definition
	@param fos - PrintWriter for file output
	@param story_name - name of current story being processed
	@param use_link - marks if value is a true case or checked across a linked
	* file
	@return StringBuffer - empty buffer*/
	private final StringBuffer generateOutputLine(String tline,PrintWriter fos,String story_name,boolean use_link,int id){

		int start_ptr=0;
		int tokenEnd=0;
		int i=0;
		String storeTline=tline;
		StringBuffer value=new StringBuffer();
		String output;

		String preFix_recursive="";
		String postFix_recursive="";
		String repeat="";

		//if line identifies value to iterate through.
		line_is_recursive=true;

		// mark deliminator
		start_ptr=tline.indexOf(Decoder.deliminator,start_ptr);

		if(start_ptr==-1) //no qualifiers so return original line
			fos.println(tline);

		else{
			// Loops once per iteration index i (1, 2, 3...); getTextFieldValue sets
			// line_is_recursive back to true whenever an .iterate token yields a non-empty value,
			// so the loop stops on the first pass where every iterated field is empty.
			while((line_is_recursive)){

				i=i+1;

				//reset flag
				line_is_recursive=false;
				boolean is_a_repeated_value=false;

				repeat="";

				//reset line
				tline=storeTline;

				//reset flag
				recursive_value_found=false;

				//process start of line to make sure starts are properly defined
				preFix_recursive=tline.substring(0,start_ptr);

				while(start_ptr!=-1){

					tokenEnd=getTokenEnd(tline,start_ptr);

					//build into a field name
					String tokenValue=tline.substring(start_ptr+1,tokenEnd);

					//now adjust for reapeats
					int is_iterated=tokenValue.indexOf(".iterate");
					if(is_iterated!=-1) {
						// A token such as NAME.iterate becomes NAME1, NAME2 and so on as i
						// increases; any text after .iterate inside the token is dropped.
						tokenValue=tokenValue.substring(0,is_iterated)+i;
						is_a_repeated_value=true;
					}

					//move past this entry
					tline=tline.substring(tokenEnd);

					//find next deliminator (if present)
					start_ptr=tline.indexOf(Decoder.deliminator,0);

					//inc name+case
					if(tokenValue.startsWith("BINARY_"))
						LogWriter.writeLog("BINARY object cannot be written to file output");
					else{
						output=getTextFieldValue(is_iterated,tokenValue, story_name,use_link,id);
						preFix_recursive=preFix_recursive+output;
					}

					//process end of line to make sure ends are properly defined
					if(start_ptr>0)
						preFix_recursive=preFix_recursive+tline.substring(0,start_ptr);


				}//while(start_ptr!=-1){

				// add to the line buffer if not a delete reference
				if ((line_is_recursive==false)&(is_a_repeated_value==false) |
						(recursive_value_found)&(is_a_repeated_value)) {

					fos.println(repeat+preFix_recursive+tline);

					fos.flush();
				}
				
				//start looking for next token
				start_ptr=storeTline.indexOf(Decoder.deliminator,0);
			}

		} 
		return value;
		}
}
