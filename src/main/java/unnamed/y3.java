package unnamed;

/**
 * Obfuscated library type: ConfiguredInnerClass extends its inner class c, taking b and e[] as
 * arguments.
 */
public class y3 {

    public static class b {
    }

    /**
     * Not static: constructing c or a subclass needs an enclosing y3 instance.
     */
    public class c {
    }

    public static class e {
    }
}
