package unnamed;

import org.opencv.core.Point;

/**
 * A contour point as OpenCV's Point: corner detection hands these out in downscaled pixels.
 */
public class ContourPoint extends Point {
    /**
     * Coordinates stay in the downscaled image's pixels; nothing here rescales them.
     */
    public ContourPoint(double x, double y) {
        super(x, y);
    }
}
