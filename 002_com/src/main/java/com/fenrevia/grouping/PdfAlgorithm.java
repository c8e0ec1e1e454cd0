/*
 * Holds the numeric codes of the text grouping algorithms, several name/number lists offered to
 * different users, and a colour table. Each list is a flat array of pairs: a display name at each
 * even index and its code, as a string, at the following odd index. getLicensedAlgorithmsAvailable
 * picks the active list by matching the licensee name and stores it, with its length, in shared
 * static state. validateAlgorithmName and getAlgorithmNumber then search only that active list, so
 * their answers depend on which list the last call selected.
 */
package com.fenrevia.grouping;

import java.awt.Color;

/**
 * variables and methods to handle setting up of algorithm consts and colors
 */
public class PdfAlgorithm {

    /**
     * Codes are kept as strings in the lists below and turned back into ints by getAlgorithmNumber
     * with Integer.parseInt.
     */
    protected static final int COLUMNS=9;
    protected static final int SPLIT_TITLES=7;
    protected static final int VERTICALS=8;
    protected static final int OVERLAPS=1;
    protected static final int PARAGRAPHS=6;
    protected static final int STANDARD_STRUCT=21; //standard with newlines
    public static final int TABLE_CSV=23;
    public static final int TABLE_HTML=24;
    protected static final int TABLOID=12;
    protected static final int LINES=3;
    protected static final int OBJECTS=10;
    protected static final int DROPCAPS=4;
    protected static final int STANDARD_PARA=20;
    protected static final int BLOCKS=5;
    protected static final int NEWSPAGE=11;
    protected static final int NOTHING=0;
    protected static final int MULTICOLUMN=24;
    protected static final int BOXED=25;
    protected static final int ROMEIKE=26;

    public static boolean IS_STORYPAD=true;

    private static final String[] waymakerAlgorithmsAvailable={
            "Nothing",String.valueOf(NOTHING),
            "Lines",String.valueOf(LINES),
          
            "Objects",String.valueOf(OBJECTS),

            "single_newspage",String.valueOf(NEWSPAGE),

            "single_tabloid_page",String.valueOf(TABLOID),

            "Standard pages (as paragraphs)",String.valueOf(STANDARD_PARA),
            "Standard pages (with line structure)",String.valueOf(STANDARD_STRUCT),
            "Romeike",String.valueOf(ROMEIKE)};

    /**
     * Active list: it starts as this default and is replaced by reference when
     * getLicensedAlgorithmsAvailable matches a licensee, which is why it is not final. A few
     * entries give their code as a literal string rather than from a constant.
     */
    private static String[] licensed_algorithms_available={
        "Nothing",String.valueOf(NOTHING),
        "Objects",String.valueOf(OBJECTS),
        "single_newspage",String.valueOf(NEWSPAGE),
        "single_tabloid_page",String.valueOf(TABLOID),
        "Standard pages (as paragraphs)",String.valueOf(PdfAlgorithm.STANDARD_PARA),
        "Standard pages (with line structure)",String.valueOf(PdfAlgorithm.STANDARD_STRUCT),
        "Page as CSVtable","22",
        "Page as HTMLtable","23"};

    /**
     * list of algorithm names available and associated number
     */
    private static final String[] marksAlgorithmsAvailable={
            "Nothing",String.valueOf(NOTHING),
            "Overlaps/Shadows",String.valueOf(OVERLAPS),
            "Lines",String.valueOf(LINES),
            "Drop caps",String.valueOf(DROPCAPS),
            "Blocks",String.valueOf(BLOCKS),
            "Paragraphs",String.valueOf(PARAGRAPHS),
            "Titles",String.valueOf(SPLIT_TITLES),
            "Verticals",String.valueOf(VERTICALS),
            "Columns",String.valueOf(COLUMNS),
            "Objects",String.valueOf(OBJECTS),
            "single_newspage",String.valueOf(NEWSPAGE),
            "single_tabloid_page",String.valueOf(TABLOID),
            "Standard pages (as paragraphs)",String.valueOf(STANDARD_PARA),
            "Standard pages (with line structure)",String.valueOf(STANDARD_STRUCT),
            "Page as CSVtable","22",
            "Page as HTMLtable","23",
            "Multi-column text",String.valueOf(MULTICOLUMN),
            "Boxed",String.valueOf(BOXED),
            "Romeike",String.valueOf(ROMEIKE)};

    private static final String[] NIAlgorithmsAvailable = {
            "Nothing",String.valueOf(NOTHING),
            "Overlaps/Shadows",String.valueOf(OVERLAPS),
            "Lines",String.valueOf(LINES),
            "Drop caps",String.valueOf(DROPCAPS),
            "Blocks",String.valueOf(BLOCKS),
            "Paragraphs",String.valueOf(PARAGRAPHS),
            "Titles",String.valueOf(SPLIT_TITLES),
            "Verticals",String.valueOf(VERTICALS),
            "Columns",String.valueOf(COLUMNS),
            "Objects",String.valueOf(OBJECTS),
            "single_newspage",String.valueOf(NEWSPAGE),
            "single_tabloid_page",String.valueOf(TABLOID)};

    private static final String[] unlicensed_algorithms_available={
            "Nothing",String.valueOf(NOTHING),
            "Objects",String.valueOf(OBJECTS),
            "single_newspage",String.valueOf(NEWSPAGE),
            "single_tabloid_page",String.valueOf(TABLOID),
            "Standard pages (as paragraphs)",String.valueOf(PdfAlgorithm.STANDARD_PARA),
            "Standard pages (with line structure)",String.valueOf(PdfAlgorithm.STANDARD_STRUCT),
            "Page as CSVtable","22",
            "Page as HTMLtable","23",
            "Multi-column text","24"};

    /**
     * assign a color for each algorithm
     */
    private static final Color[] algorithm_col={
            null,Color.white,Color.green,
            Color.darkGray,
            Color.cyan,Color.pink,
            Color.blue,Color.red,
            Color.magenta,
            Color.gray,Color.gray,
            Color.gray,Color.gray,
            Color.gray,Color.gray,
            Color.gray};

    /**
     * Length of the active array, not the number of algorithms: each algorithm takes two slots, so
     * the default list of eight names gives 16, and the search loops step by 2 up to it. It must
     * change together with licensed_algorithms_available.
     */
    private static int algorithm_count=licensed_algorithms_available.length;

    /**
     * Returns the shared array itself, so writing into it changes the colours for every later
     * caller; slot 0 is null.
     */
    public static Color[] getAlgorithmColors(){
        return algorithm_col;
    }

    /**
     * select the list of algorithms for the licensee name
     */
    public static final String[] getLicensedAlgorithmsAvailable(String licensee) {

        // Matching ignores case and works by substring, so any licensee text containing one of the
        // keys selects that list; a null licensee throws NullPointerException here.
        String lowerName=licensee.toLowerCase();

        // The first matching key wins; when none matches, the active list stays as it is, which
        // may be a list chosen by an earlier call rather than the default.
        if(lowerName.indexOf("news international")!=-1)
            licensed_algorithms_available=NIAlgorithmsAvailable;
        else if(lowerName.indexOf("waymaker")!=-1)
            licensed_algorithms_available = waymakerAlgorithmsAvailable;
        else if(lowerName.indexOf("jdoe personal copy")!=-1)
            licensed_algorithms_available=marksAlgorithmsAvailable;

        PdfAlgorithm.algorithm_count=licensed_algorithms_available.length;

        // Returns the active array itself, not a copy.
        return licensed_algorithms_available;
    }

    public static final String[] getUnLicensedAlgorithmsAvailable() {
        return unlicensed_algorithms_available;
    }

    /**
     * check algorithm name is valid
     */
    public static final boolean validateAlgorithmName(String algorithm_name){

        boolean valid_algorithm=false;
        // Compares only the even-index names; setting alg to algorithm_count ends the loop at the
        // first match. algorithm_name must be non-null, since equals is called on it.
        for(int alg=0;alg<algorithm_count;alg=alg+2){
            if(algorithm_name.equals(licensed_algorithms_available[alg])){
                valid_algorithm=true;
                alg=algorithm_count;
            }
        }

        return valid_algorithm;
    }

    /**
     * return number associated with algorithm name
     */
    protected static final int getAlgorithmNumber(String algorithm_name){

        int algorithm_no=0;

        // Unlike validateAlgorithmName this loop does not stop at a match, so a name listed twice
        // would yield its last code. Example: in the default list "Objects" sits at index 2, index
        // 3 holds "10", and the method returns 10.
        for(int alg=0;alg<algorithm_count;alg=alg+2){
            if(licensed_algorithms_available[alg].equals(algorithm_name))
                algorithm_no=Integer.parseInt(licensed_algorithms_available[alg+1]);
        }

        // An unknown name returns 0, the same value as NOTHING, so the result alone cannot tell
        // the two apart.
        return algorithm_no;
    }
}
