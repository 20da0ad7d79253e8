package unnamed;

import java.util.StringJoiner;

public class MarkdownConverter {

    /** Prefixes "> " to each line outside ``` fences; fenced lines stay as they are. */
    public static String quoteNonCodeLines(String text) {
        StringJoiner out = new StringJoiner("\n");
        boolean inCode = false;
        for (String line : text.lines().toList()) {
            boolean fence = line.trim().startsWith("```");
            out.add(inCode || fence ? line : "> " + line);
            // The fence line itself is never quoted; an unclosed fence leaves every later line
            // unquoted.
            if (fence) inCode = !inCode;
        }
        return out.toString();
    }
}
