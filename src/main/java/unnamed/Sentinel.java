/*
 * Abstract type with one no-op instance, NONE, and an empty Marker interface.
 */
package unnamed;

public abstract class Sentinel {
    public static final Sentinel  NONE = new Sentinel() {};

    public interface Marker{}
}
