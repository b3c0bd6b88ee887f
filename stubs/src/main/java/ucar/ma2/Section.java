// Replacement for netCDF-Java's ucar.ma2.Section, written from this project's callers; not Unidata's code.
package ucar.ma2;

import java.util.Arrays;
import java.util.List;

/**
 * A hyperslab: one Range per dimension, in the variable's dimension order.
 */
public class Section {

    private final List<Range> ranges;

    public Section(Range... ranges) {
        this.ranges = Arrays.asList(ranges);
    }

    public List<Range> getRanges() {
        return ranges;
    }
}
