package com.fenrevia.storypad.objects;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.jpedal.utils.LogWriter;

/**
 * <p/>
 * manage access to and use of spell checking dictionaries
 * <p/>
 */
public class SpellChecker {

    //store mapping tables as hashmap for fast access
    private static HashMap dictionary = new HashMap();

    //flag to show if loaded to avoid reloading
    private static boolean loaded = false;

    //generic access to files
    private ClassLoader loader = getClass().getClassLoader();

    /**
     * utility method to load a serialized wordlist file into hashmap
     * if dictionary is already loaded does nothing.
     */
    public final void loadDictionary() {

        // Only this one resource name is ever read; the other loaders in this class build or
        // inspect dictionaries but never fill the map that inDictionary uses.
        String wordList;

        wordList = "fulldic.bin";

        //read into hashmap
        if (loaded == false) {
            LogWriter.writeLog("Reading wordList object");

            try {

                //use resource so it can be read from disk or Jar
                ObjectInputStream i = new ObjectInputStream(loader.getResourceAsStream("com/res/wordlists/" + wordList));

                Object data = i.readObject();
                i.close();
                // The map and its loaded flag are static, shared by every SpellChecker.
                dictionary = (HashMap) data;

                LogWriter.writeLog("WordList read - " + dictionary.keySet().size() + " words");

            } catch (Exception e) {
                LogWriter.writeLog("Exception " + e + " trying to read Wordlist object.");
            } catch (OutOfMemoryError er) {
                // The map is swapped for an empty one, so after this inDictionary returns false
                // for every word instead of throwing.
                System.gc();

                dictionary = new HashMap();
                LogWriter.writeLog("Insufficient menory to load WordList");
            }

            // This is set even when the load failed, so a failed load is not retried until
            // flushDictionary resets the flag.
            loaded = true;
        }
    }

    /**
     * checks if word is in dictionary
     */
    public final boolean inDictionary(String word) {
        // Exact, case-sensitive key lookup; before a load, or after a failed one, every word
        // returns false.
        return dictionary.containsKey(word);
    }

    /**
     * remove the dictionary arrays from memory
     */
    public final void flushDictionary() {
        // The shared static map is replaced, so this clears the dictionary for every instance.
        dictionary = null;
        dictionary = new HashMap();
        System.gc();
        loaded = false;
    }

    /**
     * save an xml version of the dictionary as prefix.xml,
     * keeping only words of more than one character made of letters
     */
    private final void convertDictionaries(String prefix) {

        Document doc = new Document();
        doc.setRootElement(new Element("wordlist"));
        boolean containsLetter;
        String word;
        boolean keep;

        //put all word into an array
        Object[] allWords = dictionary.keySet().toArray();

        //and sort
        Arrays.sort(allWords);

        for (int i = 0; i < allWords.length; i++) {

            word = allWords[i].toString().trim();

            containsLetter = true;
            for (int ii = 0; ii < word.length(); ii++) {
                // Despite the flag's name, a single non-letter anywhere rejects the whole word, so
                // "abc1" is dropped.
                if (Character.isLetter(word.charAt(ii)) == false) {
                    containsLetter = false;
                }
            }

            keep = containsLetter;

            // Single-character words are dropped even when they are letters: "a" is rejected, "ab"
            // is kept.
            if (word.length() > 1) {

            } else {
                keep = false;
            }

            if (keep) {
                // Each kept word becomes an element name, not element text.
                doc.getRootElement().addContent(new Element(word));
            } else {
                // Rejected words are logged with a trailing "<" so that leading or trailing
                // characters stay visible.
                LogWriter.writeLog(word + "<");
            }
        }

        //write out so we can create new copy of complete dic
        XMLOutputter outputter = new XMLOutputter();
        try {
            outputter.setIndent("  ");
            outputter.setNewlines(true);

            outputter.output(doc, new FileOutputStream(prefix + ".xml"));


        } catch (Exception e) {
            LogWriter.writeLog("Exception " + e + " writing file ");
        }

    }




    /**
     * load the main and large dictionaries and log their sizes
     */
    private final void checkDictionary() {


        // This local map hides the static field, so the shared dictionary is left untouched.
        HashMap dictionary = new HashMap();
        HashMap largeDic = new HashMap();
        HashMap words = new HashMap();

        //read into hashmap
        try {
            // The resource is a GZIP-compressed serialized map, unlike the plain serialized file
            // that loadDictionary reads.
            ObjectInputStream i = new ObjectInputStream(new GZIPInputStream(loader.getResourceAsStream("com/res/wordlists/dic.zip")));

            Object data = i.readObject();
            i.close();

            dictionary = (HashMap) data;

        } catch (Exception e) {
            LogWriter.writeLog("Exception " + e + " trying to read Wordlist object.");

        }
        LogWriter.writeLog("WordList read - " + dictionary.keySet().size() + " words");

        //read into hashmap
        try {
            ObjectInputStream i = new ObjectInputStream(new GZIPInputStream(loader.getResourceAsStream("com/res/wordlists/largedic.zip")));

            Object data = i.readObject();
            i.close();

            largeDic = (HashMap) data;
        } catch (Exception e) {
            LogWriter.writeLog("Exception " + e + " trying to read Wordlist object.");

        }

        LogWriter.writeLog("WordList read - " + largeDic.keySet().size() + " words");

        // The iterator is created but never advanced, so this method only logs the two sizes.
        Iterator allValues = dictionary.keySet().iterator();

    }



    /**
     * create a new dictionary from the html dictionary files,
     * keeping only root words which are not derived from another entry
     */
    private final void createNewDic() {
        Object wordList = null;

        //used to parse the file
        BufferedReader input;
        StringTokenizer textLines;
        String line, word;
        int wordCount = 0;

        String wordsToTest[] = {"wb1913_a.html", "wb1913_b.html", "wb1913_c.html", "wb1913_d.html", "wb1913_e.html", "wb1913_f.html", "wb1913_g.html","wb1913_h.html",
        "wb1913_i.html", "wb1913_j.html", "wb1913_k.html", "wb1913_l.html","wb1913_m.html", "wb1913_new.html", "wb1913_n.html", "wb1913_o.html", "wb1913_p.html", "wb1913_q.html",
        "wb1913_r.html", "wb1913_s.html", "wb1913_t.html", "wb1913_u.html", "wb1913_v.html", "wb1913_w.html", "wb1913_x.html", "wb1913_y.html", "wb1913_z.html", "missed.txt"};

        HashMap dictionary = SpellChecker.dictionary;

        String previousWord, word3;
        // previousWord keeps the previous token and is not reset between lines or files, so a "<b>" at
        // the end of one line still affects the first token of the next.
        previousWord = word3 = "";

        boolean finished = false;

        PrintWriter pw = null;

        //for debugging checking
        try {
            pw = new PrintWriter(new FileWriter("/mnt/win_d/words.txt"));
        } catch (Exception ee) {
            LogWriter.writeLog("Exception " + ee + " in reading  file - " + wordsToTest);
        }

        for (int ii = 0; ii < wordsToTest.length; ii++) {

            try {
                FileInputStream file = new FileInputStream("/mnt/win_d/v003/" + wordsToTest[ii]);
                input = new BufferedReader(new InputStreamReader(file));
                // finished never changes, so the loop ends only through the break when readLine
                // returns null.
                do {

                    line = input.readLine();


                    if (line == null) {
                        input.close();

                        LogWriter.writeLog("current file " + wordsToTest[ii] + " size=" + dictionary.size());

                        break;
                    } else {

                        //split into words for token
                        textLines = new StringTokenizer(line, "< >", true);

                        while (textLines.hasMoreTokens()) {

                            //get keyword
                            word = textLines.nextToken();

                            //merge tags which were split by spaces
                            while (((word.indexOf("<") != -1) & (word.indexOf(">") == -1))) {
                                word = word + textLines.nextToken();
                            }

                            word = word.toLowerCase();

                            // A word is kept only when the token just before it was "<b>". Spaces
                            // are tokens too, so the word must follow the tag directly. It must
                            // also be longer than 2 characters and contain no tag or hyphen.
                            if ((dictionary.get(word) == null) & (word.length() > 2) & (word.indexOf("<") == -1) & (word.indexOf("-") == -1) & (previousWord.equals("<b>"))) {
                                dictionary.put(word, "x");

                            }

                            //load bold word for dic create routine
                            previousWord = word;

                        }

                    }
                } while (finished == false);





            } catch (Exception e) {
                LogWriter.writeLog("Exception " + e + " in reading  file - " + wordsToTest);
            }
        }

        pw.flush();
        pw.close();


        int derived = 0;

        HashMap keywords = new HashMap();

        Iterator allValues = dictionary.keySet().iterator();

        String suffixes[] = {"ant", "d", "dly", "ed", "edly", "er", "ent", "ese", "est", "iest", "ing", "ised", "ising", "ish", "ist", "ly", "s", "st", "y"};
        String prefixes[] = {"anti", "de", "dis", "ex", "non", "over", "post", "pre", "re", "un", "under"};
        String swap[] = {"y", "ies", "y", "iest"};
        String suffixStart;

        // Every entry is tested against all the affix lists, and one word can add several to
        // derived.
        while (allValues.hasNext()) {
            word = (String) allValues.next();

            int wordLength = word.length();

            wordCount++;

            boolean isRoot = true;

            suffixStart = "";
            for (int ii2 = 0; ii2 < suffixes.length; ii2++) {

                if ((word.endsWith(suffixes[ii2]))) {
                    // For example, "walked" ends with "ed", so it is derived if "walk" is present.
                    if (dictionary.containsKey(word.substring(0, wordLength - suffixes[ii2].length()))) {
                        derived++;
                        isRoot = false;
                    }

                }

            }

            //prefixes
            for (int ii2 = 0; ii2 < prefixes.length; ii2++) {

                if ((word.startsWith(prefixes[ii2]))) {
                    // For example, "redo" is derived if "do" is present.
                    if (dictionary.containsKey(word.substring(prefixes[ii2].length()))) {
                        derived++;
                        isRoot = false;
                    }

                }
            }

            //swap - check first entry in pair
            for (int ii2 = 0; ii2 < swap.length; ii2 += 2) {

                if ((word.endsWith(swap[ii2]))) {
                    int swapLength = swap[ii2].length();
                    // swap holds pairs: ("y","ies") and ("y","iest"). A word ending in "y" is
                    // derived if its "ies" or "iest" form exists, so both members of a pair can be
                    // dropped.
                    if (dictionary.containsKey(word.substring(0, wordLength - swapLength) + swap[ii2 + 1])) {
                        derived++;
                        isRoot = false;
                    }

                }
            }

            //swap - check second
            for (int ii2 = 0; ii2 < swap.length; ii2 += 2) {

                if ((word.endsWith(swap[ii2 + 1]))) {
                    int swapLength = swap[ii2 + 1].length();
                    // This is the reverse test: "tidies" is derived if "tidy" exists.
                    if (dictionary.containsKey(word.substring(0, wordLength - swapLength) + swap[ii2])) {
                        derived++;
                        isRoot = false;
                    }

                }
            }

            if (isRoot == true) {
                // Only words matching no affix rule go into the output map.
                keywords.put(word, "x");
            }

        }

        try {

            ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream("/mnt/win_d/new.bin"));
            o.writeObject(keywords);
            o.close();

        } catch (Exception ee) {
            LogWriter.writeLog("Exception " + ee + " writing serialised object");
        }

    }



    //collect hyphenated words from the changes report
    private final void getHyphenatedWords() {

        Object wordList = null;

        //used to parse the file
        BufferedReader input;
        StringTokenizer textLines;
        String line, word, previousWord;

        HashMap dictionary = new HashMap();

        PrintWriter pw = null;

        //for debugging checking
        try {
            pw = new PrintWriter(new FileWriter("/mnt/win_d/missed.txt"));
        } catch (Exception ee) {
            LogWriter.writeLog("Exception " + ee + " in reading  file - ");
        }

        word = previousWord = "x";

        boolean finished = false;
        try {
            FileInputStream file = new FileInputStream("/mnt/win_d/baseline/report/changes.txt");
            input = new BufferedReader(new InputStreamReader(file));
            do {

                line = input.readLine();

                if (line == null) {
                    input.close();
                    break;
                } else {

                    //split into words for token
                    textLines = new StringTokenizer(line, "< >", true);

                    while (textLines.hasMoreTokens()) {

                        //get keyword
                        word = textLines.nextToken();

                        word = word.toLowerCase();

                        // Keeps only tokens longer than 2 characters that contain a hyphen. The
                        // map is local, so the result ends when the method returns.
                        if ((dictionary.get(word) == null) & (word.length() > 2) & (word.indexOf("-") != -1)) {
                            dictionary.put(word, "x");
                        }

                        previousWord = word;
                    }

                }
            } while (finished == false);

        } catch (Exception e) {
            LogWriter.writeLog("Exception " + e + " in reading  file - ");
        }


        pw.flush();
        pw.close();

    }




    /**
     * Utility to parse a dictionary in XML
     * and construct a wordlist map from its entries, then exit
     */
    private final void loadXMLDictionary() {

        LogWriter.writeLog("Reading wordList object");
        String wordList = "";

        HashMap results = null;

        try {

            SAXBuilder builder = new SAXBuilder();
            Document doc = builder.build(loader.getResourceAsStream("com/res/wordlists/" + wordList));
            Element root_element = doc.getRootElement();

            List section = root_element.getChildren();

            results = new HashMap();

            for (int i = 0; i < section.size(); i++) {

                // The Element objects themselves are used as keys, not their names.
                results.put(section.get(i), "x");
            }


        } catch (Exception e) {
            LogWriter.writeLog("Unable to load wordlist " + wordList);
        }

        // The JVM exits with status 1 whether or not the parse succeeded.
        System.exit(1);

    }


}
