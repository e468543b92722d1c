package unnamed;

/**
 * Obfuscated library type: the item ItemBridge finds, moves and creates view holders for.
 */
public class s4 {
}
