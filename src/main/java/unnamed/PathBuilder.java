package unnamed;

import android.content.SharedPreferences;

/**
 * The string concatenations and preference writes that the code spells as calls: each method is
 * the plain expression its name stands for ("a + b", "new StringBuilder(a)", a boolean saved in
 * the preferences).
 */
public final class PathBuilder {

    private PathBuilder() {
    }

    /** a + b. */
    public static String concat(String a, String b) {
        // A null operand becomes the text "null", as with Java's + on strings, so these helpers
        // never throw.
        return a + b;
    }

    /** a + b + c, e.g. a folder path, "/" and a folder name. */
    public static String join(String a, String b, String c) {
        return a + b + c;
    }

    /** The name with the extension appended, e.g. "Scan" and ".pdf" give "Scan.pdf". */
    public static String addExtension(String name, String extension) {
        return name + extension;
    }

    /** The name with the suffix appended, e.g. "Scan" and ".pdf" give "Scan.pdf". */
    public static String withSuffix(String name, String suffix) {
        return name + suffix;
    }

    /** The name with the suffix appended, e.g. "Scan" and "(1)" give "Scan(1)". */
    public static String appendSuffix(String name, String suffix) {
        return name + suffix;
    }

    /**
     * s.substring(beginIndex, s.length() + endOffset): an endOffset of -1 drops the last
     * character, e.g. the trailing dot of "host.".
     */
    public static String stripSuffix(String s, int endOffset, int beginIndex) {
        // For example, "host." with beginIndex 0 and endOffset -1 gives "host"; an empty string
        // throws StringIndexOutOfBoundsException, because the end would be -1.
        return s.substring(beginIndex, s.length() + endOffset);
    }

    /** A builder starting with s. */
    public static StringBuilder builderOf(String s) {
        // Unlike concat, a null s throws NullPointerException here instead of becoming "null".
        return new StringBuilder(s);
    }

    /** A builder starting with s. */
    public static StringBuilder builderFrom(String s) {
        return new StringBuilder(s);
    }

    /** A builder starting with s. */
    public static StringBuilder wrap(String s) {
        return new StringBuilder(s);
    }

    /** A builder starting with s. */
    public static StringBuilder newBuilder(String s) {
        return new StringBuilder(s);
    }

    /** A builder holding a + b, to which the caller appends more. */
    public static StringBuilder newBuilder(String a, String b) {
        // A null a throws NullPointerException, while a null b is appended as "null".
        return new StringBuilder(a).append(b);
    }

    /** A builder holding a + b, to which the caller appends more. */
    public static StringBuilder concatToBuilder(String a, String b) {
        return new StringBuilder(a).append(b);
    }

    /**
     * The error for a class that was present at compile time but cannot be found now, carrying
     * the lookup's message and cause; the caller throws it.
     */
    public static NoClassDefFoundError wrap(ClassNotFoundException e) {
        // The original exception stays attached as the cause, so stack traces still show the
        // failed lookup.
        NoClassDefFoundError error = new NoClassDefFoundError(e.getMessage());
        error.initCause(e);
        return error;
    }

    /** Saves one boolean preference. */
    public static void putBoolean(SharedPreferences preferences, String key, boolean value) {
        // apply() changes the in-memory value at once and writes to disk asynchronously, reporting
        // no failure to the caller.
        preferences.edit().putBoolean(key, value).apply();
    }

}
