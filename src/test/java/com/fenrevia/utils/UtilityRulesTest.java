/*
 * Checks small text and file helpers against sample inputs: file names and extensions, binary
 * detection from file contents, unicode escapes, comments after "**", numbers written as words,
 * leading characters and tag stripping.
 */
package com.fenrevia.utils;

import static org.junit.Assert.*;

import com.fenrevia.utils.functions.GetComment;
import com.fenrevia.utils.functions.GetSignificantCharacters;
import com.fenrevia.utils.functions.NumberConversion;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilityRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fileNamesAndTypes() throws Exception {
        // The extension comes back in lower case.
        assertEquals("pdf", FileInfo.getExtension("/in/Report.PDF", "owd"));
        // Backslashes also separate folders, so a Windows path gives its file name.
        assertEquals("Report.PDF", FileInfo.extractFileNameWithExtension("c:\\in\\Report.PDF"));
        // Only the last dot starts the extension, so my.report keeps its inner dot.
        assertEquals("my.report", FileInfo.extractFileNameWithoutExtension("/in/my.report.txt"));
        File text = tmp.newFile("a.txt"), binary = tmp.newFile("a.bin"), pdf = tmp.newFile("b.pdf");
        Files.write(text.toPath(), "<TEXT>Hello\n".getBytes());
        // The bytes after GIF include a zero, and a.bin must count as binary; b.pdf also holds a
        // zero after %PDF yet must not.
        Files.write(binary.toPath(), new byte[]{'G', 'I', 'F', 0, 1, 2});
        Files.write(pdf.toPath(), new byte[]{'%', 'P', 'D', 'F', 0, 1});
        assertFalse(FileInfo.isBinaryFile(text.getPath()));
        assertTrue(FileInfo.isBinaryFile(binary.getPath()));
        assertFalse(FileInfo.isBinaryFile(pdf.getPath()));
    }

    @Test
    public void unicodeEscapesBothWays() {
        assertEquals("a\u00adb\tc", ToUnicode.toUnicode("a\\u00adb\\tc"));
        assertEquals("caf\\u00e9", ToUnicode.insertUnicodeEscapes("caf\u00e9"));
        assertEquals("caf\u00e9 \\n", ToUnicode.remapUnicodeEscapes("caf\\u00e9 \\n"));
    }

    @Test
    public void commentsNumbersAndSignificantCharacters() {
        // The comment is the text after " ** "; with no marker the result is empty.
        assertEquals("Percentage of space", GetComment.get("0.8 ** Percentage of space"));
        assertEquals("", GetComment.get("0.8"));
        NumberConversion words = new NumberConversion();
        assertEquals("twelve", words.get("12"));
        // Surrounding spaces are ignored and hundreds are joined with "and"; input that is not a
        // whole number gives null.
        assertEquals("one hundred and forty-two", words.get(" 142 "));
        assertNull(words.get("12a"));
        // A positive length keeps that many leading characters, 0 keeps the whole word and a
        // negative length gives an empty string.
        assertEquals("Stor", GetSignificantCharacters.get("Story", 4));
        assertEquals("Story", GetSignificantCharacters.get("Story", 0));
        assertEquals("", GetSignificantCharacters.get("Story", -1));
    }

    @Test
    public void tagsStripped() {
        // strip removes HTML-style tags and the <~START>/<~END> pair and decodes &amp;; with true
        // it keeps that pair, and stripUserTags removes only the pair.
        assertEquals("Big & small", StripTags.strip("<FONT face=\"x\"><~START>Big &amp; small<~END></FONT>"));
        assertEquals("<~START>72<~END>", StripTags.strip("<P><~START>72<~END></P>", true));
        assertEquals("72", StripTags.stripUserTags("<~START>72<~END>"));
    }
}
