/*
 * Samples the heap in use, as a share of the maximum heap, once a second and draws the last 120
 * shares as a green line with a megabyte label below it. Sampling starts only when start is called
 * on surf; the Swing timer then calls sample on the event thread, which shifts the history and
 * repaints.
 */
package com.fenrevia.utils.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * A live graph of the memory the program uses: start its surf to begin sampling.
 */
public class MemoryMonitor extends JPanel {

    /** the graph, sampling once a second once started */
    public final Surface surf = new Surface();

    public MemoryMonitor() {
        super(new BorderLayout());
        add(surf, BorderLayout.CENTER);
    }

    public static class Surface extends JComponent {

        /**
         * Oldest share first; each sample shifts the array left by one and writes the newest share
         * at the end.
         */
        private final float[] used = new float[120];

        /**
         * Counts the trailing entries that hold real samples, capped at 120, so painting skips the
         * unfilled start.
         */
        private int samples = 0;

        private String label = "";

        private final Timer timer = new Timer(1000, e -> sample());

        Surface() {
            setPreferredSize(new Dimension(130, 100));
        }

        public void start() {
            sample();
            timer.start();
        }

        private void sample() {
            Runtime rt = Runtime.getRuntime();
            long inUse = rt.totalMemory() - rt.freeMemory();
            System.arraycopy(used, 1, used, 0, used.length - 1);
            used[used.length - 1] = (float) inUse / rt.maxMemory();
            samples = Math.min(samples + 1, used.length);
            label = (inUse >> 20) + "M of " + (rt.maxMemory() >> 20) + "M";
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            // The bottom 15 pixels hold the label. With a component 115 high, h is 100 and a share
            // of 0.5 is drawn at y 50.
            int w = getWidth(), h = getHeight() - 15;
            g.setColor(Color.black);
            g.fillRect(0, 0, w, getHeight());
            g.setColor(Color.green);
            for (int i = used.length - samples; i < used.length - 1; i++) {
                int x1 = (i - (used.length - samples)) * w / used.length, x2 = x1 + w / used.length;
                g.drawLine(x1, h - (int) (used[i] * h), x2, h - (int) (used[i + 1] * h));
            }
            g.drawString(label, 2, getHeight() - 3);
        }
    }
}
