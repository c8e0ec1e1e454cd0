package com.brabetia;

import com.fenrevia.grouping.PdfAlgorithm;
import com.fenrevia.grouping.PdfStoryGrouping;
import com.fenrevia.storypad.pdf.PdfMasterTextFonts;
import com.fenrevia.utils.DoctorContent;
import com.fenrevia.utils.StripTags;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.jpedal.PdfDecoder;
import org.jpedal.gui.PdfToolTips;
import org.jpedal.io.ObjectStore;
import org.jpedal.objects.PdfData;
import org.jpedal.objects.PdfImageData;
import org.jpedal.objects.PdfPageData;
import org.jpedal.text.PdfThreshold;
import org.jpedal.utils.LogWriter;

public class ExtractTextAsXML {

    //////////////////////////////////////////////////////////////////
    /**
     * Sample Java program to show users how to use the internal
     * PDF XML conversion routines and capture the data in an XML
     * file.
     * This XML can then be parsed using the DOM or SAX XML parsers
     *
     * You can also get JPEGs of any images or embedded objects in the
     * pdf.
     */
    //////////////////////////////////////////////////////////////////

    /** object to hold, group and display our data  for page */
    private PdfStoryGrouping grouping=new PdfStoryGrouping();

    /**pdf library object*/
    private PdfDecoder decode_pdf=null;

    /**flag to set if images required*/
    private static boolean includeImages=false;

    /**flag to show if just text wanted*/
    private static boolean justText=false;

    /**do we not want content markers*/
    private static boolean noTokens=false;


    /**name of algorithm to use*/
    private static String algorithm_name="";


    /**name of input file*/
    private static String file_name="";


    /**name of log file*/
    private static String log_name="";


    /**assume demo mode*/
    private boolean is_demo=true;

    /**output xml*/
    private PdfData pdf_text;

    /**current number of images saved*/
    private int image_total=0;


    /** report file into which we log some info */
    Document report=new Document(new Element("Root"));

    /**create legal file and folder names*/
    String separator= System.getProperty("file.separator");
    //////////////////////////////////////////////////////////////////


    //////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////

    //////////////////////////////////////////////////////////////////
    /**
     * Extract and save the XML data
     */
    public ExtractTextAsXML(String filename){

        String value="";
        String reportFile="";

        // The version written to the log, the report and the usage message in main is the same
        // literal and must be kept in step by hand.
        LogWriter.writeLog("Version :1.88");
        report.getRootElement().addContent(new Element("version").addContent("1.88"));
        // file_name and algorithm_name are static and set by main before this constructor runs, so
        // the report shows the values parsed from the command line or the config file.
        report.getRootElement().addContent(new Element("source_file").addContent(file_name));
        report.getRootElement().addContent(new Element("algorithm").addContent(algorithm_name));

        // is_demo starts as true and nothing shown changes it, so the license is recorded as demo
        // and content is altered.
        if(is_demo)
            report.getRootElement().addContent(new Element("license").addContent("demo"));
        else
            report.getRootElement().addContent(new Element("license").addContent("full"));

        if(justText)
            report.getRootElement().addContent(new Element("text_output").addContent("JUST_TEXT"));
        else
            report.getRootElement().addContent(new Element("text_output").addContent("AS_XML"));

        //setup file outputs from input name
        if (!filename.toLowerCase().endsWith(".pdf")) {
            System.err.println("File does not have a pdf ending");
            LogWriter.writeLog("File does not have a pdf ending");
            // The process exits here, so reportFile is never left empty for the code below.
            System.exit(1);
        }

        else
        reportFile=filename.substring(0, filename.toLowerCase().indexOf(".pdf"));
        LogWriter.writeLog("Files will be saved as "+ reportFile);

        report.getRootElement().addContent(new Element("output_prefix").addContent(reportFile));

        if(includeImages)
            report.getRootElement().addContent(new Element("extraction_mode").addContent("text and images"));
        else
            report.getRootElement().addContent(new Element("extraction_mode").addContent("text"));

        //open new ObjectStore object if required
        ObjectStore.init("brabetia");

        /** create a new PDF decoder object */
        try
        {
            decode_pdf=new PdfDecoder(false);

            // tell user
            LogWriter.writeLog("Opening file :"+filename);

            /** open the file and report any errors */
            decode_pdf.openPdfFile(filename);

        }
        catch (Exception e)
        {
            System.err.println("Exception "+e+" in pdf code");
            System.exit(1);
        }


        //define an images subdirectory if required
        String images_dir=reportFile+"_images"+separator;

        if(includeImages){

            File images_directory=new File(images_dir);
            if(!images_directory.exists())
                images_directory.mkdirs();
        }

        // A failure to open the file exits in the catch above, so decode_pdf is set by this point.
        int page_count=decode_pdf.getPageCount();

        /** record page count */
        report.getRootElement().addContent(new Element("page_count").addContent(""+page_count));
        LogWriter.writeLog("File contains "+page_count+" pages which will be saved as xml");

        if(page_count>1){
            /**All appended with a page count starting at 1 so that each
             * page can be reassembled */
            LogWriter.writeLog("Each page will be saved as a single xml file");
        }

        /**
         * loop through all pages in file
         */
        try{
            // Pages are numbered from 1 to page_count inclusive, so a file with 3 pages yields
            // outputs _1, _2 and _3. A count of 0 skips the loop and only the report is written.
            for (int i=1;i<page_count+1;i++){

                /** decode the page */
                decode_pdf.decodePage(false,i);

                pdf_text=decode_pdf.getPdfData();


                /**
                 * extract images if requested but ignore if error as may cause
                 * problem on some files
                 */
                try {
                    // An OutOfMemoryError while saving images is logged and the page still goes on
                    // to text output. Other errors are caught per image inside saveImages.
                    if (includeImages) {
                        saveImages(images_dir,i);
                    }
                } catch (OutOfMemoryError e) {
                    LogWriter.writeLog("Insufficient memory to extract clip");
                    // Collection is requested so the remaining pages have a chance to decode after
                    // a failed image save.
                    System.gc();
                }


                //where page has moved use crop box info to align grouping
                PdfData pdfData =  decode_pdf.getPdfData();
                PdfPageData pageData = decode_pdf.getPdfPageData();

                //setup mediabox
                int cropX = decode_pdf.getMinX(i);
                int cropW =decode_pdf.getMaxX(i);
                // These return values are discarded, and only the X bounds cropX and cropW reach
                // applyGrouping.
                decode_pdf.getMaxY(i);
                decode_pdf.getMinY(i);

                //setup the pdf grouping object
                if(algorithm_name.length()>1 && algorithm_name.indexOf("Nothing")==-1){

                    // A grouping algorithm is applied only when the name is longer than one
                    // character and does not contain "Nothing". Otherwise the fragments the
                    // decoder already grouped are used, which must happen before flushObjectValues
                    // clears them.
                    grouping.setValues("-", "-", algorithm_name, false, new PdfThreshold(), pageData, pdfData, new PdfMasterTextFonts());
                    grouping.applyGrouping(new PdfToolTips(), pdf_text.getBlankTextList(), i, false,
                            algorithm_name, 5, cropX, cropW);

                }else
                 //else use the grouping as already provided by the decode_pdf prior to decode_pdf.flushObjectValues
                 grouping.decodePageFragments(pdf_text, i);


                /**
                 * get xml data as XML document and write to file
                 * which can be used to reassemble in correct order
                 */

                int count=pdf_text.getTextElementCount();

                // Each element is edited in place and written back at the same index, so the order
                // stored by the decoder is kept for reassembly in both the .txt and .xml outputs.
                for(int ii=0;ii<count;ii++){
                    Element element=pdf_text.getTextElementAt(ii);

                    /**
                     * doctor the content if demo
                     */
                    if(is_demo){
                        // Demo mode rewrites the content attribute before any output, so both the
                        // text and the XML files carry the altered text.
                        String str=element.getAttributeValue("content");
                        str=DoctorContent.doctorText(str);
                        element.setAttribute("content",str);
                    }

                    /**
                     * remove unwanted attributes
                     */
                    
                    element.removeAttribute("raw_data");
                    // These attributes are removed before saving, so the per-page XML and text
                    // never contain them.
                    element.removeAttribute("is_master");
                    element.removeAttribute("line_height");
                    element.removeAttribute("fonts_used");
					element.removeAttribute("plot_string");	
                    element.removeAttribute("shape_data");

                    /**
                     * store element again
                     */
                    pdf_text.setTextElementAt(ii,element);

                }
                
                // Only one output is written per page, a .txt file when justText is set and a .xml
                // file otherwise, both named prefix_pageNumber.
                if(justText){
                    //output files based on filename + page number
                    String fileName =reportFile+"_"+i+".txt";
                    saveText(fileName);
                
                }else{
                    //output files based on filename + page number
                    String fileName =reportFile+"_"+i+".xml";
                    saveXML(fileName);
                
                }


                ////close the page (clears Vector cache)
                decode_pdf.flushObjectValues(false);
            }
        }catch (Exception e)
        {
            // Any exception on any page closes the file and ends the process with status 1, so the
            // report file is not written in that case.
            decode_pdf.closePdfFile();
            System.err.println("Exception "+e.getMessage());
            System.exit(1);
        }

        //record total images
        report.getRootElement().addContent(new Element("image_count").addContent(""+image_total));

        /**write info to xml*/
        String image_log=reportFile +"_report.xml";

        XMLOutputter toFile = new XMLOutputter();
        FileOutputStream output=null;

        /**
         * write the report out as an xml file
         */
        try {
            // A failure to write the report is only logged, and the run still ends with status 0.
            output = new FileOutputStream(image_log);

            toFile.setIndent("  "); // use two space indent
            toFile.setNewlines(true);
            toFile.output(report, output);
            output.flush();
            output.close();
            output = null;
        } catch (Exception ee) {
            LogWriter.writeLog("Exception " + ee + " writing report file " + image_log);
        }


        //tell user and close quietly
        decode_pdf.markAllPagesAsUnread();

        decode_pdf.flushObjectValues(false);

        LogWriter.writeLog("Text read");

        /**
         * ensure file is closed
         */
        decode_pdf.closePdfFile();
        ObjectStore.flush();
        System.exit(0);
    }
    //////////////////////////////////////////////////////////////////

    /**
     * save as a text file
     */
    private void saveText(String filename){

        try {

            // Text is written in the platform default encoding, so the same PDF can give different
            // bytes on different systems.
            String encoding =System.getProperty("file.encoding");
             
            OutputStreamWriter text_out_stream =new OutputStreamWriter(new FileOutputStream(filename), encoding);
        
            //loop through XML data outputting text in the order we have stored it
            int count=pdf_text.getTextElementCount();
            
            for(int i=0;i<count;i++){
                Element element=pdf_text.getTextElementAt(i);

                //object to hold text data
                String str=element.getAttributeValue("content");
                    
                //remove any html tags
                str=StripTags.strip(str,false);

                //write text to file
                text_out_stream.write(str+"\n");
            }


            text_out_stream.flush();

            /**
             * ensure file is closed
             */
            text_out_stream.close();

        } catch (Exception ee) {
            // Failures are only logged, so the caller goes on to the next page even if the text
            // file is partial or missing.
            LogWriter.writeLog("Exception " + ee + " writing out text file");
        }  
    }
    //////////////////////////////////////////////////////////////


    //////////////////////////////////////////////////////////////
    /**
     * write out data as XML
     */
    private void saveXML(String filename){

        XMLOutputter toFile = new XMLOutputter();
        FileOutputStream output=null;

        /**get the xml data as an xml document to save*/
        Document xmlData = pdf_text.getAllTextElements();

        /**
         * write the xml document out to file
         */

        try {
            output = new FileOutputStream(filename);

            toFile.setIndent("  "); // use two space indent
            toFile.setNewlines(true);
            toFile.output(xmlData, output);
            output.flush();
            output.close();
            output = null;
            LogWriter.writeLog("Saved: "+filename);
        } catch (Exception e) {
            LogWriter.writeLog("Exception " + e + " writing output file " + filename);
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                    LogWriter.writeLog("Exception " + e + " closing output file " + filename);
                }
            }
        }

    }
    //////////////////////////////////////////////////////////////



    //////////////////////////////////////////////////////////////////
    /**
     * save any images on the page
     */
    public void saveImages(String images_dir,int page_number){

        /** get a reference to the class which stores all the image data */
        PdfImageData image_data=decode_pdf.getPdfImageData();

        /**
         * output the data as a jpg at same size as on page
         */
        String image_type="jpg";

        int image_count=image_data.getImageCount();

        //make sure raw and processed directories exist
        String raw_dir=images_dir+"raw"+separator+page_number+separator;
        // Images go into separate raw and processed folders for each page, e.g.
        // prefix_images/raw/3/ and prefix_images/processed/3/ for page 3.
        String processed_dir=images_dir+"processed"+separator+page_number+separator;

        // Directories are created only when the page has images, so pages without images leave no
        // empty folders.
        if(image_count>0){
            LogWriter.writeLog("This page contains "+image_count+" images");
            File images_directory=new File(raw_dir);
            if(!images_directory.exists()){
                images_directory.mkdirs();
            }

            //make sure other raw and processed directories exist
            images_directory=new File(processed_dir);
            if(!images_directory.exists()){
                images_directory.mkdirs();
            }
        }

        for (int jj=0;jj<image_count;jj++){

            // The total is counted before the save is attempted, so images whose save fails are
            // still included in image_count in the report.
            image_total++;

            String image_name=image_data.getImageName(jj);

            try {

                ObjectStore.getImageType(image_name);

                //1. Save a true size raw image
                BufferedImage raw_image = ObjectStore.loadStoredImage("R"+image_name);

                if(is_demo)
                    raw_image =DoctorContent.doctorImage(raw_image);

                ObjectStore.saveStoredImage(raw_dir+"R"+image_name,raw_image,true,false,image_type);

                //2. Save the processed image
                BufferedImage image=ObjectStore.loadStoredImage(image_name);

                //convert to RGB for jpeg output
                if(image_type.indexOf("jp")!=-1)
                    image =ObjectStore.convertToRGB(image);

                if(is_demo)
                    image =DoctorContent.doctorImage(image);

                ObjectStore.saveStoredImage(processed_dir+image_name,image,true,false,image_type);

            } catch (Exception e) {
                System.err.println("Exception "+e+" in extracting images");
            }
        }
        // Image data is cleared after every page so images from one page are not saved again with
        // the next.
        decode_pdf.clearPdfImageData();
    }

    ///////////////////////////////////////////////////////////////

    public ExtractTextAsXML(){}


    //////////////////////////////////////////////////////////////////////
    /**
     * process command line, load any config file and run program method
     */
    public static void main(String args[]) {


        // With 1 argument, it is either an .xml config file or the PDF name. With 2, the second is
        // a log name if it ends in .log and an algorithm otherwise. With 3, the order is file,
        // algorithm, log.
        if(args.length==0){
            System.err.println("No parameters set");
            System.err.println("Running Version :1.88");
            System.exit(1);
        }else if(args.length>3){
            System.err.println("Too many values on command line");
            System.exit(1);
        }else if(args.length==1 && args[0].toLowerCase().endsWith(".xml")){

            String file=args[0];

            if(!new File(file).exists()){
                System.err.println("Unable to find configuration file "+file+". Please check path.");
                System.exit(1);
            }

            Document root=new Document();

            SAXBuilder builder = new SAXBuilder();

            //do not resolve external entities in the config file
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            try {

                root=builder.build(file);

                Element last_page=null;

                /**read options from config file*/
                List options=root.getRootElement().getChildren();
                int count=options.size();

                // Every child element of the config root is read in order, so a later child
                // overrides an earlier attribute. IMAGES and JUST_TEXT can only switch on, never
                // back off.
                for(int ii=0;ii<count;ii++){

                    last_page=(Element)options.get(ii);

                    String ref=last_page.getAttributeValue("algorithm_name");
                    if(ref!=null)
                        algorithm_name=ref;

                    ref=last_page.getAttributeValue("log_name");
                    if(ref!=null)
                        log_name=ref;

                    ref=last_page.getAttributeValue("file_name");
                    if(ref!=null)
                        file_name=ref;

                    ref=last_page.getAttributeValue("algorithm_name");
                    if(ref!=null)
                        algorithm_name=ref;

                    ref=last_page.getAttributeValue("IMAGES");

                	if(ref!=null && ref.toLowerCase().trim().equals("true"))
                		includeImages=true;

                    ref=last_page.getAttributeValue("JUST_TEXT");

                	if(ref!=null && ref.toLowerCase().trim().equals("true"))
                		justText=true;
                }
                
                
            } catch (Exception e) {
                System.err.println("Exception "+e+" reading config file ");
                System.exit(1);
            }
        }else if(args.length==1){
            file_name=args[0];
        }else if(args.length==2){
            file_name=args[0];
            if(args[1].toLowerCase().endsWith(".log"))
                log_name=args[1];
            else
                algorithm_name=args[1];
        }else if(args.length==3){
            file_name=args[0];
            algorithm_name=args[1];
            log_name=args[2];
        }

        /**
         * set up any flags now
         */

        /**make sure showed to user in log*/
        if(file_name.length()>1)
            LogWriter.writeLog("Translating file :"+file_name);
        else{
            System.err.println("No file name supplied");
            LogWriter.writeLog("No file name supplied");
            System.exit(1);
        }

        if(log_name.length()>1){
            // A true result from this call is treated as the log being unusable, and the process
            // exits.
            if(LogWriter.testLogFileWriteable(log_name, false)){
                System.err.println("Unable to use "+log_name+" as cannot be accessed");
                System.exit(1);
            }

            LogWriter.log_name=log_name;

            LogWriter.setupLogFile(false,0,"brabetia","v",false);
        }else
            LogWriter.noLogging();

        if(algorithm_name.length()>1){

            if(!PdfAlgorithm.validateAlgorithmName(algorithm_name)){
                LogWriter.writeLog("Incorrect value used >"+algorithm_name+"< - please use ");
                LogWriter.writeLog("No value (ie \"\" , nothing at all, or a legal value" );
                String[] names = PdfAlgorithm.getLicensedAlgorithmsAvailable("");
                // Only every second entry of the returned array is logged, starting at index 0.
                for(int i=0;i<names.length;i+=2)
                    LogWriter.writeLog(names[i]);
                System.err.println("Unknown grouping algorithm used :"+algorithm_name);
                System.err.println("Please refer to program manual");
                System.exit(1);
            }else{
            	LogWriter.writeLog("Using algorithm :"+algorithm_name);
            }
        }

        /**set standalone Storypad*/
        PdfAlgorithm.IS_STORYPAD=false;

        // Existence is checked only after log setup and algorithm validation, so those errors are
        // reported first.
        if(!new File(file_name).exists()){
            System.err.println("File "+file_name+" not found");
            LogWriter.writeLog("File "+file_name+" not found");
            System.exit(1);
        }

        // The constructor does all the work and always ends the process through System.exit.
        new ExtractTextAsXML(file_name);

    }
    //////////////////////////////////////////////////////////////////////////////////////

}
