package unnamed;

import org.opencv.core.MatOfPoint2f;

/**
 * A column of floating point contour points (OpenCV's MatOfPoint2f), as arcLength and
 * approxPolyDP take them.
 */
public class PointMat extends MatOfPoint2f {
    public PointMat() {
        super();
    }

    /**
     * Builds the matrix from the given points, in their given order.
     */
    public PointMat(ContourPoint... points) {
        super(points);
    }
}
