package unnamed;

import com.lambdaworks.codec.Base64;

/**
 * Decodes the salt and hash fields of a "$s0$params$salt$hash" scrypt string. Both fields are
 * written in standard Base64 with '=' padding, the encoding the scrypt library's own
 * SCryptUtil uses, so its codec reads them back.
 */
public final class BytesDecoder {

    private BytesDecoder() {
    }

    /**
     * Throws IllegalArgumentException for characters outside the Base64 alphabet or a length that
     * is not a multiple of four, which makes a corrupted stored hash fail the check.
     */
    public static byte[] decode(char[] chars) {
        // Base64 text always comes in four-character groups, so any other length means the field
        // was cut or altered.
        if (chars.length % 4 != 0) {
            throw new IllegalArgumentException("Invalid Base64 length " + chars.length);
        }
        // The alphabet check runs before decoding so a stray character throws here, whatever the
        // codec would do with it.
        for (char c : chars) {
            boolean valid = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '+' || c == '/' || c == '=';
            if (!valid) {
                throw new IllegalArgumentException("Invalid Base64 character " + c);
            }
        }
        return Base64.decode(chars);
    }
}
