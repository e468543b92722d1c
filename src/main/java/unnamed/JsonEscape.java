/*
 * Builds lookup tables indexed by character or byte code once at class load, for escaping and
 * reading text. They cover hex digits as chars and bytes, one-letter escapes, which codes need
 * escaping, UTF-8 lead-byte lengths, characters allowed unquoted, a leading-character table and
 * hex digit values. Several tables start as copies of earlier ones, so the order of the steps
 * matters.
 */
package unnamed;

import java.util.Arrays;

public final class JsonEscape {
    public static final int[] ESCAPES;
    public static final byte[] HEX_BYTES;
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    public static final int[] HEX_VALUES;
    public static final int[] LEADING_CHARS;
    public static final int[] SHORT_ESCAPES = new int[128];
    public static final int[] UNQUOTED_CHARS;
    public static final int[] UNQUOTED_KEY_CHARS;
    public static final int[] UTF8_LENGTH;

    static {
        int length = HEX_DIGITS.length;
        HEX_BYTES = new byte[length];
        for (int i = 0; i < length; i++) {
            HEX_BYTES[i] = (byte) HEX_DIGITS[i];
        }
        // Short escapes map a code to the letter written after a backslash: 8 to b, 9 to t, 10 to
        // n, 12 to f, 13 to r, with quote and backslash mapped to themselves. Other control codes
        // below 32 hold -1, and all remaining codes hold 0.
        for (int i = 0; i < 32; i++) {
            SHORT_ESCAPES[i] = -1;
        }
        SHORT_ESCAPES[34] = 34;
        SHORT_ESCAPES[92] = 92;
        SHORT_ESCAPES[8] = 98;
        SHORT_ESCAPES[9] = 116;
        SHORT_ESCAPES[12] = 102;
        SHORT_ESCAPES[10] = 110;
        SHORT_ESCAPES[13] = 114;
        ESCAPES = new int[256];
        for (int i = 0; i < 32; i++) {
            ESCAPES[i] = -1;
        }
        int[] escapes = ESCAPES;
        escapes[34] = 1;
        escapes[92] = 1;
        // Starts as a copy of ESCAPES, so codes below 128 keep its markings; this must come after
        // ESCAPES is filled.
        UTF8_LENGTH = new int[escapes.length];
        int[] escapeSource = ESCAPES;
        int[] utf8Target = UTF8_LENGTH;
        System.arraycopy(escapeSource, 0, utf8Target, 0, utf8Target.length);
        for (int code = 128; code < 256; code++) {
            int[] utf8Lengths = UTF8_LENGTH;
            int sequenceLength;
            // Lead-byte patterns: 110xxxxx gives 2, 1110xxxx gives 3 and 11110xxx gives 4, while
            // anything else, such as a 10xxxxxx continuation byte, gives -1; e.g. 195 & 224 = 192,
            // so 2.
            if ((code & 224) == 192) {
                sequenceLength = 2;
            } else if ((code & 240) == 224) {
                sequenceLength = 3;
            } else {
                sequenceLength = (code & 248) == 240 ? 4 : -1;
            }
            utf8Lengths[code] = sequenceLength;
        }
        UNQUOTED_CHARS = new int[256];
        Arrays.fill(UNQUOTED_CHARS, -1);
        // Starts at 33, so space and control codes stay -1 even where isJavaIdentifierPart accepts
        // them; 0 marks an allowed character.
        for (int i = 33; i < 256; i++) {
            if (Character.isJavaIdentifierPart((char) i)) {
                UNQUOTED_CHARS[i] = 0;
            }
        }
        UNQUOTED_CHARS[64] = 0;
        UNQUOTED_CHARS[35] = 0;
        UNQUOTED_CHARS[42] = 0;
        UNQUOTED_CHARS[45] = 0;
        UNQUOTED_CHARS[43] = 0;
        UNQUOTED_KEY_CHARS = new int[256];
        int[] unquotedSource = UNQUOTED_CHARS;
        int[] unquotedKeyTarget = UNQUOTED_KEY_CHARS;
        System.arraycopy(unquotedSource, 0, unquotedKeyTarget, 0, unquotedKeyTarget.length);
        Arrays.fill(UNQUOTED_KEY_CHARS, 128, 128, 0);
        // Copies the UTF-8 lengths for codes 128 and up and marks control codes -1. Tab then gets
        // 0, while newline, carriage return and * get their own codes; codes 32 to 127 otherwise
        // stay 0.
        LEADING_CHARS = new int[256];
        int[] utf8Source = UTF8_LENGTH;
        int[] leadingTarget = LEADING_CHARS;
        System.arraycopy(utf8Source, 128, leadingTarget, 128, leadingTarget.length - 128);
        Arrays.fill(LEADING_CHARS, 0, 32, -1);
        LEADING_CHARS[9] = 0;
        LEADING_CHARS[10] = 10;
        LEADING_CHARS[13] = 13;
        LEADING_CHARS[42] = 42;
        // Built here but never stored in a field.
        int[] whitespaceCodes = new int[256];
        System.arraycopy(utf8Source, 128, whitespaceCodes, 128, whitespaceCodes.length - 128);
        Arrays.fill(whitespaceCodes, 0, 32, -1);
        whitespaceCodes[32] = 1;
        whitespaceCodes[9] = 1;
        whitespaceCodes[10] = 10;
        whitespaceCodes[13] = 13;
        whitespaceCodes[47] = 47;
        whitespaceCodes[35] = 35;
        // Codes '0'-'9' give 0-9 and 'a'-'f' or 'A'-'F' give 10-15, while all others give -1; e.g.
        // 'C' (67) gives 12. Codes 128 and up fall outside the array.
        HEX_VALUES = new int[128];
        Arrays.fill(HEX_VALUES, -1);
        for (int i = 0; i < 10; i++) {
            HEX_VALUES[i + 48] = i;
        }
        for (int i = 0; i < 6; i++) {
            HEX_VALUES[i + 97] = i + 10;
            HEX_VALUES[i + 65] = i + 10;
        }
    }
}
