/*
 * Loads the app's emoji icons from classpath images under emojis/ and exposes them as shared
 * constants sized from the default label font. PNG icons are smoothly rescaled. SVG icons have
 * every colour replaced by one fixed tint. A load failure yields BLANK, and progress images are
 * loaded afresh on each call rather than cached.
 */
package unnamed;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class EmojiIcons {
    public static final int rowHeight;

    static {
        // rowHeight is 90% of the default label font's line height, truncated; for example, a
        // 16-pixel line height gives 14.
        final var dummy = new JLabel();
        final var f = dummy.getFont();
        final var fm = dummy.getFontMetrics(f);
        rowHeight = (int) (fm.getHeight() * 0.9);
    }

    private static Icon loadEmoji(String which) {
        try {
            final var icon = new ImageIcon(
                    EmojiIcons.class.getClassLoader().getResource("emojis/%s.png".formatted(which)
                    )
            );
            return new ImageIcon(icon.getImage().getScaledInstance(rowHeight, rowHeight, java.awt.Image.SCALE_SMOOTH));
        } catch (Exception e) {
            return BLANK;
        }
    }

    private static Icon loadSvgEmoji(String which, int wh, int rgbColor) {
        try {
            // Load the SVG at wh x wh and tint it with the given color.
            final var c = new FlatSVGIcon("emojis/%s.svg".formatted(which), wh, wh);
            // The filter maps every colour to rgbColor, so the icon renders in one flat colour;
            // 0x808080 gives mid-grey.
            c.setColorFilter(new FlatSVGIcon.ColorFilter(color -> new Color(rgbColor)));
            return c;
        } catch (Exception e) {
            return BLANK;
        }
    }

    public static final Icon QUESTION = loadEmoji("question");
    public static final Icon REFRESH = loadEmoji("arrows_counterclockwise");
    public static final Icon BUG = loadEmoji("ladybug");
    public static final Icon CREDIT_CARD = loadEmoji("credit_card");
    public static final Icon ID_CARD = loadEmoji("identification_card");
    public static final Icon MAILBOX = loadEmoji("mailbox_with_mail");
    public static final Icon MEGA = loadEmoji("mega");
    public static final Icon TROPHY = loadEmoji("trophy");
    public static final Icon ROCKET = loadEmoji("rocket");
    public static final Icon TADA = loadEmoji("tada");
    public static final Icon WAVE = loadEmoji("wave");
    /**
     * A fully transparent square of rowHeight on each side, returned by the loaders when an image
     * cannot be loaded.
     */
    public static final Icon BLANK = new ImageIcon(new BufferedImage(rowHeight, rowHeight, BufferedImage.TYPE_INT_ARGB));
    public static final Icon MARTIAN_SIGNOFF = loadScaledEmoji("martian-signoff", 32, 33);
    public static final Icon EXTERNAL_LINK = loadSvgEmoji("external-link", rowHeight, 0x808080);

    public static Icon progressIcon(int i) {
        // Index 0 gives a 64-pixel square and any other index 192; for example, progressIcon(8)
        // loads progress_8.png at 192 x 192.
        int wh = i == 0 ? 64 : 192;
        return loadScaledEmoji("progress_%d".formatted(i), wh, wh);
    }

    private static Icon loadScaledEmoji(String which, int w, int h) {
        try {
            final var icon = new ImageIcon(
                    EmojiIcons.class.getClassLoader().getResource("emojis/%s.png".formatted(which)
                    )
            );
            return new ImageIcon(icon.getImage().getScaledInstance(w, h, java.awt.Image.SCALE_SMOOTH));
        } catch (Exception e) {
            return BLANK;
        }
    }


}
