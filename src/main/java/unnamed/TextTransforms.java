package unnamed;

/**
 * String transforms such as StringReplacer.
 */
public final class TextTransforms {

    /**
     * Private so the holder class cannot be instantiated from outside.
     */
    private TextTransforms() {
    }

    /** Turns a string into another. */
    public interface Transform {

        String apply(String s);
    }
}
