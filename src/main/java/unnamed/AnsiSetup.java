/*
 * Mirrors System.out and System.err into a shared styled document. Each stream is wrapped in a tee
 * that still writes to the original and also buffers the bytes. On each flush the tee queues the
 * buffered text on the Swing event thread. There append splits the text at terminal escape
 * sequences, turns colour and bold codes into text attributes, and inserts the plain text at the
 * end of the document.
 */
package unnamed;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/** Copies the program's output into a styled document, for the window's Results step. */
public final class AnsiSetup {
    private static final DefaultStyledDocument console = new DefaultStyledDocument();
    private static final Pattern ESCAPE = Pattern.compile("\u001B\\[([0-9;?]*)([A-Za-z])");
    // the 16 colours of SGR 30-37 then 90-97, dark enough to read on a light background
    private static final int[] COLORS = {0x000000, 0xCD3131, 0x107C10, 0x949800, 0x0451A5, 0xBC05BC, 0x0598BC, 0x777777,
            0x666666, 0xE03030, 0x14A014, 0xB5A000, 0x2472C8, 0xD030D0, 0x10A0C0, 0x999999};
    /**
     * Replaced on code 0 and changed in place by the other codes, so insert copies it for each run
     * of text; without the copy, earlier text would pick up later style changes.
     */
    private static SimpleAttributeSet style = new SimpleAttributeSet();    // event thread only

    /** Makes System.out and System.err also write into {@link #console()}. */
    public static void install() {
        System.setOut(tee(System.out));
        System.setErr(tee(System.err));
    }

    public static StyledDocument console() {
        return console;
    }

    private static PrintStream tee(PrintStream original) {
        // Autoflush is on, so println, byte-array writes and newlines call flush, which is what
        // moves text into the document.
        return new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

            @Override
            public void write(int b) {
                original.write(b);
                pending.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                original.write(b, off, len);
                pending.write(b, off, len);
            }

            @Override
            public void flush() throws IOException {
                original.flush();
                if (pending.size() > 0) {
                    final var text = pending.toString(StandardCharsets.UTF_8);
                    pending.reset();
                    // The buffer is decoded and reset before queuing, so the next writes start a
                    // new batch; the insert itself runs later on the event thread.
                    SwingUtilities.invokeLater(() -> append(text));
                }
            }
        }, true, StandardCharsets.UTF_8);
    }

    private static void append(String text) {
        final var m = ESCAPE.matcher(text);
        int at = 0;
        while (m.find()) {
            insert(text.substring(at, m.start()));
            // Only SGR sequences, the ones ending in m, change the style; any other escape, such
            // as a cursor move, is dropped without output.
            if (m.group(2).equals("m")) {
                sgr(m.group(1));
            }
            at = m.end();
        }
        insert(text.substring(at));
    }

    private static void sgr(String codes) {
        // The -1 limit keeps empty fields, so ESC[m gives one empty code that counts as 0 and
        // resets the style; a non-numeric field also resets it.
        for (var code : codes.split(";", -1)) {
            final int n = code.matches("\\d+") ? Integer.parseInt(code) : 0;
            if (n == 0) {
                style = new SimpleAttributeSet();
            } else if (n == 1) {
                StyleConstants.setBold(style, true);
            } else if (n >= 30 && n <= 37 || n >= 90 && n <= 97) {
                // Maps 30-37 to indexes 0-7 and 90-97 to 8-15: code 31 gives COLORS[1], and code
                // 91 gives 91-82 = 9.
                StyleConstants.setForeground(style, new Color(COLORS[n < 90 ? n - 30 : n - 82]));
            } else if (n == 39) {
                style.removeAttribute(StyleConstants.Foreground);
            }
        }
    }

    private static void insert(String s) {
        try {
            console.insertString(console.getLength(), s, style.copyAttributes());
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }
}
