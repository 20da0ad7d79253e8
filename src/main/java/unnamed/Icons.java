/*
 * Holds the emoji strings used in the Markdown output; ERROR is what ContentBuilder.errorMarker
 * writes, followed by a space.
 */
package unnamed;

/** Emoji used in the Markdown output. */
public class Icons {
    public static final String DEBUG = "\uD83D\uDC1E";
    public static final String INSTRUCTIONS = "\uD83D\uDCCB";
    public static final String TOOL = "\uD83D\uDD27";
    public static final String VOICE = "\uD83C\uDFA4";
    public static final String REASONING = "\uD83E\uDDE0";
    public static final String ERROR = "\u274C";
}
