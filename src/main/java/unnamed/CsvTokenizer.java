/*
 * Splits a string into tokens at any of a set of delimiter characters. Text between single or
 * double quotes stays inside one token, so delimiters there do not split it, and within quotes a
 * backslash escapes the next character. hasMoreTokens runs a state machine over input from
 * position, builds the next token in tokenBuffer and sets tokenReady; nextToken takes that buffer
 * and clears it, so both methods share this state. The static quote, appendQuoted and unquote
 * helpers convert values to and from a double-quoted, backslash-escaped form.
 */
package unnamed;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.mortbay.util.TypeUtil;

public class CsvTokenizer extends StringTokenizer {
    /**
     * Text being tokenized; each scan reads it from position onward.
     */
    public String input;
    // tokenizer uses the default delimiter set: "\t\n\r"
    public String delimiters = "\t\n\r";
    /**
     * When true, quote characters and the backslash of an escape are copied into tokens; when
     * false they are dropped.
     */
    public boolean keepQuotes = false;
    /**
     * When true, each delimiter character comes back as a one-character token of its own instead
     * of being skipped.
     */
    public boolean returnDelimiters = false;
    /**
     * Holds the token that hasMoreTokens is building until nextToken takes it; one buffer is
     * reused and cleared after each token.
     */
    public StringBuffer tokenBuffer;
    /**
     * True while tokenBuffer holds a token that nextToken has not yet taken.
     */
    public boolean tokenReady = false;
    /**
     * Index of the next character of input to scan.
     */
    public int position = 0;
    /**
     * Position where the latest scan began, so nextToken(String) can rewind and scan again from
     * there.
     */
    public int savedPosition = 0;

    /**
     * A disabled quote character is treated as an ordinary character in every state.
     */
    public boolean allowDoubleQuotes = true;
    public boolean allowSingleQuotes = true;

    public CsvTokenizer(String s, String delimiters, boolean returnDelimiters,
                        boolean keepQuotes) {
        // The inherited StringTokenizer gets an empty string; every overridden method works on
        // input, position and tokenBuffer instead.
        super("");
        this.input = s;

        // A null delimiters argument keeps the default field value.
        if (delimiters != null) {
            this.delimiters = delimiters;
        }

        this.returnDelimiters = returnDelimiters;
        this.keepQuotes = keepQuotes;

        // States 0 and 1 test for a delimiter before they test for a quote, so a quote used as a
        // delimiter could never open a quoted section. The code throws Error here, not an
        // exception.
        if (this.delimiters.indexOf('\'') >= 0 || this.delimiters.indexOf('\"') >= 0) {
            throw new Error("Can't use quotes as delimiters: " + this.delimiters);
        }

        // Example capacities: input length 2000 gives 512, length 100 gives 50, length 1 gives 0.
        // The buffer grows as needed.
        tokenBuffer = new StringBuffer(this.input.length() > 1024 ? 512 : this.input.length() / 2);
    }

    @Override
    public boolean hasMoreElements() {
        return hasMoreTokens();
    }

    @Override
    public boolean hasMoreTokens() {

        // A token that was scanned but not yet taken is reported again without moving position, so
        // repeated calls skip nothing.
        if (tokenReady) {
            return true;
        }
        char ch;
        boolean withinEscape = false;
        int state = 0;
        // Recorded before any character is consumed, so nextToken(String) can rescan this token.
        savedPosition = position;

        while (position < input.length()) {
            ch = input.charAt(position++);

            switch (state) {

                case 0: // no token started yet
                    if (delimiters.indexOf(ch) >= 0) { // is delimiter
                        if (!returnDelimiters) {
                            // Leading delimiters are skipped, so a run of delimiters never yields
                            // an empty token.
                            continue;
                        } else {
                            // The delimiter becomes a one-character token; position already points
                            // past it.
                            tokenBuffer.append(ch);
                            tokenReady = true;
                            return true;
                        }
                    } else {
                        // Any non-delimiter starts a token, and a quote character switches
                        // straight into the matching quoted state.
                        state = 1;
                        if ((ch == '\'') && allowSingleQuotes) {
                            if (keepQuotes) {
                                tokenBuffer.append(ch);
                            }

                            state = 2; // in single quoted-string token
                        } else if ((allowDoubleQuotes) && (ch == '\"')) {
                            if (keepQuotes) {
                                tokenBuffer.append(ch);
                            }

                            state = 3; // in double quoted-string token
                        } else {
                            tokenBuffer.append(ch);
                            tokenReady = true;
                        }
                    }
                    break;

                case 1: // normal (unquoted) token started
                    tokenReady = true;

                    // Example with delimiter ',': for a"b,c"d,e the first token is ab,cd. The
                    // comma inside the quotes is kept in state 3, the quotes are dropped, and the
                    // comma after d ends the token.
                    if (delimiters.indexOf(ch) >= 0) { // is delimiter
                        if (returnDelimiters) {
                            // Stepping back leaves the delimiter to be returned by the next scan
                            // as its own token.
                            position--;
                        }

                        return true;
                    } else if ((ch == '\'') && allowSingleQuotes) {
                        if (keepQuotes) {
                            tokenBuffer.append(ch);
                        }

                        state = 2; // in single quoted-string token
                    } else if ((ch == '"') && allowDoubleQuotes) {
                        if (keepQuotes) {
                            tokenBuffer.append(ch);
                        }

                        state = 3; // in double quoted-string token
                    } else {
                        tokenBuffer.append(ch);
                    }

                    break;

                case 2: // in single quoted-string token
                    tokenReady = true;

                    // The escaped character is appended as it is, so an escaped quote does not
                    // close the section. Sequences such as n or t are not translated here, unlike
                    // in unquote.
                    if (withinEscape) {
                        withinEscape = false;
                        tokenBuffer.append(ch);
                    } else if (ch == '\'') { // end of string token

                        if (keepQuotes) {
                            tokenBuffer.append(ch);
                        }

                        // The closing quote returns to the unquoted state, so text right after it
                        // joins the same token.
                        state = 1;
                        break;

                    } else if (ch == '\\') {

                        if (keepQuotes) {
                            tokenBuffer.append(ch);
                        }

                        // The backslash itself is kept only when keepQuotes is set.
                        withinEscape = true;
                    } else {
                        tokenBuffer.append(ch);
                    }

                    break;

                case 3: // in double quoted-string token
                    tokenReady = true;

                    if (withinEscape) {
                        withinEscape = false;
                        tokenBuffer.append(ch);
                    } else if (ch == '\"') { // end of string token

                        if (keepQuotes) {
                            tokenBuffer.append(ch);
                        }

                        state = 1;
                        break;

                    } else if (ch == '\\') {

                        if (keepQuotes) {
                            tokenBuffer.append(ch);
                        }

                        withinEscape = true;
                    } else {
                        tokenBuffer.append(ch);
                    }

                    break;
            }
        }

        // At end of input a partly built token still counts, so an unterminated quote yields the
        // rest of the input as one token.
        return tokenReady;
    }

    @Override
    public Object nextElement() {
        return nextToken();
    }

    @Override
    public String nextToken() {
        // Runs a scan if no token is pending. When none remains this throws
        // NoSuchElementException, as StringTokenizer does.
        if (hasMoreTokens() && tokenBuffer != null) {
            String token = tokenBuffer.toString();
            // Clearing the buffer and the flag lets the next hasMoreTokens start a fresh scan.
            tokenBuffer.setLength(0);
            tokenReady = false;
            return token;
        } else {
            throw new NoSuchElementException();
        }
    }

    @Override
    public String nextToken(String nextDelimiters) {
        // The new delimiter set stays in effect for later calls.
        delimiters = nextDelimiters;
        // Rewinds to the start of the latest scan and drops any pending token, so scanning resumes
        // there with the new delimiters.
        position = savedPosition;
        tokenBuffer.setLength(0);
        tokenReady = false;
        return nextToken();
    }

    @Override
    public int countTokens() {
        return -1; // not known in advance
    }

    /**
     * Returns value unchanged when it has no backslash, quote, whitespace or delimiter character.
     * Otherwise it wraps value in double quotes and backslash-escapes backslash, double quote, \r,
     * \f, \b, \n and \t; single quotes and spaces force quoting but stay as they are. Examples:
     * a,b with delimiters "," becomes "a,b" in quotes, and a"b becomes "a\"b". delimiters must be
     * non-null whenever value is non-empty.
     */
    public static String quote(String value, String delimiters) {
        if (value == null) {
            return null; // null for null. null != ""
        }

        if (value.length() == 0) {
            return "\"\""; // special value for empty token
        }

        int firstChar = 0;

        for (; firstChar < value.length(); firstChar++) {
            char ch = value.charAt(firstChar);

            if (ch == '\\' || ch == '\"' || ch == '\'' || Character.isWhitespace(ch) || (delimiters.indexOf
                    (ch) >= 0)) {
                break;
            }
        }

        if (firstChar >= value.length()) {
            return value; // OK, no escape sequences required
        }

        StringBuffer sb = new StringBuffer(value.length() + 8);

        synchronized (sb) {
            char[] dataArr = null;
            sb.append('\"');

            int i = 0;
            // Finds the first character that needs an escape, appends the clean prefix before it
            // in one call, then appends its escape. i is left on that character.
            for (; i < value.length(); i++) {
                char ch = value.charAt(i);

                if (ch == '\\') {
                    dataArr = value.toCharArray();
                    sb.append(dataArr, 0, i);
                    sb.append("\\\\");
                    break;
                } else if (ch == '\"') {
                    dataArr = value.toCharArray();
                    sb.append(dataArr, 0, i);
                    sb.append("\\\"");
                    break;
                } else if (ch == '\r') {
                    dataArr = value.toCharArray();
                    sb.append(dataArr, 0, i);
                    sb.append("\\r");
                    break;
                } else if (ch == '\f') {
                    dataArr = value.toCharArray();
                    sb.append(dataArr, 0, i);
                    sb.append("\\f");
                    break;
                } else if (ch == '\b') {
                    dataArr = value.toCharArray();
                    sb.append(dataArr, 0, i);
                    sb.append("\\b");
                    break;
                } else if (ch == '\n') {
                    dataArr = value.toCharArray();
                    sb.append(dataArr, 0, i);
                    sb.append("\\n");
                    break;
                } else if (ch == '\t') {
                    dataArr = value.toCharArray();
                    sb.append(dataArr, 0, i);
                    sb.append("\\t");
                    break;
                }
            }

            // dataArr is set only when an escape was found, and then the loop escapes everything
            // after it. Otherwise the value needed quoting only, for a space, single quote or
            // delimiter, and is copied whole.
            if (dataArr != null) {
                for (int j = i + 1; j < value.length(); j++) {
                    char ch = value.charAt(j);

                    switch (ch) {

                        case '\\':
                            sb.append("\\\\");
                            break;

                        case '\"':
                            sb.append("\\\"");
                            break;

                        case '\r':
                            sb.append("\\r");
                            break;

                        case '\f':
                            sb.append("\\f");
                            break;

                        case '\b':
                            sb.append("\\b");
                            break;

                        case '\n':
                            sb.append("\\n");
                            break;

                        case '\t':
                            sb.append("\\t");
                            break;

                        default:
                            sb.append(ch);
                            break;
                    }
                }
            } else {
                sb.append(value);
            }

            sb.append('\"');
        }

        return sb.toString();
    }

    /**
     * Appends value to sb, wrapped in double quotes only when it has a backslash, double quote,
     * space, +, ;, %, = or one of \r \n \t \f \b. This trigger set differs from quote's. Example:
     * a=b appends "a=b" in quotes, while abc appends abc. Holds sb's lock so other code that locks
     * the same buffer cannot interleave. value must be non-null.
     */
    public static void appendQuoted(StringBuffer sb, String value) {
        synchronized (sb) {
            int firstChar = 0;
            for (; firstChar < value.length(); firstChar++) {
                char ch = value.charAt(firstChar);

                if (ch == '\\' || ch == '\"' || ch == ' ' || ch == '+' || ch == ';' || ch == '%'
                        || ch == '=' || ch == '\r' || ch == '\n' || ch == '\t' || ch == '\f' || ch == '\b') {
                    sb.append('\"');

                    // Opens the quote and copies the clean prefix; the loop below escapes from the
                    // first special character onward.
                    for (int i = 0; i < firstChar; i++) {
                        sb.append(value.charAt(i));
                    }

                    break;
                }
            }

            if (firstChar >= value.length()) {
                sb.append(value);
                return; // OK, no escape and quoting required
            }

            for (int i = firstChar; i < value.length(); i++) {
                char ch = value.charAt(i);

                switch (ch) {

                    case '\\':
                        sb.append("\\\\");
                        break;

                    case '\"':
                        sb.append("\\\"");
                        break;

                    case '\r':
                        sb.append("\\r");
                        break;

                    case '\f':
                        sb.append("\\f");
                        break;

                    case '\b':
                        sb.append("\\b");
                        break;

                    case '\n':
                        sb.append("\\n");
                        break;

                    case '\t':
                        sb.append("\\t");
                        break;

                    default:
                        sb.append(ch);
                        break;
                }
            }

            sb.append('\"');
        }
    }

    public static String unquote(String token) {
        if (token == null) {
            return null; // null for null. null != ""
        }

        if (token.length() < 2) {
            return token; // length does not allow to contain quotes on both sides (e.g. one quote and one char)
        }

        char quoteChar = token.charAt(0);
        // A token whose two ends differ or are not quote characters, such as "abc', comes back
        // unchanged.
        if ((quoteChar != token.charAt(token.length() - 1)) ||
                (quoteChar != '\"' && quoteChar != '\'')) {

            return token; // token is not quoted with quote chars on both ends
        }
        // extract content between quotes

        StringBuffer sb = new StringBuffer(token.length() - 2);
        boolean escaping = false;

        synchronized (sb) {

            for (int i = 1; i < token.length() - 1; i++) {
                char ch = token.charAt(i);

                if (escaping) {
                    switch (ch) {

                        case 'n':
                            sb.append('\n');
                            break;

                        case 'r':
                            sb.append('\r');
                            break;

                        case 'f':
                            sb.append('\f');
                            break;

                        case 'b':
                            sb.append('\b');
                            break;

                        case 't':
                            sb.append('\t');
                            break;

                        case 'u':        //  Unicode sequence \\uHHHH (H are hex digits)
                            char unicodeChar = (char) ((TypeUtil.convertHexDigit((byte) token.charAt(++i)) << 12) + (TypeUtil
                                    .convertHexDigit((byte) token.charAt(++i)) << 8) + (TypeUtil.convertHexDigit((byte)
                                    token.charAt(++i)) << 4) + (TypeUtil.convertHexDigit((byte) token.charAt(++i))));

                            sb.append(unicodeChar);
                            break;

                        default:
                            sb.append(ch);
                            break;

                    }

                    escaping = false;
                } else {
                    if (ch == '\\') {
                        // The backslash is dropped and the next character goes through the branch
                        // above. A backslash just before the closing quote yields nothing.
                        escaping = true;
                    } else {
                        sb.append(ch);
                    }
                }
            }

            return sb.toString();
        }

    }

}
