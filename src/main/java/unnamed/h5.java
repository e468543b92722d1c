package unnamed;

/**
 * Obfuscated library type: the listener ItemBridge reports to.
 */
public class h5 {
}
