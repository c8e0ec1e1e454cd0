package com.fenrevia.storypad.objects;

import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

/*
* class to handle XHTML tagging
*/
public class XHTMLTagging {

private Vector list_of_start_tags;
private HashMap currently_open_tags=new HashMap();
private Vector list_of_end_tags;

	//Allowable HTML Tags
	private final String[] start_tags = {"<B>", "<I>", "<FONT SIZE=+2>", "<FONT SIZE=+1>"};
	/**
	 * This array is aligned by index with start_tags. Both FONT sizes share "</FONT>", which
	 * checkHTMLTags pairs with whichever of them is open.
	 */
	private final String[] end_tags = {"</B>", "</I>", "</FONT>", "</FONT>"};

	/**
	 * setup list of permissable tags to clearup later errors.
	 */
	public final void setupHTML(){
            int tag_count = start_tags.length;
            // This must run before checkHTMLTags, which uses these vectors.
            list_of_start_tags = new Vector(tag_count + 1);
            list_of_end_tags = new Vector(tag_count + 1);

            for (int ii = 0; ii < tag_count; ii++) {
                list_of_start_tags.addElement(start_tags[ii]);
                list_of_end_tags.addElement(end_tags[ii]);
            }

            currently_open_tags=new HashMap();

        }


            /**
             * pairs up html tags for specified word if there is no open element
             * currently open, return "" string.
             * <p/>
             *
             * @param start if word starts with paragraph, otherwise it is ending
             * @return String of formatting tags to resposition cursor for this word
             */
            public final String pairHTMLTags(boolean start) {

                StringBuffer html = new StringBuffer();


                if (start == false) {

                    for (int ii = start_tags.length - 1; ii > -1; ii--) {

                        if (currently_open_tags.containsKey(start_tags[ii])) {
                            // Closing tags are emitted in reverse of the order the start tags
                            // are reopened in, so they nest.
                            html.append(end_tags[ii]);
                        }
                    }

                } else {

                    //return start tags of all currently open tags
                    for (int ii = 0; ii < start_tags.length; ii++) {

                        if (currently_open_tags.containsKey(start_tags[ii])) {
                            html.append(start_tags[ii]);
                        }
                    }

                }

                return html.toString();
            }



	/** method to strip out any HTML tags from an individual word
	 * and update hashmap with list of open tags
    */
   public final String checkHTMLTags(String word){

            String start_tag,start_row_tag,end_tag,current_tag;

            start_tag=start_row_tag=end_tag=current_tag="";
            StringBuffer sb = new StringBuffer();
            boolean isPartialTag=false;

            //only bother if there is a < char in word
            if(word.indexOf("<")!=-1){

                StringTokenizer ts = new StringTokenizer(word,"<>",true);
                while(ts.hasMoreTokens()){

                    String newword=ts.nextToken(); //will read >>>>
                    if(newword.equals("<"))
                        isPartialTag=true;

                    // Text outside a tag is copied straight through. Tags not in the lists, such
                    // as <TR>, pass through unchanged.
                    if(isPartialTag==true)
                        current_tag=current_tag+newword;
                    else //needed for <TR> etc
                        sb.append(newword);

                    //do any editing to tag
                    if(newword.equals(">")){

                        //flag that we are no longer inside a tag
                        isPartialTag=false;

                        //check string is valid XHTML tag
                        if((list_of_start_tags.contains(current_tag) | (list_of_end_tags.contains(current_tag)))) {

                            //if item in list check if open buffer exists
                            if (list_of_start_tags.contains(current_tag)) {

                                //open tag exists replace tag with empty string
                                if (currently_open_tags.containsKey(current_tag)) {
                                    // A start tag that is already open is dropped, so nesting the
                                    // same tag twice gives one tag.
                                    current_tag = "";

                                    //add to current open tags
                                } else {
                                    currently_open_tags.put(current_tag, current_tag);
                                }
                            }

                            if (list_of_end_tags.contains(current_tag)) {

                                //check tag has open start tag to pair with, otherwise unmatches tags
                                start_tag="";
                                for(int ii=0;ii<end_tags.length;ii++)
                                    if(end_tags[ii].equals(current_tag) && currently_open_tags.containsKey(start_tags[ii]))
                                        start_tag=start_tags[ii];

                                    //if no start tag for current item in tag, ignore it
                                if(!currently_open_tags.containsValue(start_tag)){
                                    // An end tag with no open start tag is dropped.
                                    current_tag = "";

                                    //remove open tag
                                }else{
                                    currently_open_tags.remove(start_tag);
                                }
                            }
                        }

                        //check for and add tags to start of cell
                        if(current_tag.startsWith("<TD")){
                            // The open tags remain in the map, so each <TD> reopens them and each
                            // </TD> first closes them.
                            current_tag=current_tag+pairHTMLTags(true);
                        }

                        //check for and add tags to end of cell
                        if(current_tag.startsWith("</TD>")){
                            current_tag=pairHTMLTags(false)+current_tag;
                        }

                        //add tag into string
                        sb.append(current_tag);

                        //flag we have built up complete tag
                        current_tag="";
                    }

                }

                // An unterminated "<" at the end of the word is lost, because current_tag is
                // appended only when ">" arrives.
                word=sb.toString();

            }

            return word;
   }

/**
 * utility method to remove adjacent open/close tag pairs (except TD and TR)
 * and repeated <P> tags
 * @param sb html text
 * @return text with the redundant tags removed
 */
public final StringBuffer stripEmptyHTMLTagPairs(StringBuffer sb){

        StringBuffer results = new StringBuffer();

        String word, nextWord,prevWord;
        word = nextWord = prevWord="";
        boolean endTag = true;

        StringTokenizer ts = new StringTokenizer(sb.toString(), "<>", true);
        while (ts.hasMoreTokens()) {

            String newword = ts.nextToken(); //will read >>>>
            if (newword.equals("<"))
                endTag = false;

            if (endTag == false)
                word = word + newword;
            else {
                // Any text between two tags flushes the held tag, so only directly adjacent tags
                // are compared.
                results.append(prevWord + newword);
                prevWord = "";
            }

            //after we have finished a tag
            if ((endTag == false)&(newword.equals(">"))) {

                endTag = true;

                //if no previous tag, hold this one until the next token
                if (prevWord.equals("")) {

                    // The tag is held so it can be compared with the next adjacent tag.
                    prevWord = word;
                    word = "";

                } else {

                    boolean isPara2=false;
                    boolean isWordMatch = false;

                    // Both adjacent <P> tags are removed, not just one.
                    if((prevWord.equals("<P>")&word.equals("<P>")))
                        isPara2=true;

                    //check for matching open and close tags, ignoring TD and TR
                    if(((word.length() > 2) & (prevWord.indexOf("TD")==-1)&(prevWord.indexOf("TR")==-1)&(prevWord.length() > 2))){
                        // "<B>" then "</B>" match because "B>" equals "B>"; the second test
                        // matches "</B><B>". This is a single pass, so <B><I></I></B> is not
                        // reduced.
                        if((prevWord.substring(2, prevWord.length()).equals(word.substring(1, word.length()))))
                            isWordMatch=true;
                        if((word.substring(2, word.length()).equals(prevWord.substring(1, prevWord.length()))))
                            isWordMatch=true;
                    }

                    if ((isPara2) | (isWordMatch)){
                        prevWord = "";
                        word = "";
                    }else{
                        results.append(prevWord+word);
                        prevWord = "";
                        word = "";
                    }


                }
            }
        }

        // A tag still held at the end is emitted here.
        results.append(prevWord);

        return results;
    }

}
