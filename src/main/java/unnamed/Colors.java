package unnamed;

import java.awt.Color;

/** Colours shared by the window and its dialogs. */
public final class Colors {
    /** The drop overlay's see-through tints. */
    public static final Color dropAccepted = new Color(20, 120, 60, 200);
    /**
     * The same alpha as dropAccepted, 200 of 255, so the two tints differ only in hue.
     */
    public static final Color dropRejected = new Color(170, 40, 40, 200);
    public static final Color dialogBackground = new Color(0xF7F5F0);
}
