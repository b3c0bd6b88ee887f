// Replacement for netCDF-Java's ucar.ma2.InvalidRangeException, written from this project's callers; not Unidata's code.
package ucar.ma2;

public class InvalidRangeException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidRangeException(String message) {
        super(message);
    }
}
