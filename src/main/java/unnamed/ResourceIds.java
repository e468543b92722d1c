/*
 * Holds one int constant in a shared array.
 */
package unnamed;

public final class ResourceIds {

    public static final int[] ids = new int[]{
            2130969317
    };
}
