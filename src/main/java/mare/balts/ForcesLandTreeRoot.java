package mare.balts;

/**
 * User object of the root of the land loads tree: the region-by-variable matrix. A JavaBean, so
 * that the tree is saved and read with XMLEncoder/XMLDecoder in the .balts files.
 */
public class ForcesLandTreeRoot {
    private String name = null;
    private double[][] data = null;

    public ForcesLandTreeRoot() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the root's own matrix (not a copy); its rows are replaced in place.
     */
    public double[][] getData() {
        return data;
    }

    public void setData(double[][] data) {
        this.data = data;
    }

    /** The tree label. */
    public String toString() {
        return name;
    }
}
