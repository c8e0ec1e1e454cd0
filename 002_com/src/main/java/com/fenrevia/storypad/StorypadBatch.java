package com.fenrevia.storypad;

import java.io.File;

/**
 * Runs Storypad as a batch task: decodes each file in the input directory, writes its stories
 * and archives it, then scans the directory again after polling_delay seconds.
 * StorypadBatch [group_id] [config_dir]
 */
public class StorypadBatch {

    public static void main(String[] args) throws Exception {
        Decoder decoder = new Decoder();
        decoder.readArgs(args);
        boolean first = true;
        while (true) {
            // listFiles gives null when the directory is missing or unreadable, handled next.
            File[] files = new File(DecoderPaths.input_dir).listFiles(File::isFile);
            for (File file : files == null ? new File[0] : files) {
                decoder.initStandardDecoder(first, file.getPath(), new File(DecoderPaths.input_dir).list(), DecoderPaths.input_dir);
                // first is true only for the very first file, across all scans.
                first = false;
                decoder.setup();
                decoder.processFile(file.getPath(), true, false);
                decoder.writeAllStories();
                decoder.archiveDataFile(false);
            }
            // The delay is in seconds; multiplying by 1000L keeps the product a long.
            Thread.sleep(DecoderPaths.polling_delay * 1000L);
        }
    }
}
