/*
 * Holds one shared Token built from two empty strings, reused by every caller.
 */
package unnamed;

import org.scribe.model.Token;

public class EmptyTokens {

    public static final Token EMPTY = new Token("", "");

}
