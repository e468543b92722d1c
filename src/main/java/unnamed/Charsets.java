package unnamed;

/**
 * Charset names passed to String.getBytes(String).
 */
public final class Charsets {

    /**
     * The app's text encoding; ScannerUtils.encodeBytes falls back to the platform default only
     * if the name is rejected.
     */
    public static final String DEFAULT = "UTF-8";

    /**
     * Not instantiable; the class only holds constants.
     */
    private Charsets() {
    }
}
