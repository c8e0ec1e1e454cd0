/*
 * Keeps a table of text tokens and their mappings in two forms: a JDOM document of Setting
 * elements under configuration/token_values, and three lookup maps built from it. loadTokens
 * parses an XML stream, or reuses the current section, and sorts each entry into weights,
 * single-character tokens or full tokens, dropping duplicates from the section as it goes.
 * addToken, getTokenList and duplicate removal all edit token_section. After construction or
 * parsing, that is the child list of the document, so saveTokensAsXML writes those edits. The
 * getters read only the maps, so they show the last loadTokens call plus keys added by addToken.
 */
package com.fenrevia.storypad.objects;

import com.fenrevia.utils.ToUnicode;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.jpedal.utils.LogWriter;

public class Tokens {

    /**
     * token values
     */
    private HashMap single_char_tokens = new HashMap();
    /**
     * Weight mappings, keyed by the token with its 7-character weight_ prefix removed, so an entry
     * "weight_para" is read back with getWeight("para").
     */
    private HashMap weights = new HashMap();

    /**
     * Child list of the token_values element; JDOM returns this list live, so edits here are edits
     * to doc unless updateSection swaps in another list.
     */
    private List token_section;

    private Document doc = new Document();

    /**
     * Full tokens mapped to their Mapping values; keys added by addToken map to an empty string.
     */
    private HashMap existing_tokens = new HashMap();

    public Tokens(){

           doc.setRootElement(new Element("configuration"));

            Element section = new Element("token_values");

            doc.getRootElement().addContent(section);

        token_section = section.getChildren();

    }

    public final String getWeight(String key){

        return (String) weights.get(key);
    }

    /**
     * Checks only the full-token map, so a token stored as a weight or as a single-character token
     * reports false.
     */
    public final boolean isTokenDefined(String key){

        boolean isDefined=false;

        if(existing_tokens.get(key)!=null)
            isDefined =true;

        return isDefined;
    }

    public final void addToken(String key){

        existing_tokens.put(key,"");

        String date = DateFormat.getDateInstance().format(new Date());
        String message = "Added on " + date;

        //add new token to the token section
                            Element detail = new Element("Setting");

                            detail.setAttribute("Token", key);

                            detail.setAttribute("Filter", "");
                            detail.setAttribute("Mapping", "");
                            detail.setAttribute("Comment", message);

                            token_section.add(detail);

    }

    public final void loadTokens(BufferedReader in2, boolean setupConfigFile, String delimiters){

         // All three maps are replaced before loading, so with in2 null and setupConfigFile false
         // the object ends with empty tables.
         weights = new HashMap();
                                single_char_tokens = new HashMap();
                                existing_tokens=new HashMap();

                                // With setupConfigFile set, no parsing happens and the maps are
                                // rebuilt from the current token_section, such as one set by
                                // updateSection.
                                if ((setupConfigFile)|(in2 != null)) {
                                    LogWriter.writeLog("Reading token file");

                                    try {
                                        HashMap map = new HashMap();

                                        if(!setupConfigFile){
                                            SAXBuilder builder = new SAXBuilder();
                                            doc = builder.build(in2);

                                            Element root_element = doc.getRootElement();

                                            List section = root_element.getChild("token_values").getChildren();
                                            token_section =section;
                                        }



                                        //load the tokens into HashMap
                                        for (int i = 0; i < token_section.size(); i++) {

                                            Element tokenElement = ((Element) token_section.get(i));

                                            String originalToken = tokenElement.getAttributeValue("Token");

                                            String filter = tokenElement.getAttributeValue("Filter");
                                            String tokenValue = tokenElement.getAttributeValue("Mapping");

                                            //if filter exists provide full token name
                                            if (filter.length() > 0) {
                                                // A filter qualifies the token with a dot, for
                                                // example Filter "para" and Token "x" give "para.x",
                                                // and that full name is what the maps are keyed by.
                                                originalToken = filter + "." + originalToken;
                                            }

                                            //check against all three tables
                                            // weights are stored without their "weight_" prefix
                                            if ((existing_tokens.get(originalToken)!=null) | (originalToken.toLowerCase().startsWith("weight_") && weights.get(originalToken.substring(7))!= null)|
                                                    (single_char_tokens.get(originalToken)!=null)) {

                                                // Removing the duplicate also removes it from the
                                                // document, and i-- makes the loop read the element
                                                // that shifted into slot i; the first occurrence
                                                // wins.
                                                token_section.remove(i);
                                                //next element has moved into this position
                                                i--;
                                                LogWriter.writeLog("Duplicate for " + originalToken + " rejected");

                                            } else {
                                                if (originalToken.toLowerCase().startsWith("weight_")) { //store weights

                                                    // Cuts the 7 prefix characters in whatever letter
                                                    // case they had, since the test above lowercases
                                                    // before matching.
                                                    originalToken = originalToken.substring(7);

                                                    weights.put(originalToken, tokenValue);

                                                } else {
                                                    //convert from EScaped values if values \\u0032 in token
                                                    if(originalToken.indexOf("\\u")!=-1)
                                                        originalToken=ToUnicode.remapUnicodeEscapes(originalToken);

                                                    int length = originalToken.length();
                                                    int start = originalToken.lastIndexOf(".");

                                                    if (length > 0) {  //store single char values in seperate map
                                                        // Worked example: "para.x" has length 6 and its last
                                                        // dot at 4, so 6-4=2 and it goes to the
                                                        // single-character map, as does any one-character
                                                        // token. "para.xy" gives 3 and goes to
                                                        // existing_tokens. So does ".x", since the dot must
                                                        // be past index 0, and so does a token starting with
                                                        // a delimiter character. An empty token is stored
                                                        // nowhere.
                                                        if ((length==1)|((delimiters.indexOf(originalToken.charAt(0)) == -1) &
                                                                (start > 0) & ((length - start) == 2))) {
                                                            single_char_tokens.put(originalToken,tokenValue);
                                                        } else {
                                                            existing_tokens.put(originalToken,tokenValue);
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                    } catch (Exception e) {
                                        // A failure part way through keeps the entries loaded so
                                        // far and leaves token_section only partly deduplicated.
                                        LogWriter.writeLog("Exception " + e + " reading token file");
                                    }
                                }

                                LogWriter.writeLog("Total tokens loaded: \nSingle character=" + single_char_tokens.size() + "\nWeights="+weights.size()+" \nTokens="+existing_tokens.size());

    }

    public final void updateSection(List section){
        // Only the list is swapped and doc is untouched, so saveTokensAsXML still writes the old
        // document unless this list belongs to it; loadTokens with setupConfigFile set rebuilds
        // the maps from the new list.
        this.token_section=section;
    }

    public final boolean saveTokensAsXML(String filename){

        XMLOutputter outputter = new XMLOutputter();
        try {
            outputter.setIndent("  ");
            outputter.setNewlines(true);

            FileOutputStream out = new FileOutputStream(filename);
            try {
                outputter.output(doc, out);
            } finally {
                // Closing in finally releases the file even when output fails; the failure then
                // reaches the catch below and the method returns false.
                out.close();
            }

        } catch (Exception e) {
            LogWriter.writeLog("Exception " + e + " writing token file "+filename);
            return false;
        }

        LogWriter.writeLog("Saved: "+filename);
        return true;
    }

    /**
     * return the value for the single char token provided
     */
    public final String getSingleCharToken(String key){
        return (String) single_char_tokens.get(key);
    }

    /**
     * return the value for the refactored/full token provided
     */
    public final String getToken(String key){
        return (String) existing_tokens.get(key);
    }

    /**
     * order tokens into sorted order
     */
    public final List getTokenList(){

         // Sorts a copy, then refills token_section in that order so the document's element order
         // changes too; Collections.sort is stable, so tokens sharing a first character keep their
         // previous relative order.
         List list = new ArrayList(token_section);
                Collections.sort(list, new ContentTagComparator());

                token_section.clear();
                for (int ii = 0; ii < list.size(); ii++) {
                    token_section.add(list.get(ii));
                }

                // The returned list is token_section itself, so changes by the caller alter the
                // section directly and reach the maps only after the next loadTokens.
                return token_section;
    }

    /**
     * compares XML Token attributes
     */
    public class ContentTagComparator implements Comparator {

        /**
         * used to sort
         */
        public int compare(Object o1, Object o2) {

            Element tag1 = (Element) o1;
            Element tag2 = (Element) o2;

            String t1 = tag1.getAttributeValue("Token");
            String t2 = tag2.getAttributeValue("Token");

            String first = getFirstChar(t1);
            String next = getFirstChar(t2);

           // Only the first letter or digit is compared, lowercased, so "<B>" and "bold" compare
           // equal.
           return first.compareTo(next);

        }

        private String getFirstChar(String name) {
            // Default when the name holds no letter or digit, so such tokens sort among those
            // starting with x.
            String firstChar = "x";

            int len = name.length();

            for (int i = 0; i < name.length(); i++) {

                if (Character.isLetterOrDigit(name.charAt(i))) {
                    firstChar = name.substring(i, i + 1);
                    // Setting i to len ends the loop at the first letter or digit.
                    i = len;
                }

            }

            return firstChar.toLowerCase();
        }
    }
}
