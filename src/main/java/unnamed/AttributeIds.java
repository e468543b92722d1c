/*
 * Holds one shared array of thirteen consecutive integer identifiers for callers to index.
 */
package unnamed;

public final class AttributeIds {
    public static final int[] ATTRIBUTE_IDS = {2130969547, 2130969548, 2130969549, 2130969550, 2130969551, 2130969552, 2130969553, 2130969554, 2130969555, 2130969556, 2130969557, 2130969558, 2130969559};
}
