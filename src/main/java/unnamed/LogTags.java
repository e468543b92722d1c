/*
 * Exposes a shared tag string taken from another class's simple name.
 */
package unnamed;

public class LogTags {

    public static final String TAG = w0.class.getSimpleName();
}
