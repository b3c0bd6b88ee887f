// Replacement for netCDF-Java's ucar.ma2.Array, written from this project's callers; not Unidata's code.
package ucar.ma2;

/**
 * A row-major block of numbers read from a variable, kept as doubles.
 */
public class Array {

    private final int[] shape;
    private final double[] storage;

    public Array(int[] shape, double[] storage) {
        this.shape = shape.clone();
        this.storage = storage;
    }

    public int[] getShape() {
        return shape.clone();
    }

    public Index getIndex() {
        return new Index(shape);
    }

    public double getDouble(Index index) {
        return storage[index.currentElement()];
    }
}
