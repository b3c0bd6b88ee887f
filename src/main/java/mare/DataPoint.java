/*
 * Holds one value at a given depth, plus a flag that marks whether the point is included.
 */
package mare;

import java.io.Serializable;

/**
 * A concentration/deposition point data object.
 */

public class DataPoint implements Serializable {
    
    private static final long serialVersionUID = 9223372036854224804L;
    public boolean include;
    public double depth;
    public double value;
    
    public DataPoint(double depth, double value, boolean include) {
        this.depth = depth;
        this.value = value;
        this.include = include;
    }
    
}
