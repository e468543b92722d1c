package unnamed;

import org.opencv.core.CvType;

/**
 * The OpenCV Mat element types the corner detection uses (OpenCV's CvType).
 */
public final class MatTypes {
    /** Two 32-bit ints per element, as a contour's integer points. */
    public static final int CV_32SC2 = CvType.CV_32SC2;
    /** Two 32-bit floats per element, as the points of a MatOfPoint2f. */
    public static final int POINT_TYPE = CvType.CV_32FC2;

    private MatTypes() {
    }

    /**
     * Same as CvType.makeType, e.g. depth CV_32S with 2 channels gives CV_32SC2.
     */
    public static int makeType(int depth, int channels) {
        return CvType.makeType(depth, channels);
    }
}
