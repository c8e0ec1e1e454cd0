/*
 * Holds license settings in a key/value map that starts from built-in defaults and can be replaced
 * by a signed serialized file or filled from a checksummed XML file. From that map it derives the
 * static level, image-access and licensed flags. init must run first, because the other checks
 * read the map and flags it sets. checkFile, checkTime and isLicensed then enforce limits on file
 * names, host, hour of day and expiry, and most failures end the program through ExitDecoder. The
 * flags are static, so every instance sees the values set by the last init.
 */
package com.fenrevia.storypad.objects;

import com.fenrevia.utils.ExitDecoder;
import com.fenrevia.utils.FileInfo;
import com.fenrevia.utils.functions.IsWriteable;
import com.fenrevia.utils.functions.SendEmail;

import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.security.Key;
import java.security.PublicKey;
import java.security.Signature;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.swing.JLabel;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jpedal.gui.ShowGUIMessage;
import org.jpedal.utils.LogWriter;

public final class License {

    /**
     * Indexed by level, which init clamps to 1 to 3; index 0 is never selected by a clamped level.
     */
    public final String[] version_text ={"","Enterprise Demo","Personal","Enterprise"};
    /**
     * Alternating key/value pairs: an even index holds a key and the next index its value, so the
     * length must stay even because init reads i+1. An "expires" value of "never" means no expiry;
     * a loaded file may store a Calendar there instead.
     */
    private Object[] raw_values = {
        "licensee","Demo version of Storypad",
        "serial","0",
        "ServerIP","all",
        "ClientIP","all",
        "Start_time","all",
        "End_time","all",
        "Start_date","all",
        "Password","",

        "Admin_Password","",
        "Allow_pdf","true",

        //<start-wrap>
        "expires","never",//Calendar object (or never)
        //<end-wrap>
    };

    /**
     * Set by init and clamped to the range 1 to 3; it is shared by all instances.
     */
    private static int level=0;

    public static boolean decode_pdf = true;

    /**values in license file*/
    private HashMap values=new HashMap();

    private boolean allow_saves=false;

    /**allow access to images */
    private static boolean include_images = true;

    /**
     * Only ever cleared, by init when the licensee contains "unlicensed"; isLicensed reads it.
     */
    private static boolean is_licensed = true;

    /**
     * workingDir is joined directly to the file name, so it must end with a path separator.
     */
    public final void init(String workingDir){

        //<start-wrap>
        //load initial values
        for(int i=0;i<raw_values.length;i=i+2)
            values.put(raw_values[i],raw_values[i+1]);

        String fileName =workingDir+"sp.lic";
        File licFile = new File(fileName);

        // sp.lic takes precedence; sp.xml is read only when sp.lic is absent, and with neither
        // file the defaults from raw_values stay in place.
        if(licFile.exists()){
            LogWriter.writeLog("Reading sp.lic file");
            loadspFile(fileName);
        }else{

            fileName =workingDir+"sp.xml";
            File xmlFile = new File(fileName);

            if(xmlFile.exists())
                loadXMLFile(fileName);
        }

        String keyValue = getLicenseValue("Allow_pdf");
        // The test is a case-insensitive substring match; this line can only set decode_pdf, so a
        // value without "true" leaves the flag as it was.
        if(keyValue.toLowerCase().indexOf("true")!=-1)
            decode_pdf=true;

        /**
         * test version limitations
         */
        keyValue=getLicenseValue("level");
        if(keyValue==null){
            //default to Personal level if level not yet set
            level=2;
            allow_saves=false;
        }else
            level=Integer.parseInt(keyValue);

        // Trace: 0 becomes Personal level 2 without saves; 1 keeps saves off; 2 or more turns
        // saves on; the value is then clamped, so "5" ends as level 3 with saves on.
        if(level==0){
            allow_saves=false;
            level=2;
        }else if(level>=2)
            allow_saves=true;

        if(level>3)
            level=3;
            
        if(level<1)
            level=1;

        if(level==3){

            allow_saves=true;
            
        }


        // getLicenseValue returns "not registered" for a missing licensee, so indexOf always has a
        // string to search; a licensee containing this text turns image access off.
        if(getLicenseValue("licensee").indexOf("News I")!=-1){
            include_images = false;

        }
        
        if(getLicenseValue("licensee").indexOf("unlicensed")!=-1){
            is_licensed = false;
        }
        
        //<end-wrap>

    }

    /**
     * Returns the name unchanged when its base name, without extension, occurs anywhere in the
     * fixed string; otherwise it shows a message and returns null. A null name returns null with
     * no message.
     */
    public final String checkFile(String fileName){

        //wrap here

        /**
         * check if this is ok for use. Security measures ie blocked pdfs
         */
        if((fileName!=null) && ("SUN021GM03SUN011GM2606.01.1GE.20010910165556TIM161FM22timbizbiz03003".indexOf(FileInfo.extractFileNameWithoutExtension(fileName))==-1)){
            fileName=null;
            ShowGUIMessage.showGUIMessage("Demo version will only open demo files","Demo limitation");
        }

        return fileName;
    }

    public final void checkTime(boolean asServer){

        //wrap here

        String serverIP=" "+getLicenseValue("ServerIP")+" ";
        String clientIP=" "+getLicenseValue("ClientIP")+" ";

        String hostname;
        String hostaddress;
        try {
            hostname = " "+InetAddress.getLocalHost().getHostName()+" ";
            hostaddress = " "+InetAddress.getLocalHost().getHostAddress()+" ";

            boolean isServerAllowed=false;
            // "all" anywhere in the list allows every host; otherwise either the host name or the
            // address must be listed.
            if((serverIP.indexOf("all")!=-1) | (serverIP.indexOf(hostname)!=-1) | (serverIP.indexOf(hostaddress)!=-1))
                isServerAllowed=true;

            boolean isClientAllowed=false;
            if((clientIP.indexOf("all")!=-1) | (clientIP.indexOf(hostname)!=-1) | (clientIP.indexOf(hostaddress)!=-1))
                isClientAllowed=true;

            // When asServer is false the ServerIP list is checked, and when it is true the
            // ClientIP list.
            if((!asServer) & (!isServerAllowed))
                ExitDecoder.exitWithMessage("This machine is not licensed to run Storypad in server mode");

            if((asServer) & (!isClientAllowed))
                ExitDecoder.exitWithMessage("This machine is not licensed to run Storypad in client mode");

        } catch (Exception e) {
            // If the host lookup fails, both host checks are skipped and only the time and expiry
            // checks below run.
            LogWriter.writeLog("Exception "+e+" accessing host information");
        }

        //check date and time
        Calendar now=Calendar.getInstance();
        now.setTime(new Date());

        String Start_time=getLicenseValue("Start_time");
        String End_time=getLicenseValue("End_time");
        // Hour of day from 0 to 23, compared with whole-hour limits.
        long time=now.get(Calendar.HOUR_OF_DAY);
        int value;

        // Running at or after the end hour exits: with End_time "18", at 18:30 the hour is 18 >=
        // 18. A non-numeric value is ignored by the catch.
        if((End_time!=null) && (End_time.equals("all")==false)){
            try{
                value=Integer.parseInt(End_time);
                if(time>=value)
                    ExitDecoder.exitWithMessage("This software is not licensed to run after 00"+value+" hours.");
            }catch(Exception e){
                //problem with value
            }
        }
        
        // Running before the start hour exits; a non-numeric value is ignored in the same way.
        if((Start_time!=null) && (Start_time.equals("all")==false)){
            try{
                value=Integer.parseInt(Start_time);
                if(time<value)
                    ExitDecoder.exitWithMessage("This software is not licensed to run before 00"+value+" hours.");
            }catch(Exception e){
                //problem with value
            }
        }

        // Null unless "expires" holds a Calendar, so the default "never" skips the whole expiry
        // check.
        Calendar expiryDate=getExpiryDate("expires");
        if(expiryDate!=null){

            try{
                Calendar cal=Calendar.getInstance();

                //test if has expired
                if(cal.after(expiryDate))
                    ExitDecoder.exitWithMessage("This software license has expired.");

                //warn if about to expire
                cal.add(Calendar.MONTH,1);
                // cal is now one month ahead, so this warns when expiry falls within the next
                // month.
                if(cal.after(expiryDate)){

                    String date=DateFormat.getDateInstance().format(expiryDate.getTime());
                    String output="License file will expire on "+date;
                    
                    // The dialog appears only when asServer is true; the log entry and the
                    // SendEmail.post call happen either way.
                    if(asServer)
                        ShowGUIMessage.showGUIMessage(output,"License warning");

                    LogWriter.writeLog(output);
                    SendEmail.post(null,output,null,"License expiry warning",1);

                }

            }catch(Exception e){
                LogWriter.writeLog("Exception "+e+" in accessing license file");
            }

        }
    }

    public final boolean canSave(){
        return allow_saves;
    }

    /**
     * if not licensed test for time, if close/over expiry date warn user and return
     * true/false, show will display if requested
     */
    public final boolean isLicensed(boolean show){

        //wrap here

        //if not licensed or demo, check if demo has expired, valid till end of August 2003
        if(!is_licensed){

            // Built from the current time with year, month and day replaced by fixed values;
            // Calendar months are zero-based.
            Calendar expiryDate=Calendar.getInstance();
            expiryDate.set(Calendar.YEAR,2003);
            expiryDate.set(Calendar.MONTH,7);
            expiryDate.set(Calendar.DATE,31);

            if(expiryDate!=null){

                try{
                    Calendar cal=Calendar.getInstance();

                    //test if has expired
                    if(!cal.before(expiryDate))
                        ExitDecoder.exitWithMessage("This technology preview is out of date and has expired.\nPlease visit www.fenrevia.com");

                    //warn if about to expire
                    int days=expiryDate.get(Calendar.DAY_OF_YEAR)-cal.get(Calendar.DAY_OF_YEAR);
                    // Adds ten weeks, so the warning appears when expiry falls within the next ten
                    // weeks. days was taken before this, as the difference in day of year: day 200
                    // now against day 243 gives 43.
                    cal.add(Calendar.WEEK_OF_MONTH,10);
                    if(cal.after(expiryDate)){

                        String date=DateFormat.getDateInstance().format(expiryDate.getTime());
                        String output="This technology preview is out of date and will expire in "+days+" days.\nPlease visit www.fenrevia.com";

                        if(show)
                            ShowGUIMessage.showGUIMessage(output,"Please visit FenreVia website");

                        LogWriter.writeLog(output);
                        SendEmail.post(null,output,null,"License expiry warning",1);

                    }

                }catch(Exception e){
                    LogWriter.writeLog("Exception "+e+" in accessing license file");
                }
            }
        }

        return is_licensed;
    }

    /**
     * return Calendar object or null
     */
    public final Calendar getExpiryDate(String id){

        Object date=values.get(id);
        Calendar cal=null;
        try{
            // When the value is a Calendar the cast throws and the catch leaves it as it is; a
            // missing value throws too and stays null.
            if(((String)date).indexOf("never")!=-1)
                date=null;
        }catch(Exception e){
        }

        if(date!=null)
            try{
                // A string without "never" fails this cast, so the program exits with "Corrupted
                // license file".
                cal=(Calendar) date;
        }catch(Exception e){
            ExitDecoder.exitWithMessage("Corrupted license file");
        }
        
        return cal;
    }

    /**
     * if level set to demo, display a demo message with the given text
     */
    private final void showLicenseMessage(String msg){


        boolean showMessage=false;
        
        // Level 2 without saves gets the first label and level 1 the second; other levels show
        // nothing.
        if((level==2) && (!canSave())){

            JLabel label=new JLabel();
            label.setFont(new Font("SansSerif", Font.PLAIN, 14));
            label.setText("<HTML><BODY><CENTER><B>DEMO version of Storypad</B><BR><P><CENTER>Personal version</CENTER><BR><CENTER>Sample pdf files copyright of News International</CENTER><BR><CENTER>"+
                          "<FONT COLOR=blue>Visit www.fenrevia.com for full details</BODY></HTML>");

            ShowGUIMessage.showGUIMessage(msg,label,"Non-commercial version limitations");
             showMessage=true;
        }

        if((level==1) && (showMessage==false)){
            
            JLabel label=new JLabel();
            label.setFont(new Font("SansSerif", Font.PLAIN, 14));
            label.setText("<HTML><BODY><CENTER><B>DEMO version of Storypad</B><BR><P><CENTER>FULL version</CENTER><CENTER><I>Demonstrating extraction of text and images</I></CENTER><P><CENTER>"+
                          "Configuration optimized for Sun Samples</CENTER><CENTER>Files copyright of News International</CENTER><BR><CENTER><FONT COLOR=blue>Visit www.fenrevia.com for full details</BODY></HTML>");
            
            ShowGUIMessage.showGUIMessage(msg,label,"Non-commercial version limitations");
        }
        
    }

    /**get values from license file to select settings in program.
     * if not named in licence file or licence file missing, default value will be supplied
     */
    public final String getLicenseValue(String key){

        // The cast throws ClassCastException if the stored value is not a String, for example a
        // Calendar under "expires".
        String ret=(String) values.get(key);
        if(ret==null){

            // A missing key yields "0" for level, which init turns into Personal level 2, and "not
            // registered" for every other key.
            if(key.equals("level"))
                ret="0";
            else
                ret="not registered";
            
        }
        
        return ret;
    }

    /**
     * give access to images
     */
    public static final boolean canAccessImages(){
        return include_images;
    }

    public static final int getLevel(){
        return level;
    }

    /**used to populate values hashtable from serialized object */
    private final void loadspFile(String fileName){

        Signature result=null;
        boolean trusted=false;

        try{
            ObjectInputStream ois=null;
            String filePath=fileName;

            //load file from web or file
            if(IsWriteable.writeable(filePath) ){

                File file = new File(filePath);
                // If the local file is missing, ois stays null, readObject throws, and the outer
                // catch ends the program.
                if(file.exists()){ //we must be running local

                    ois = new ObjectInputStream(new GZIPInputStream(new FileInputStream(file)));
                }

            } else{
                URL urlFile = new URL(filePath);
                URLConnection servletConnection = urlFile.openConnection();
                servletConnection.setDoOutput(true);
                servletConnection.setAllowUserInteraction(false);
                InputStream response = servletConnection.getInputStream();
                ois=new ObjectInputStream(new GZIPInputStream(response));
            }

            Vector dump=(Vector) ois.readObject();
            ois.close();

            if (dump==null)
                ExitDecoder.exitWithMessage("No license file");
            else{

                //<start-wrap>
                 Key encryptionKey=(Key) dump.elementAt(0);
                 Key macKey=(Key) dump.elementAt(1);
                 PublicKey publicKey=(PublicKey) dump.elementAt(2);
                 // values is replaced before verification; a failed check below exits rather than
                 // restoring the defaults.
                 values=(HashMap) dump.elementAt(3);
                 byte[] signedMac=(byte[]) dump.elementAt(4);

                 //<end-wrap>

                 //run check
                
                try {
                    // If the signature cannot be created, result stays null, update throws, and
                    // trusted stays false, which exits below.
                    result = Signature.getInstance("SHA1withDSA","SUN");
                    result.initVerify(publicKey);
                } catch (Exception e) {
                    LogWriter.writeLog("Error generating signature");
                }

                // The signed data is the text of values.values(), so verification only passes if
                // the signer hashed exactly the same text in the same iteration order.
                byte strings[]=(""+values.values()).getBytes();
                try {
                    result.update(strings);
                    trusted=result.verify(signedMac);
                }catch (Exception e) {
                    trusted=false;
                    LogWriter.writeLog("Signing error "+e);
                }

                //verification step
                if(trusted==false){
                    LogWriter.writeLog("License file failed validation");
                    ExitDecoder.exitWithMessage("Invalid license key");
                }
            }
        }catch(Exception e){
            // Any failure here, such as I/O, a wrong element type or a missing element, ends the
            // program with this message.
            ExitDecoder.exitWithMessage("Exception "+e+" with license file - please contact FenreVia");
        }
    }

    /**
     * read XML file
     */
    private final void loadXMLFile(String fileName){

        try{
            Document doc = new SAXBuilder().build(fileName);

            Element root = doc.getRootElement();

            List settings=root.getChildren();

                int namesIdx;
                int keyNameIdx;

                int checksum=0;
                String key="";
                
                String rawKey="",value="";

                for(namesIdx=0;namesIdx<settings.size();namesIdx++){

                    Element curElement = (Element) settings.get(namesIdx);

                    List attributes=curElement.getAttributes();

                    for(keyNameIdx=0;keyNameIdx<values.size()+1;keyNameIdx++){

                        Attribute temp=(Attribute) attributes.get(keyNameIdx);

                        String fieldName=temp.getName();
                        value = temp.getValue();

                        // The id attribute is neither stored nor counted in the checksum.
                        if(!fieldName.equals("id")){
                            int i;
                            for(i=0;i<value.length();i++){
                                char ch = value.charAt(i);
                                checksum=checksum+ch;
                                rawKey=rawKey+ch;
                            }

                            //get char values and add to checksum
                            for(i=0;i<fieldName.length();i++){
                                char ch = fieldName.charAt(i);
                                checksum=checksum+ch;
                                rawKey=rawKey+ch;
                            }

                            //and add key and value pair to hashmap
                            values.put(fieldName,value);

                        }

                    }

                }

                // i+(i*5) is 6i, so the key takes characters 0, 6, 12 and 18 of the last attribute
                // value read. A value shorter than 19 characters throws, and the catch exits.
                for(int i=0;i<4;i++)
                key=key+value.charAt(i+(i*5));

                // Only the last four digits count: a checksum of 123456 gives "3456". A sum under
                // 1000 gives fewer than four digits and stops the process directly through
                // System.exit.
                String chkSum=""+checksum;
                int len=chkSum.length();
                if(len>4){
                     chkSum=chkSum.substring(len-4);
                }else if(len<4){
                    LogWriter.writeLog("Unable to generate a 4 digit key!");
                    System.exit(1);
                }

                // On a mismatch the program exits, even though the attributes have already been
                // put into values.
                if(key.equals(chkSum)==false){//fails checksum

                    ExitDecoder.exitWithMessage("Invalid license key");

                }


        }catch(Exception e){
            LogWriter.writeLog("Exception "+e+" reading license");
            ExitDecoder.exitWithMessage("Invalid license key");
        }

    }



}
