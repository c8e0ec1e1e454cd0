package com.fenrevia.storypad;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Runs client commands as the menu does, answering the dialogs they open in turn. */
public class ClientDriver {

    final ClientStandard client;

    /** what each dialog showed, in order */
    final List<String> seen = new ArrayList<>();

    ClientDriver(File root) throws Exception {
        ClientStandard.options_unsaved = false;
        client = StorypadTest.client(root);
        ClientStandard.main_frame.setVisible(true);
    }

    /** runs the command, answering its dialogs as {@link #answer} does */
    @SafeVarargs
    final void run(String command, Consumer<JDialog>... answers) throws Exception {
        seen.addAll(answer(() -> {
            client.command = command;
            client.executeCommand();
        }, answers));
    }

    /**
     * runs the action; each answer handles the next dialog that opens, and a dialog beyond them
     * is closed and fails the run. Returns what each dialog showed, in order.
     */
    @SafeVarargs
    static List<String> answer(Runnable action, Consumer<JDialog>... answers) throws Exception {
        List<String> seen = new ArrayList<>();
        List<Consumer<JDialog>> left = new ArrayList<>(Arrays.asList(answers));
        // Windows already open before the action are never answered.
        List<Window> handled = new ArrayList<>(Arrays.asList(Window.getWindows()));
        List<String> unexpected = new ArrayList<>();
        // A one-element array, so the watcher lambda can read the flag set later on this thread.
        boolean[] done = {false};
        Thread answering = new Thread(() -> {
            while (!done[0]) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing() && !handled.contains(w)) {
                        handled.add(w);
                        // Gives the dialog 300 ms to fill in before its title and text are read.
                        sleep(300);
                        seen.add(((JDialog) w).getTitle() + ": " + text(w));
                        boolean extra = left.isEmpty();
                        // A dialog beyond the given answers is disposed and recorded as
                        // unexpected.
                        Consumer<JDialog> answer = extra ? JDialog::dispose : left.remove(0);
                        if (extra) {
                            unexpected.add(seen.get(seen.size() - 1));
                        }
                        try {
                            // Answers on the event thread and waits for it, so the next dialog is
                            // looked for only after this answer has run.
                            SwingUtilities.invokeAndWait(() -> answer.accept((JDialog) w));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
                sleep(100);
            }
        });
        // A daemon thread, so a watcher still looping cannot keep the JVM alive.
        answering.setDaemon(true);
        answering.start();
        action.run();
        // Leaves 500 ms for late dialogs, then stops the watcher and waits up to 5 s for it to
        // end.
        sleep(500);
        done[0] = true;
        answering.join(5000);
        // Fewer dialogs than answers fails, and so does any extra dialog.
        if (!left.isEmpty() || !unexpected.isEmpty()) {
            throw new AssertionError(left.size() + " dialogs did not open; unexpected " + unexpected + "; seen " + seen);
        }
        return seen;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller.
            Thread.currentThread().interrupt();
        }
    }

    /** the labels and texts in a window */
    static String text(Container c) {
        StringBuilder all = new StringBuilder();
        for (Component child : c.getComponents()) {
            // Depth-first, in component order.
            if (child instanceof javax.swing.JLabel) all.append(((javax.swing.JLabel) child).getText()).append(' ');
            if (child instanceof javax.swing.text.JTextComponent) all.append(((javax.swing.text.JTextComponent) child).getText()).append(' ');
            if (child instanceof Container) all.append(text((Container) child));
        }
        return all.toString();
    }

    static <T> T find(Container c, Class<T> type, String label) {
        for (Component child : c.getComponents()) {
            // When a label is given, the component is cast to AbstractButton, so type must then be
            // a button type. Null text becomes "null" and matches no label.
            if (type.isInstance(child) && (label == null || label.equals(String.valueOf(((AbstractButton) child).getText()).trim()))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, label);
                if (found != null) return found;
            }
        }
        // Null when nothing matches.
        return null;
    }

    /** picks the file in a file chooser */
    static Consumer<JDialog> choose(File file) {
        return d -> {
            JFileChooser chooser = find(d, JFileChooser.class, null);
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        };
    }

    /** types into the dialog's text field and presses OK */
    static Consumer<JDialog> type(String text) {
        return d -> {
            find(d, JTextField.class, null).setText(text);
            press("OK").accept(d);
        };
    }

    /** presses the button with that label (the configuration dialogs listen for mouse clicks) */
    static Consumer<JDialog> press(String label) {
        return d -> {
            AbstractButton button = find(d, AbstractButton.class, label);
            button.doClick();
            // doClick reaches action listeners, and the MOUSE_CLICKED event reaches mouse
            // listeners, each once.
            button.dispatchEvent(new java.awt.event.MouseEvent(button, java.awt.event.MouseEvent.MOUSE_CLICKED,
                    System.currentTimeMillis(), 0, 1, 1, 1, false));
        };
    }

    /** opens the file as File > open does */
    void open(File file) throws Exception {
        run("open", choose(file));
    }
}
