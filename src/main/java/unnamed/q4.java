package unnamed;

/**
 * Obfuscated library type: the presenter ItemBridge registers and looks items up by.
 */
public class q4 {
}
