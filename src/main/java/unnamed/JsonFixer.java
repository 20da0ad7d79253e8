/*
 * Escapes raw control characters found inside JSON string literals so a strict parser accepts the
 * text, and checks that the repaired text is exactly one object or array. Repair runs once in the
 * constructor. getJson returns that repaired copy and getInput the original.
 */
package unnamed;

import com.squareup.moshi.JsonReader;

import okio.Buffer;

/**
 * Repairs JSON from the export whose string literals hold raw control characters (newlines, tabs),
 * and tells whether the result is one complete JSON object or array.
 */
public class JsonFixer {

    private final String input;
    private final String json;

    public JsonFixer(String input) {
        this.input = input;
        this.json = input == null ? null : repair(input);
    }

    private static String repair(String s) {
        StringBuilder sb = new StringBuilder();
        boolean inString = false, escaped = false;
        for (char ch : s.toCharArray()) {
            // A control character straight after a backslash is copied as it is. For example, a
            // raw tab inside "a<TAB>b" becomes the two characters \t, while one outside any string
            // stays raw.
            if (inString && !escaped && ch < 0x20) {
                sb.append(switch (ch) {
                    case '\n' -> "\\n";
                    case '\t' -> "\\t";
                    case '\r' -> "\\r";
                    default -> "\\u%04x".formatted((int) ch);
                });
                continue;
            }
            sb.append(ch);
            // A backslash starts an escape only inside a string, so an escaped quote does not end
            // the string.
            if (escaped) escaped = false;
            else if (ch == '\\') escaped = inString;
            else if (ch == '"') inString = !inString;
        }
        return sb.toString();
    }

    public boolean isJson() {
        if (json == null) return false;
        try {
            JsonReader r = JsonReader.of(new Buffer().writeUtf8(json.trim()));
            JsonReader.Token first = r.peek();
            if (first != JsonReader.Token.BEGIN_OBJECT && first != JsonReader.Token.BEGIN_ARRAY) return false;
            // Skipping the whole value and then expecting END_DOCUMENT makes any content after
            // that first value return false.
            r.skipValue();
            return r.peek() == JsonReader.Token.END_DOCUMENT;
        } catch (Exception e) {
            return false;
        }
    }

    public String getInput() {
        return input;
    }

    public String getJson() {
        return json;
    }
}
