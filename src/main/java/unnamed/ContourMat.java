package unnamed;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;

/**
 * One contour found by Imgproc.findContours: a column of integer points (OpenCV's MatOfPoint).
 */
public class ContourMat extends MatOfPoint {
    /**
     * m should hold CV_32SC2 elements; MatOfPoint rejects other non-empty types.
     */
    public ContourMat(Mat m) {
        super(m);
    }
}
