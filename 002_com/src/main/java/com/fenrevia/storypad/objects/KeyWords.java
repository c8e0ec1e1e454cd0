/*
 * Keeps three word tables (new, ignore and current) filled from line-based readers, answers
 * whether a word is in any of them, and records words not yet seen in any table that appear in a
 * chosen font. loadKeywords must run first, because it fills the tables and sets the writer and
 * storing flag that wordExists relies on; setNewKeywordFields supplies the font-name text that
 * wordExists searches. When storing is on, wordExists adds each such word to the current table and
 * appends it to the writer.
 */
package com.fenrevia.storypad.objects;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.HashMap;

import org.jpedal.utils.LogWriter;
import org.jpedal.utils.Strip;

public class KeyWords {

    /**
     * Filled from the new-keyword reader (field 0); each word is stored as both key and value, so
     * only the keys matter.
     */
    private HashMap new_keywords = new HashMap();

    /**
     * Receives one line per newly seen word; set by loadKeywords, and a null writer turns storing
     * off.
     */
    private PrintWriter output_new_keyword_file = null;

    private HashMap ignore_keywords = new HashMap();

    private String new_keyword_fields = "";

    private HashMap current_keywords = new HashMap();

    /**
     * Cleared by loadKeywords when either the new-keyword reader or the output writer is null, so
     * wordExists never writes without both.
     */
    private boolean add_new_keywords=true;

    public final boolean isKeyword(String value){

        boolean isKeyWord=true;

        // The non-short-circuit & looks up all three tables; the word counts as a keyword if any
        // table holds it. Stored words are lowercased, so a mixed-case value only matches if it
        // was lowercased first.
        if((new_keywords.get(value)==null) & (current_keywords.get(value)==null) & (ignore_keywords.get(value)==null))
            isKeyWord=false;

        return isKeyWord;
    }

    public final boolean isIgnoreKeyword(String value){

        boolean isIgnore=true;

        if(ignore_keywords.get(value)==null)
            isIgnore=false;

        return isIgnore;
    }

     /**
      * Reads the current list (field 2), then the ignore list (field 1), then the new list (field
      * 0); each reader is closed by readKeywordFile once its input ends.
      */
     public final void loadKeywords(PrintWriter out,BufferedReader inKeywords,BufferedReader inNewKeywords,BufferedReader inIgnoreKeywords){

        output_new_keyword_file=out;

         /**
         * load the keywords if user wants a list of them
         */
        if(inKeywords!=null)
            readKeywordFile(inKeywords,2);
        else
            LogWriter.writeLog("No keyword file");

         if(inIgnoreKeywords!=null)
             readKeywordFile(inIgnoreKeywords,1);
         else
             LogWriter.writeLog("No new ignore keyword file");

         if (inNewKeywords!=null)
            readKeywordFile(inNewKeywords,0);
         else{
             LogWriter.writeLog("No new keyword file - new keywords will not be stored.");
             add_new_keywords=false; 
         }

         if(out==null){
             LogWriter.writeLog("New keywords will not be stored in this version.");
             add_new_keywords=false;
         }
     }

    public final void setNewKeywordFields(String new_keyword_fields){
        this.new_keyword_fields=new_keyword_fields;
    }

    public final boolean wordExists(String key_word,String font_name,String font_info) {

        boolean isNewStyle=false;

        // Despite its name this is true only when the word is in none of the three tables, that
        // is, when it has not been seen before.
        boolean isKeyword=((new_keywords.get(key_word)==null) & (current_keywords.get(key_word)==null) & (ignore_keywords.get(key_word)==null));
                           
        // The font name must occur as a substring of new_keyword_fields; for example, with fields
        // "Times Arial" and font "Arial", indexOf returns 6 and the word is recorded.
        if((isKeyword) & (new_keyword_fields.indexOf(font_name)!=-1)){

            // Putting the word in the current table makes later calls with the same word fail the
            // test above, so each word is written at most once.
            current_keywords.put(key_word,key_word);

            if(add_new_keywords){

                //<start-wrap>
                //store for later use
                try{
                    output_new_keyword_file.println(key_word);
                    // Flushing after every word puts it in the file at once rather than leaving it
                    // in the buffer.
                    output_new_keyword_file.flush();
                }catch(Exception e1){
                    LogWriter.writeLog("Exception "+e1+" unable to write to keyword file ");
                }
                //<end-wrap>
            }
        }
        
        // The result does not depend on whether the word was recorded above: any word not in the
        // ignore table whose font name occurs in font_info counts as new style.
        if((ignore_keywords.get(key_word)==null) && (font_info.indexOf(font_name)!=-1))
            isNewStyle=true;

        return isNewStyle;
    }


    /**
     * field picks the table: 0 for new, 1 for ignore, 2 for current; any other value reads and
     * discards the lines.
     */
    private final void readKeywordFile(BufferedReader in,int field){
        
        String inLine="",keyword="";
        //read keywords if option switched on
        if(in!=null){
            
            while (true){
                
                try {
                    inLine = in.readLine();
                } catch (Exception e) {
                    LogWriter.writeLog("Exception "+e+" - Problem reading keyword file");
                    // A read error is handled like end of input, so the reader is closed and the
                    // lines already read are kept.
                    inLine=null;
                }
                
                if(inLine==null){
                    try{
                        in.close();
                    }catch(Exception e){
                        LogWriter.writeLog("Exception closing keyword file "+e);
                    }
                    return;
                }else{
                    
                    // Each line is lowercased, passed through Strip.stripComment and trimmed
                    // before it is stored, so lookups must use lowercase, trimmed words.
                    inLine = Strip.stripComment(inLine.toLowerCase());
                             keyword=inLine.trim();
                    
                    //add new keywords to table
                    if(field==0)
                    new_keywords.put(keyword,keyword);
                    
                    //put all ignore words in table
                    if(field==1)
                    ignore_keywords.put(keyword,keyword);
                    
                    //put all current words in table
                    if(field==2)
                    current_keywords.put(keyword,keyword);
                }
            }
        }
        
    }
    
}
