package unnamed;

import org.opencv.core.Mat;

public class IndexMat extends Mat {
    public IndexMat(int... values) {
        // An empty argument list leaves the matrix unallocated.
        if (values.length != 0) {
            int length = values.length / 1;
            if (length > 0) {
                // Allocates one column with length rows before the values are copied in.
                Mat.n_create(this.a, length, 1, MatTypes.makeType(4, 1));
            }
            e(0, 0, values);
        }
    }
}
