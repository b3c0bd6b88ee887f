// Replacement for netCDF-Java's ucar.ma2.Index, written from this project's callers; not Unidata's code.
package ucar.ma2;

/**
 * Position in a row-major Array.
 */
public class Index {

    private final int[] stride;
    private int element = 0;

    Index(int[] shape) {
        stride = new int[shape.length];
        int product = 1;
        for (int i = shape.length - 1; i >= 0; i--) {
            stride[i] = product;
            product *= shape[i];
        }
    }

    public Index set(int v0, int v1, int v2) {
        element = v0 * stride[0] + v1 * stride[1] + v2 * stride[2];
        return this;
    }

    int currentElement() {
        return element;
    }
}
