package com.fenrevia.storypad;

import com.fenrevia.grouping.PdfAlgorithm;
import com.fenrevia.grouping.PdfStoryGrouping;
import com.fenrevia.storypad.objects.License;
import com.fenrevia.storypad.pdf.PdfMasterTextFonts;
import com.fenrevia.utils.ExitDecoder;
import com.fenrevia.utils.StripTags;
import com.fenrevia.utils.functions.SendEmail;

import java.awt.Color;
import java.util.List;

import org.jdom.Element;
import org.jpedal.PdfDecoder;
import org.jpedal.grouping.PdfGenericGrouping;
import org.jpedal.io.StatusBar;
import org.jpedal.objects.PdfData;
import org.jpedal.objects.PdfImageData;
import org.jpedal.objects.PdfPageData;
import org.jpedal.text.PdfThreshold;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.Strip;

/**
 * handle the full decoding to get what we want from the PDF files.
 */
public class DecoderParserPdf extends DecoderParser{

    protected String algorithm_name = "";

    protected String[] algorithms_available;
    protected Color[] algorithm_col;

    /** hold the current fonts supported and the XML values associated with them */
    protected PdfMasterTextFonts current_MT_data;

    PdfThreshold current_thresholds;

    private PdfStoryGrouping grouping=new PdfStoryGrouping();
    private PdfGenericGrouping no_grouping = new PdfGenericGrouping();



    protected void extractTable(float x1, float y1, float x2, float y2,
                                              int page, int type){

        boolean keepFonts = current_configuration.getBooleanValue("keep_font_information");

        boolean keepWidths = current_configuration.getBooleanValue("keep_width_information");

        boolean keepAlignment = current_configuration.getBooleanValue("keep_alignment_information");

        int minWidth = current_configuration.getIntValue("border_width");

        Element ele = grouping.extractTextAsTable(
                                        x1, y1, x2, y2, page, type,
                                        keepFonts,
                                        keepWidths,
                                        keepAlignment,
                                        minWidth);

        //table type 23 is a plain table, 24 an HTML table
        if(type == PdfAlgorithm.TABLE_CSV)
            writeTextObject(ele, page, "23");
        else if(type == PdfAlgorithm.TABLE_HTML)
            writeTextObject(ele, page, "24");
        else
            writeTextObject(ele, page, null);
    }


    /**
     * cache the pdf file for processing
     */
    protected final boolean cachePdfData(String filename, boolean scale_for_screen){
        boolean worked=false;

        // Non-short-circuit OR, so both License calls are always evaluated; decoding only runs at
        // licence level 1 or when License.decode_pdf is set, otherwise the program exits with a
        // message.
        if (License.getLevel()==1 | License.decode_pdf) {

            // Cleared first so a failed construction below leaves no decoder from an earlier file
            // in place.
            decode_pdf=null;

            boolean renderImages=License.canAccessImages();

            //pick up user version
            algorithm_name = current_configuration.getSystemValue("algorithm_name");

            // A fresh threshold object per file; initGrouping fills it from configuration before
            // the decoder reads the page.
            current_thresholds = new PdfThreshold();

            //get scaling for screen
            int scaling = current_configuration.getIntValue("image_scale");

            boolean draw_option = current_configuration.getBooleanValue("draw_screen_interactively");

            boolean process_text = current_configuration.getBooleanValue("process_text");
            boolean process_images = current_configuration.getBooleanValue("process_images");
            boolean process_lines = current_configuration.getBooleanValue("process_shapes");

            try{
                // If this constructor throws, decode_pdf is still null and the catch block's
                // closePdfFile call throws a NullPointerException out of this method.
                decode_pdf = new PdfDecoder(use_client);

             // The same threshold instance is passed to the decoder and later to the grouping in
             // setValues, so both work from one set of values.
             decode_pdf.initValues(process_text, process_images, process_lines, true, current_thresholds,
                        scaling, draw_option, Decoder.debug_level,renderImages);

                         //allow items to full scale
             if(scale_for_screen)
                decode_pdf.disableScaledOutput();

            // Must run after current_thresholds is created, since it writes the space threshold
            // into that object.
            initGrouping();


            // Progress is reported as a percentage: 10 once the decoder is set up, 20 once the
            // file is open.
            StatusBar.setProgress(10);

            files_to_use = new String[1];
            files_to_use[0] = filename;

            // Always true here, because the array was assigned on the line above.
            if (files_to_use != null) {
                decode_pdf.openPdfFile(filename);
            }

            StatusBar.setProgress(20);

            //read the document information
            if (DecoderIO.debug_level > 0)
                LogWriter.writeLog("Reading information");

            // Document information is read before the page count, and both need the file opened
            // above.
            information_values = decode_pdf.getInformation();

            if (DecoderIO.debug_level > 0)
                LogWriter.writeLog("Information read");

				//now we have initialized the pdf, and established what values to give the user for the document info.
				page_count=decode_pdf.getPageCount();
            
				  LogWriter.writeLog("Pdf file translated into XML");

                // Only reached if every step above succeeded, so a false return means the file is
                // unusable.
                worked=true;

            } catch (Exception ee) {

                decode_pdf.closePdfFile();

                LogWriter.writeLog("Failure to cache pdf file " + filename + " with exception " + ee);

            }

        }else
            ExitDecoder.exitWithMessage("This version will not decode pdf");

        // False both on failure and when the licence check fails, though the latter exits before
        // returning.
        return worked;

    }

    /**
     * add the images in this page to story data
     */
    protected final void addPdfImages(int page) {

        // The return value is discarded; only the image data fetched next is used.
        decode_pdf.getPdfData();

        PdfImageData pdf_image_data = decode_pdf.getPdfImageData(); //XML version

        int image_count = pdf_image_data.getImageCount();
        //add the images on this page
        for (int i = 0; i < image_count; i++) {
            // Coordinates are truncated to whole units, so 12.9 becomes 12 before the box strings
            // are built.
            int x = (int) pdf_image_data.getImageXCoord(i);
            int y = (int) pdf_image_data.getImageYCoord(i);
            int w = (int) pdf_image_data.getImageWidth(i);
            int h = (int) pdf_image_data.getImageHeight(i);
            int objPage = pdf_image_data.getImagePageID(i);
            String name = pdf_image_data.getImageName(i);

            // The image list can hold images from other pages, so only entries whose page id
            // matches are turned into stories.
            if (objPage == page) {

                if (Decoder.debug_level > 1)
                    LogWriter.writeLog("Adding " + name);

                //add image details as a story
                int new_id = current_data.getNextStoryID();

                current_data.setTextFieldValue("IMAGE_IMAGE", new_id, name);

                // The box is stored top-left then bottom-right, with the top as y + h; for x=10,
                // y=20, w=30, h=40 on page 2, SHAPE is "2 10 60 40 20" and PLOT is "10 60 40 20
                // 2".
                String shape = objPage + " " + x + " " + (y + h) + " " + (x + w) + " " + y;
                String plot = x + " " + (y + h) + " " + (x + w) + " " + y + " " + objPage;
                current_data.setTextFieldValue("SHAPE", new_id, shape);
                current_data.setTextFieldValue("PLOT", new_id, plot);

                current_data.setTextFieldValue("PAGE", new_id, objPage + "");
                current_data.setTextFieldValue("OBJECT_X1", new_id, x + "");
                current_data.setTextFieldValue("OBJECT_Y1", new_id, (y + h) + "");
                current_data.setTextFieldValue("OBJECT_X2", new_id, (x + w) + "");
                current_data.setTextFieldValue("OBJECT_Y2", new_id, y + "");

                //we also need to specify which field we are saving this as
                current_data.setTextFieldValue("TYPE", new_id, "IMAGE");

                //run through filters
                try {

                    // A failing filter is logged and skipped so the remaining images on the page
                    // are still added.
                    processStory(name);

                } catch (Exception e) {

                    LogWriter.writeLog(e + " with image " + name);
                }
            }
        }

    }

    /**
     * reset all details for 2nd pass to pick unused objects
     */
    protected final void resetAlgorithm(String name){

        //set the user options
        algorithm_name = name;

        // Checks for null before use, as extractDataAsContent also does.
        if(grouping!=null)
            grouping.resetAlgorithm(name);

    }

	/**
	 * apply algorithm and output data based on I/O
	 */
	protected final void extractDataAsContent() {

        //get any user defined options
        boolean remove_furniture=current_configuration.getBooleanValue("remove_furniture");
        // Read from configuration on each call, so it can differ from the algorithm_name field
        // that resetAlgorithm sets.
        String algorithm=current_configuration.getSystemValue("algorithm_name");
        int minimum_space=current_configuration.getIntValue("minimum_chars");
        boolean drop_text_gap=current_configuration.getBooleanValue("drop_text_gap");

		//analyse and apply grouping rules
		StatusBar.updateStatus("Decoding page content", 1);

		try {

		    // The casts apply to what the decoder returns; the coordinate bounds below come from
		    // the current page only.
		    PdfData pdf_data = decode_pdf.getPdfData();

		    PdfPageData pdf_page_data = decode_pdf.getPdfPageData();

            int page=decode_pdf.getPageNumber();

            float x1 = decode_pdf.getMinX(page);
            float x2 = decode_pdf.getMaxX(page);
            float y1 = decode_pdf.getMinY(page);
            float y2 = decode_pdf.getMaxY(page);

            // Without a grouping object the raw fragments are decoded and no stories are written
            // here.
            if(grouping==null){

                no_grouping.decodePageFragments(
                                    pdf_data, page);


            }else{

                //if we have a table, we normally have no other options, so deal with immediately

                if((algorithm).endsWith("table")){

                    //the id of the table type :-
                    int type=PdfAlgorithm.TABLE_CSV;

                    // A name ending in "table" that contains "HTML" gives the HTML table type 24;
                    // any other table name gives 23.
                    if(algorithm.indexOf("HTML")!=-1)
                        type=PdfAlgorithm.TABLE_HTML;

                    grouping.setValues("-\u00ad-\u2020\u0097", values_deliminator,
                                   algorithm,
                                   drop_text_gap, current_thresholds, pdf_page_data, pdf_data,current_MT_data);
                    // The table path returns here without calling applyGrouping.
                    extractTable(x1,y1,x2,y2,page,type);

                }else{


                    //create some default values, to maintain backwards compatability
                    grouping.setValues("-\u00ad-\u2020\u0097", values_deliminator,
                                   algorithm,
                                   drop_text_gap, current_thresholds, pdf_page_data,
                                   pdf_data, current_MT_data);

                    // The bounds are cast to int for the grouping call, so fractional page edges
                    // are truncated.
                    grouping.applyGrouping(current_tooltips, current_configuration.getSection(16),
                            page, remove_furniture, algorithm, minimum_space,(int)x1,(int)x2);

                }



            }


		} catch (Exception ee) {

			// Any failure in grouping is logged, reported by email with level 2, and the data file
			// is then archived, so processing of this file stops here.
			LogWriter.writeLog("Exception " + ee + " in applying merge algorithms with " + algorithm);

			SendEmail.post(user_file, "File failed merging", user_file, "File failed merging", 2);

            //close file
            archiveDataFile(true);

		}
	}

    /**
     * add the text in this page to story data
     */
    protected final void addPdfText(){

        // Method tracing runs only when LogWriter debugging is on.
        if( LogWriter.debug)
            LogWriter.writeMethod("{addPdfText}");

        PdfData current_pdf_data = decode_pdf.getPdfData();

        int text_count = current_pdf_data.getTextElementCount();

        int page = decode_pdf.getPageNumber();

        for (int i = 0; i < text_count; i++) {

            // Progress covers 45 to 70 across the text elements; with 10 elements, element 4 gives
            // 45+4*25/10 = 55. A count of zero never enters the loop, so there is no division by
            // zero.
            StatusBar.setProgress(45+((i*25)/text_count));

            //get the element
            org.jdom.Element text_ele = current_pdf_data.getTextElementAt(i);

            // No table type is given, so ordinary text stories get no TABLE_TYPE field.
            writeTextObject(text_ele, page, null);

        } // end of text loop

    }//end of method

    /**
     * Writes one text element as a story, with position fields wrapped in <~START> and <~END>
     * markers; saveAsTable, if not null, is stored as TABLE_TYPE.
     */
    private void writeTextObject(org.jdom.Element text_ele, int page, String saveAsTable) {

        String text_name = "", link="";

        //set an identifier for this story
        String object_page="<~START>" + page +"<~END>";

            //get the story name
            String name=current_configuration.getSystemValue("default_data_field");

            //get derived value for story and setup data
            String text = Strip.removeMultipleSpacesAndReturns(text_ele.getAttributeValue("content")).toString();

            // A story id is taken even when the text turns out too short to store.
            int text_story_id = current_data.getNextStoryID();

            //setup values for text story
            //add the identifier for each object on this page so we can get content
            String x1 = "<~START>" + text_ele.getAttributeValue("x1") + "<~END>";

            // Text of one character or less after whitespace is collapsed is not stored.
            if(text.length()>1){

                //add values as fields to this text
                if(saveAsTable!=null){
                    current_data.setTextFieldValue("TABLE_TYPE", text_story_id,saveAsTable);
                }

                String rawData=text_ele.getAttributeValue("raw_data");

                current_data.setTextFieldValue("RAWDATA", text_story_id, rawData);

                current_data.setTextFieldValue("PAGE", text_story_id, object_page);
                current_configuration.addField("PAGE");
                current_data.setTextFieldValue("OBJECT_X1", text_story_id, x1);

                String x2 = "<~START>" + text_ele.getAttributeValue("x2") + "<~END>";
                current_data.setTextFieldValue("OBJECT_X2", text_story_id, x2);

                String y1 = "<~START>" + text_ele.getAttributeValue("y1") + "<~END>";
                current_data.setTextFieldValue("OBJECT_Y1", text_story_id, y1);

                String y2 = "<~START>" + text_ele.getAttributeValue("y2") + "<~END>";
                current_data.setTextFieldValue("OBJECT_Y2", text_story_id, y2);

                String space = "<~START>" + text_ele.getAttributeValue("scaled_space_width") + "<~END>";
                current_data.setTextFieldValue("SPACE", text_story_id, space);

                String lines = text_ele.getAttributeValue("line_count");
                current_data.setTextFieldValue("LINE_COUNT", text_story_id, lines);

                String fonts_used = text_ele.getAttributeValue("fonts_used");
                current_data.setTextFieldValue("OBJECT_FONTS", text_story_id, fonts_used);

                String plot = text_ele.getAttributeValue("plot_string");
                current_data.setTextFieldValue("PLOT", text_story_id, plot);

                String line_hgt = "<~START>" + text_ele.getAttributeValue("line_height") + "<~END>";
                current_data.setTextFieldValue("LINE_HEIGHT", text_story_id, line_hgt);

                String shape = text_ele.getAttributeValue("shape_data");
                current_data.setTextFieldValue("SHAPE", text_story_id, shape);

                String is_master = text_ele.getAttributeValue("is_master");
                current_data.setTextFieldValue("IS_MASTER", text_story_id, is_master);

                //add the data to the correct column in the database
                if(!text.startsWith("<~START>"))
                    text = "<~START>" + text;

                // Wrapping is skipped when a marker is already present, so the text never gets
                // doubled markers.
                if(!text.endsWith("<~END>"))
                    text = text + "<~END>";


                current_data.setTextFieldValue(name, text_story_id, text);
                // The ten-character default text is computed but only the full text is written to
                // DEFAULT_DATA.
                String default_text=StripTags.strip(text);
                if(default_text.length()>10){
                    default_text=default_text.substring(0,10);
                }

                //add the data to a default column as well
                current_data.setTextFieldValue("DEFAULT_DATA", text_story_id, text);

                //add a type value for this story so we know its text
                current_data.setTextFieldValue("TYPE", text_story_id, "TEXT");

                //run through filters ignoring links
                try{

                    // Null name: text stories go through the filters with no link name, and a
                    // filter error is logged without stopping the page.
                    processStory(null);

                }catch(Exception e){

                    // The text is not named in the log entry.
                    LogWriter.writeLog(e+" with text ");

                }
            }

        }

    /**
	 * init the values used by the grouping
	 */
	private final void initGrouping(){

		//read the master data and setup fonts
		List ele_list = current_configuration.getSection(17);

        /**
         * setup a master text data lookup table
         */
        current_MT_data = new PdfMasterTextFonts(ele_list);

        //read thresholds
        	ele_list = current_configuration.getSection(18);

        //pick up the space threshold
        float space_threshold = Float.parseFloat(current_configuration.getSystemValue("space_thresh_hold"));

        //set values
        current_thresholds.setThresholds(space_threshold, ele_list);

        // Algorithm lists and colours are only set up when a grouping object exists.
        if(grouping!=null){

    		// Licensed users get algorithms for the licensee name; otherwise the unlicensed set is
    		// used.
    		if(current_license.isLicensed(use_client)){

                String name=(String)current_license.getLicenseValue("licensee");
    			algorithms_available=PdfAlgorithm.getLicensedAlgorithmsAvailable(name);
            }else{
    			algorithms_available=PdfAlgorithm.getUnLicensedAlgorithmsAvailable();
            }

            //get colors
            algorithm_col=PdfAlgorithm.getAlgorithmColors();
        }
	}

}
