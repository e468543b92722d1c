/*
 * Builds a single-column OpenCV integer matrix with one row per given value; with no values
 * nothing is allocated or stored.
 */
package unnamed;

import org.opencv.core.MatOfInt;

public class IndexMat extends MatOfInt {
    public IndexMat(int... values) {
        if (values.length != 0) {
            int length = values.length / 1;
            if (length > 0) {
                create(length, 1, MatTypes.makeType(4, 1));
            }
            put(0, 0, values);
        }
    }
}
