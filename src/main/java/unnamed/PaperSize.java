package unnamed;

/**
 * A page's paper size, in the units the document stores with it (inches by default).
 */
public class PaperSize {
    /**
     * Mutable and unchecked: zero or negative sizes are stored as given.
     */
    public float width;
    public float height;

    public PaperSize(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
