// Replacement for netCDF-Java's ucar.ma2.Range, written from this project's callers; not Unidata's code.
package ucar.ma2;

/**
 * An index range first..last (both inclusive, stride 1) along one dimension. The name is a label
 * only.
 */
public class Range {

    private final String name;
    private final int first;
    private final int last;

    public Range(String name, int first, int last) throws InvalidRangeException {
        if (first < 0 || last < first) {
            throw new InvalidRangeException("bad range " + name + " " + first + ":" + last);
        }
        this.name = name;
        this.first = first;
        this.last = last;
    }

    public String getName() {
        return name;
    }

    public int first() {
        return first;
    }

    public int last() {
        return last;
    }

    public int length() {
        return last - first + 1;
    }
}
