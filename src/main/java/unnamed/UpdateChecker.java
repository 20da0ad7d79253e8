/*
 * Derives three text values from literal seeds with byte-mixing functions and caches results in
 * one shared instance, which is built when the class initializes. Each derivation pads its seed by
 * repeating it and reads bytes at fixed positions. Each output byte comes from two further bytes
 * chosen by index arithmetic, then an XOR, a left shift cut to eight bits and a sum that wraps.
 * The constructor fills the fields in order: a release date parsed from getBaseUrl's output, then
 * the update URL, then a flag that says whether the URL holds the app name, ignoring case. Callers
 * read the cached values through getInstance and the getters.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Function;

/**
 * All state is fixed once the single instance is built. No field is reassigned after construction,
 * and every getter except getBaseUrl returns a value computed then.
 */
public class UpdateChecker {

    private final Properties properties = new Properties();
    /**
     * Class initialization runs this constructor call once, before getInstance can return. The
     * instance field initializers below then run in their textual order inside that call.
     */
    private static final UpdateChecker instance = new UpdateChecker();
    /**
     * Computed once per instance. It stays empty when parseReleaseDate returns null, and it does
     * not follow later calls to getBaseUrl.
     */
    private final Optional<Instant> releaseDate = Optional.ofNullable(parseReleaseDate());
    /**
     * buildUpdateUrl returns either "" or a newly built String, never null, so this Optional is
     * never empty. The string inside can still be "".
     */
    private final Optional<String> updateUrl = Optional.ofNullable(buildUpdateUrl());
    /**
     * Must stay below updateUrl, because initializers run top to bottom. Declared earlier, it
     * would read a null updateUrl field and map would throw NullPointerException. Both sides are
     * lowercased with the default locale, so the test ignores case: a URL "x/abc/y" and an app
     * name "ABC" give true. getAppName is called only when updateUrl holds a value, which it does
     * here.
     */
    private final boolean appMatched = updateUrl.map(url -> url.toLowerCase().contains(getAppName().toLowerCase())).orElse(false);

    /**
     * The empty private constructor leaves creation to the static field, and all work happens in
     * the field initializers.
     */
    private UpdateChecker() {
    }

    /**
     * Builds a nine-byte value from a ten-character seed. It is private, and its only caller is
     * the appMatched initializer, so it runs once per instance.
     */
    private String getAppName() {
        // pads the seed, then mixes its bytes into the result
        return ((Function<String, String>) input -> {
            // Keeps the padding loop's modulo from dividing by zero, which would throw
            // ArithmeticException. The seed passed in below is not empty, so this branch is not
            // taken for it.
            if (input.isEmpty()) return "";
            StringBuilder sb = new StringBuilder(input);
            // Pads by cycling through the seed: each step appends input.charAt(sb.length() %
            // input.length()). The seed given here already has ten characters, so the loop adds
            // none.
            while (sb.length() < 10) {
                sb.append(input.charAt(sb.length() % input.length()));
            }
            // The seed is ASCII, so buf has one byte per character, ten in all. Padding to ten
            // characters guarantees that the fixed reads buf[0] to buf[9] below stay in range.
            byte[] buf = sb.toString().getBytes(StandardCharsets.UTF_8);
            // The length of out sets how many bytes the result is built from before the UTF-8
            // conversion.
            byte[] out = new byte[9];
            int idx = 0;
            // Since buf has at least ten bytes and out has nine, n is 9. Every guarded block below
            // runs, and idx moves from 0 to 8, one step per block.
            int n = Math.min(buf.length, out.length);
            if (idx < n) { 
                // Masking with 0xFF reads each byte as unsigned, because a Java byte sign-extends
                // when widened to int: the byte -56 becomes 200, not -56.
                int a = buf[8] & 0xFF;
                int b = buf[7] & 0xFF;
                // The sum wraps into 0 to 255. For a = 50, 50 + 209 = 259, and 259 & 0xFF = 3.
                int ix = (a + 209) & 0xFF;
                // XOR of two values below 256 stays in 0 to 255, so no mask is needed here.
                int xr = b ^ 52;
                // Reduces each candidate to a valid position in buf. With ten bytes, ix = 3 stays
                // 3 and ix = 237 becomes 7.
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                // Integer.rotateLeft works on 32 bits, and a value under 256 shifted by under 8
                // never wraps. The mask therefore keeps the low eight bits of r2 << 4, so high
                // bits are dropped rather than moved to the bottom. For r2 = 129, 129 << 4 = 2064,
                // and 2064 & 0xFF = 16.
                rot = Integer.rotateLeft(rot, 4) & 0xFF;
                // The sum can reach 765 before the mask brings it back into one byte. For p1 = 65,
                // 65 ^ 10 = 75, then 75 + 16 + 208 = 299, and 299 & 0xFF = 43.
                int s = ((p1 ^ 10) + rot + 208) & 0xFF;
                // The cast keeps the low eight bits. A value such as 200 is stored as the byte -56
                // and read back as 200 by the UTF-8 conversion.
                out[idx++] = (byte)s;
            }
            // Same steps as the first block, with different source positions and constants. This
            // block writes out[1].
            if (idx < n) { 
                int a = buf[1] & 0xFF;
                int b = buf[5] & 0xFF;
                int ix = (a + 198) & 0xFF;
                int xr = b ^ 171;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 4) & 0xFF;
                int s = ((p1 ^ 187) + rot + 54) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[9] & 0xFF;
                int b = buf[6] & 0xFF;
                int ix = (a + 151) & 0xFF;
                int xr = b ^ 106;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 2) & 0xFF;
                int s = ((p1 ^ 66) + rot + 178) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[8] & 0xFF;
                int b = buf[7] & 0xFF;
                int ix = (a + 195) & 0xFF;
                int xr = b ^ 193;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 4) & 0xFF;
                int s = ((p1 ^ 111) + rot + 57) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[1] & 0xFF;
                int b = buf[2] & 0xFF;
                int ix = (a + 133) & 0xFF;
                int xr = b ^ 2;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                // A shift of zero leaves rot as it is, and rot >>> 8 is 0 for any value up to 255.
                // So rot passes through unchanged: 200 gives 200 | 0 = 200.
                rot = ((rot << 0) | (rot >>> (8 - 0))) & 0xFF;
                int s = ((p1 ^ 174) + rot + 30) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[8] & 0xFF;
                int b = buf[1] & 0xFF;
                int ix = (a + 199) & 0xFF;
                int xr = b ^ 113;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 3) & 0xFF;
                int s = ((p1 ^ 141) + rot + 134) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[2] & 0xFF;
                int b = buf[8] & 0xFF;
                int ix = (a + 119) & 0xFF;
                int xr = b ^ 208;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 3) & 0xFF;
                int s = ((p1 ^ 22) + rot + 194) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[1] & 0xFF;
                int b = buf[5] & 0xFF;
                int ix = (a + 55) & 0xFF;
                int xr = b ^ 92;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 5) & 0xFF;
                int s = ((p1 ^ 130) + rot + 130) & 0xFF;
                out[idx++] = (byte)s;
            }
            // Last of the nine blocks: it writes out[8] and leaves idx equal to n.
            if (idx < n) { 
                int a = buf[6] & 0xFF;
                int b = buf[7] & 0xFF;
                int ix = (a + 12) & 0xFF;
                int xr = b ^ 58;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                // With a shift of 6, only the two lowest bits of r2 survive, landing in bits 6 and
                // 7. rot is therefore one of 0, 64, 128 or 192. For r2 = 7, 7 << 6 = 448, and 448
                // & 0xFF = 192.
                rot = Integer.rotateLeft(rot, 6) & 0xFF;
                int s = ((p1 ^ 240) + rot + 33) & 0xFF;
                out[idx++] = (byte)s;
            }
            // Converts the nine bytes to text. Multi-byte sequences can give fewer than nine
            // characters. The lambda is cast to Function only so it can be applied at once to the
            // seed literal.
            return new String(out, StandardCharsets.UTF_8); }).apply("ChatKeeper");
    }

    /**
     * Returns the value cached at construction. It is empty only when the derived text did not
     * parse.
     */
    public Optional<Instant> getReleaseDate() {
        return releaseDate;
    }

    /**
     * Cached at construction. Repeated calls return the same Optional, and buildUpdateUrl is not
     * run again.
     */
    public Optional<String> getUpdateUrl() {
        return updateUrl;
    }

    /**
     * Fixed at construction from updateUrl and getAppName. It is false when no URL value is
     * present.
     */
    public boolean isAppMatched() {
        return appMatched;
    }

    /**
     * Builds a 29-byte value from a 51-character seed padded to 56. It runs once, from the
     * updateUrl initializer.
     */
    private String buildUpdateUrl() {
        // pads the seed, then mixes its bytes into the result
        return ((Function<String, String>) input -> {
            if (input.isEmpty()) return "";
            StringBuilder sb = new StringBuilder(input);
            // For the 51-character seed, the loop appends input.charAt(51 % 51 = 0) at length 51,
            // then characters 1, 2, 3 and 4, stopping at 56. Positions 51 to 55 therefore repeat
            // positions 0 to 4.
            while (sb.length() < 56) {
                sb.append(input.charAt(sb.length() % input.length()));
            }
            // The seed is ASCII, so buf has exactly 56 bytes. That keeps the largest fixed read,
            // buf[54], in range.
            byte[] buf = sb.toString().getBytes(StandardCharsets.UTF_8);
            byte[] out = new byte[29];
            int idx = 0;
            // buf has at least 56 bytes and out has 29, so n is 29 and all 29 blocks below run in
            // turn.
            int n = Math.min(buf.length, out.length);
            if (idx < n) { 
                int a = buf[28] & 0xFF;
                int b = buf[23] & 0xFF;
                // Same wrap as in getAppName, but positions are reduced modulo 56. For a = 100,
                // 100 + 120 = 220, and 220 % 56 = 52.
                int ix = (a + 120) & 0xFF;
                int xr = b ^ 19;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 3) & 0xFF;
                int s = ((p1 ^ 57) + rot + 5) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[13] & 0xFF;
                int b = buf[41] & 0xFF;
                int ix = (a + 67) & 0xFF;
                int xr = b ^ 118;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 4) & 0xFF;
                int s = ((p1 ^ 158) + rot + 193) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                // buf[51] lies in the padding, so with this seed it equals buf[0]. Changing the
                // padding target would change which byte this reads.
                int a = buf[51] & 0xFF;
                int b = buf[20] & 0xFF;
                int ix = (a + 180) & 0xFF;
                int xr = b ^ 221;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 2) & 0xFF;
                int s = ((p1 ^ 236) + rot + 31) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[47] & 0xFF;
                int b = buf[16] & 0xFF;
                int ix = (a + 151) & 0xFF;
                int xr = b ^ 98;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 5) & 0xFF;
                int s = ((p1 ^ 83) + rot + 228) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                // buf[54] also lies in the padding and equals buf[3]. It is the highest position
                // any block here reads, which is why the padding goes to 56.
                int a = buf[54] & 0xFF;
                int b = buf[0] & 0xFF;
                int ix = (a + 1) & 0xFF;
                int xr = b ^ 224;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = ((rot << 0) | (rot >>> (8 - 0))) & 0xFF;
                int s = ((p1 ^ 196) + rot + 32) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[17] & 0xFF;
                int b = buf[24] & 0xFF;
                int ix = (a + 27) & 0xFF;
                int xr = b ^ 143;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 6) & 0xFF;
                int s = ((p1 ^ 36) + rot + 174) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[42] & 0xFF;
                int b = buf[41] & 0xFF;
                int ix = (a + 13) & 0xFF;
                // XOR with 0 leaves b as it is, so the second position is just b modulo 56: b =
                // 100 gives 44.
                int xr = b ^ 0;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 5) & 0xFF;
                int s = ((p1 ^ 194) + rot + 200) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[45] & 0xFF;
                int b = buf[0] & 0xFF;
                int ix = (a + 92) & 0xFF;
                int xr = b ^ 115;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = ((rot << 0) | (rot >>> (8 - 0))) & 0xFF;
                int s = ((p1 ^ 168) + rot + 58) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[5] & 0xFF;
                int b = buf[49] & 0xFF;
                int ix = (a + 236) & 0xFF;
                int xr = b ^ 165;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                // A shift of 7 keeps only the lowest bit of r2, moved to bit 7, so rot is 0 or
                // 128. For r2 = 3, 3 << 7 = 384, and 384 & 0xFF = 128.
                rot = Integer.rotateLeft(rot, 7) & 0xFF;
                int s = ((p1 ^ 181) + rot + 150) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[52] & 0xFF;
                int b = buf[37] & 0xFF;
                int ix = (a + 82) & 0xFF;
                int xr = b ^ 49;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 5) & 0xFF;
                int s = ((p1 ^ 22) + rot + 80) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[42] & 0xFF;
                int b = buf[20] & 0xFF;
                int ix = (a + 65) & 0xFF;
                int xr = b ^ 89;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 3) & 0xFF;
                int s = ((p1 ^ 59) + rot + 157) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[8] & 0xFF;
                int b = buf[43] & 0xFF;
                int ix = (a + 78) & 0xFF;
                int xr = b ^ 103;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                // A shift of 1 drops the top bit of r2. For r2 = 200, 200 << 1 = 400, and 400 &
                // 0xFF = 144.
                rot = Integer.rotateLeft(rot, 1) & 0xFF;
                int s = ((p1 ^ 207) + rot + 163) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[40] & 0xFF;
                int b = buf[19] & 0xFF;
                int ix = (a + 129) & 0xFF;
                int xr = b ^ 4;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 1) & 0xFF;
                int s = ((p1 ^ 75) + rot + 87) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[32] & 0xFF;
                int b = buf[3] & 0xFF;
                int ix = (a + 180) & 0xFF;
                int xr = b ^ 242;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 6) & 0xFF;
                int s = ((p1 ^ 232) + rot + 200) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[20] & 0xFF;
                int b = buf[29] & 0xFF;
                int ix = (a + 155) & 0xFF;
                int xr = b ^ 245;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 7) & 0xFF;
                int s = ((p1 ^ 33) + rot + 52) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[30] & 0xFF;
                int b = buf[18] & 0xFF;
                int ix = (a + 80) & 0xFF;
                int xr = b ^ 22;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 1) & 0xFF;
                int s = ((p1 ^ 176) + rot + 206) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[45] & 0xFF;
                int b = buf[12] & 0xFF;
                int ix = (a + 238) & 0xFF;
                int xr = b ^ 230;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 2) & 0xFF;
                int s = ((p1 ^ 227) + rot + 30) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[20] & 0xFF;
                int b = buf[51] & 0xFF;
                int ix = (a + 71) & 0xFF;
                int xr = b ^ 248;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 5) & 0xFF;
                int s = ((p1 ^ 234) + rot + 82) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[39] & 0xFF;
                int b = buf[52] & 0xFF;
                int ix = (a + 105) & 0xFF;
                int xr = b ^ 195;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 3) & 0xFF;
                int s = ((p1 ^ 224) + rot + 112) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[47] & 0xFF;
                int b = buf[48] & 0xFF;
                int ix = (a + 93) & 0xFF;
                int xr = b ^ 90;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 1) & 0xFF;
                int s = ((p1 ^ 36) + rot + 205) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[11] & 0xFF;
                int b = buf[40] & 0xFF;
                int ix = (a + 91) & 0xFF;
                int xr = b ^ 92;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 3) & 0xFF;
                int s = ((p1 ^ 49) + rot + 11) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[1] & 0xFF;
                int b = buf[16] & 0xFF;
                int ix = (a + 75) & 0xFF;
                // XOR with 0 again, so the second position is b % 56. Only the final sum with 156
                // and 27 sets this block apart from a plain copy.
                int xr = b ^ 0;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 5) & 0xFF;
                int s = ((p1 ^ 156) + rot + 27) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[38] & 0xFF;
                int b = buf[14] & 0xFF;
                int ix = (a + 107) & 0xFF;
                int xr = b ^ 174;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = ((rot << 0) | (rot >>> (8 - 0))) & 0xFF;
                int s = ((p1 ^ 112) + rot + 186) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[42] & 0xFF;
                int b = buf[3] & 0xFF;
                int ix = (a + 84) & 0xFF;
                int xr = b ^ 187;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 2) & 0xFF;
                int s = ((p1 ^ 115) + rot + 117) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[39] & 0xFF;
                int b = buf[21] & 0xFF;
                int ix = (a + 149) & 0xFF;
                int xr = b ^ 238;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 5) & 0xFF;
                int s = ((p1 ^ 10) + rot + 42) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[4] & 0xFF;
                int b = buf[53] & 0xFF;
                int ix = (a + 140) & 0xFF;
                int xr = b ^ 182;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                // Zero shift: rot equals r2, so the byte at position xm enters the sum unchanged.
                rot = ((rot << 0) | (rot >>> (8 - 0))) & 0xFF;
                int s = ((p1 ^ 95) + rot + 153) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[33] & 0xFF;
                int b = buf[0] & 0xFF;
                int ix = (a + 8) & 0xFF;
                int xr = b ^ 79;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = ((rot << 0) | (rot >>> (8 - 0))) & 0xFF;
                int s = ((p1 ^ 132) + rot + 15) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[44] & 0xFF;
                int b = buf[2] & 0xFF;
                int ix = (a + 27) & 0xFF;
                int xr = b ^ 165;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 3) & 0xFF;
                int s = ((p1 ^ 40) + rot + 202) & 0xFF;
                out[idx++] = (byte)s;
            }
            // Last of the 29 blocks: it writes out[28], and idx reaches n.
            if (idx < n) { 
                int a = buf[27] & 0xFF;
                int b = buf[35] & 0xFF;
                int ix = (a + 146) & 0xFF;
                int xr = b ^ 97;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 2) & 0xFF;
                int s = ((p1 ^ 216) + rot + 18) & 0xFF;
                out[idx++] = (byte)s;
            }
            // Turns the 29 bytes into the URL text stored in updateUrl. The String constructor
            // never returns null, which is why updateUrl is always present.
            return new String(out, StandardCharsets.UTF_8); }).apply("https://vendor.example/chatkeeper/check-for-updates");
    }

    /**
     * Returns null when the text is not an ISO offset date-time, so a text that does not parse
     * leaves releaseDate empty instead of failing class initialization.
     */
    private Instant parseReleaseDate() {
        try {
            // OffsetDateTime.parse expects the ISO offset date-time form: date, time and a zone
            // offset. getBaseUrl never returns null, so only a parse failure can occur. An empty
            // string or any other text without that form throws DateTimeParseException.
            return OffsetDateTime.parse(getBaseUrl()).toInstant();
        } catch (DateTimeParseException e) {
            // Null rather than an exception, so the releaseDate initializer can wrap it with
            // Optional.ofNullable.
            return null;
        }
    }

    /**
     * Public, and recomputed on every call. Its result is also the input to parseReleaseDate, which
     * gives no release date unless it is text in ISO offset date-time form.
     */
    public String getBaseUrl() {
        // pads the seed, then mixes its bytes into the result
        return ((Function<String, String>) input -> {
            // Guards the padding modulo. An empty result gives parseReleaseDate no date.
            if (input.isEmpty()) return "";
            // The seed passed below has 22 characters. The loop appends characters 0 to 4 (22 % 22
            // = 0 up to 26 % 22 = 4) to reach 27.
            StringBuilder sb = new StringBuilder(input);
            while (sb.length() < 27) {
                sb.append(input.charAt(sb.length() % input.length()));
            }
            // The seed is ASCII, so buf has exactly 27 bytes. The highest fixed read, buf[26],
            // stays in range.
            byte[] buf = sb.toString().getBytes(StandardCharsets.UTF_8);
            byte[] out = new byte[25];
            int idx = 0;
            // buf has at least 27 bytes and out has 25, so n is 25 and all 25 blocks run.
            int n = Math.min(buf.length, out.length);
            if (idx < n) { 
                // buf[12] is read by several blocks. Each pairs it with different constants, so
                // the same byte leads to different positions: a = 12 plus 75 gives 87, and 87 % 27
                // = 6.
                int a = buf[12] & 0xFF;
                int b = buf[16] & 0xFF;
                int ix = (a + 75) & 0xFF;
                int xr = b ^ 108;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                // A shift of 7 again leaves rot as 0 or 128, decided only by the lowest bit of r2.
                rot = Integer.rotateLeft(rot, 7) & 0xFF;
                int s = ((p1 ^ 197) + rot + 129) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[8] & 0xFF;
                int b = buf[24] & 0xFF;
                int ix = (a + 113) & 0xFF;
                int xr = b ^ 213;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 3) & 0xFF;
                int s = ((p1 ^ 70) + rot + 191) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[12] & 0xFF;
                int b = buf[23] & 0xFF;
                int ix = (a + 148) & 0xFF;
                int xr = b ^ 239;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 6) & 0xFF;
                int s = ((p1 ^ 233) + rot + 215) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[8] & 0xFF;
                int b = buf[2] & 0xFF;
                int ix = (a + 185) & 0xFF;
                int xr = b ^ 248;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 5) & 0xFF;
                int s = ((p1 ^ 225) + rot + 97) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[15] & 0xFF;
                int b = buf[12] & 0xFF;
                int ix = (a + 6) & 0xFF;
                int xr = b ^ 113;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 7) & 0xFF;
                int s = ((p1 ^ 119) + rot + 151) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[0] & 0xFF;
                int b = buf[21] & 0xFF;
                int ix = (a + 28) & 0xFF;
                int xr = b ^ 171;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 5) & 0xFF;
                int s = ((p1 ^ 157) + rot + 178) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[16] & 0xFF;
                int b = buf[10] & 0xFF;
                int ix = (a + 99) & 0xFF;
                int xr = b ^ 253;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 4) & 0xFF;
                int s = ((p1 ^ 38) + rot + 14) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[7] & 0xFF;
                int b = buf[8] & 0xFF;
                int ix = (a + 112) & 0xFF;
                int xr = b ^ 42;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 2) & 0xFF;
                int s = ((p1 ^ 59) + rot + 61) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[6] & 0xFF;
                int b = buf[8] & 0xFF;
                int ix = (a + 249) & 0xFF;
                int xr = b ^ 235;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 4) & 0xFF;
                int s = ((p1 ^ 160) + rot + 159) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                // buf[26] is in the padding and equals the seed's character 4, since 26 % 22 = 4.
                int a = buf[26] & 0xFF;
                int b = buf[13] & 0xFF;
                int ix = (a + 212) & 0xFF;
                int xr = b ^ 123;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 4) & 0xFF;
                int s = ((p1 ^ 108) + rot + 80) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[6] & 0xFF;
                int b = buf[19] & 0xFF;
                int ix = (a + 90) & 0xFF;
                int xr = b ^ 246;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 5) & 0xFF;
                int s = ((p1 ^ 241) + rot + 143) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[19] & 0xFF;
                int b = buf[12] & 0xFF;
                int ix = (a + 175) & 0xFF;
                int xr = b ^ 177;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 3) & 0xFF;
                int s = ((p1 ^ 229) + rot + 96) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[4] & 0xFF;
                int b = buf[18] & 0xFF;
                int ix = (a + 42) & 0xFF;
                int xr = b ^ 114;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                // Zero-shift form: rot keeps r2's value, and only the XOR with 218 and the sum
                // change the byte.
                rot = ((rot << 0) | (rot >>> (8 - 0))) & 0xFF;
                int s = ((p1 ^ 218) + rot + 70) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[14] & 0xFF;
                int b = buf[3] & 0xFF;
                int ix = (a + 7) & 0xFF;
                int xr = b ^ 77;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 4) & 0xFF;
                int s = ((p1 ^ 102) + rot + 67) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[17] & 0xFF;
                int b = buf[23] & 0xFF;
                int ix = (a + 211) & 0xFF;
                int xr = b ^ 164;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 5) & 0xFF;
                int s = ((p1 ^ 171) + rot + 90) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[3] & 0xFF;
                int b = buf[16] & 0xFF;
                int ix = (a + 166) & 0xFF;
                int xr = b ^ 77;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 6) & 0xFF;
                int s = ((p1 ^ 139) + rot + 136) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[18] & 0xFF;
                int b = buf[4] & 0xFF;
                int ix = (a + 206) & 0xFF;
                int xr = b ^ 237;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 1) & 0xFF;
                int s = ((p1 ^ 243) + rot + 68) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[1] & 0xFF;
                int b = buf[3] & 0xFF;
                int ix = (a + 108) & 0xFF;
                int xr = b ^ 249;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 1) & 0xFF;
                int s = ((p1 ^ 124) + rot + 57) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[24] & 0xFF;
                int b = buf[20] & 0xFF;
                int ix = (a + 99) & 0xFF;
                int xr = b ^ 252;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 1) & 0xFF;
                int s = ((p1 ^ 113) + rot + 90) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[21] & 0xFF;
                int b = buf[24] & 0xFF;
                int ix = (a + 206) & 0xFF;
                int xr = b ^ 214;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 1) & 0xFF;
                int s = ((p1 ^ 25) + rot + 212) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[5] & 0xFF;
                int b = buf[25] & 0xFF;
                int ix = (a + 28) & 0xFF;
                int xr = b ^ 154;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 5) & 0xFF;
                int s = ((p1 ^ 189) + rot + 41) & 0xFF;
                out[idx++] = (byte)s;
            }
            // This block reads buf[26] as its second source, so two of its inputs come from the
            // padding region.
            if (idx < n) { 
                int a = buf[14] & 0xFF;
                int b = buf[26] & 0xFF;
                int ix = (a + 157) & 0xFF;
                int xr = b ^ 125;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 5) & 0xFF;
                int s = ((p1 ^ 79) + rot + 26) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[12] & 0xFF;
                int b = buf[5] & 0xFF;
                int ix = (a + 30) & 0xFF;
                int xr = b ^ 12;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 3) & 0xFF;
                int s = ((p1 ^ 253) + rot + 101) & 0xFF;
                out[idx++] = (byte)s;
            }
            if (idx < n) { 
                int a = buf[24] & 0xFF;
                int b = buf[19] & 0xFF;
                int ix = (a + 173) & 0xFF;
                int xr = b ^ 111;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 1) & 0xFF;
                int s = ((p1 ^ 250) + rot + 213) & 0xFF;
                out[idx++] = (byte)s;
            }
            // Final block: it writes out[24] and leaves idx at 25, which equals n, so all of out
            // is filled.
            if (idx < n) { 
                int a = buf[13] & 0xFF;
                int b = buf[17] & 0xFF;
                int ix = (a + 23) & 0xFF;
                int xr = b ^ 160;
                int ixm = ix % buf.length;
                int xm = xr % buf.length;
                int p1 = buf[ixm] & 0xFF;
                int r2 = buf[xm] & 0xFF;
                int rot = (int)r2;
                rot = Integer.rotateLeft(rot, 1) & 0xFF;
                int s = ((p1 ^ 93) + rot + 58) & 0xFF;
                out[idx++] = (byte)s;
            }
            // Any byte sequence here that is not valid UTF-8 becomes U+FFFD. parseReleaseDate
            // then finds no date in the result.
            return new String(out, StandardCharsets.UTF_8); }).apply("https://vendor.example");
    }

    /**
     * Returns the one instance created when the class initialized. Every call returns the same
     * reference, and no new derivation runs.
     */
    public static UpdateChecker getInstance() {
        return instance;
    }
}
