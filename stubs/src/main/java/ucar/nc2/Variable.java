// Replacement for netCDF-Java's ucar.nc2.Variable, written from this project's callers; not Unidata's code.
package ucar.nc2;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import ucar.ma2.Array;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.Range;
import ucar.ma2.Section;

/**
 * A top-level array or Grid of a DAP2 dataset. Name, units and description stay usable after the
 * dataset is closed.
 */
public class Variable {

    private final String location;
    private final String name;
    final String type;
    final int[] shape;
    private final Map<String, String> attributes;

    Variable(String location, String name, String type, int[] shape, Map<String, String> attributes) {
        this.location = location;
        this.name = name;
        this.type = type;
        this.shape = shape;
        this.attributes = attributes;
    }

    public String getFullName() {
        return name;
    }

    public String getUnitsString() {
        String units = attributes.get("units");
        return (units == null) ? null : units.trim();
    }

    public String getDescription() {
        for (String key : new String[] {"long_name", "description", "title", "standard_name"}) {
            if (attributes.containsKey(key)) {
                return attributes.get(key);
            }
        }
        return null;
    }

    public int[] getShape() {
        return shape.clone();
    }

    /**
     * Reads the hyperslab over DAP2: GET &lt;location&gt;.dods?name[first:1:last]... .
     */
    public Array read(Section section) throws IOException, InvalidRangeException {
        List<Range> ranges = section.getRanges();
        if (ranges.size() != shape.length) {
            throw new InvalidRangeException(name + " has rank " + shape.length + ", section has " + ranges.size());
        }
        StringBuilder ce = new StringBuilder(name);
        int[] count = new int[shape.length];
        int n = 1;
        for (int i = 0; i < shape.length; i++) {
            Range r = ranges.get(i);
            if (r.last() >= shape[i]) {
                throw new InvalidRangeException(name + ": index " + r.last() + " beyond dimension length " + shape[i]);
            }
            // Each range goes to the server with stride 1, so any stride the section's ranges
            // carry is not applied, whereas netCDF-Java's Variable.read returns only every
            // stride-th element.
            ce.append("%5B").append(r.first()).append("%3A1%3A").append(r.last()).append("%5D");
            count[i] = r.length();
            n *= count[i];
        }
        return new Array(count, Dap2.readData(location + ".dods?" + ce, type, n));
    }
}
