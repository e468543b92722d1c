package unnamed;

/**
 * Obfuscated library type: the view holder ItemBridge creates.
 */
public class g5 {
}
