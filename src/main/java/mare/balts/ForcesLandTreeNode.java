package mare.balts;

/**
 * User object of a basin or country node in the land loads tree. A JavaBean, so that the tree
 * is saved and read with XMLEncoder/XMLDecoder in the .balts files.
 */
public class ForcesLandTreeNode {
    private String name = null;
    private double[] data = null;

    public ForcesLandTreeNode() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the node's own array (not a copy); callers sum into it in place.
     */
    public double[] getData() {
        return data;
    }

    public void setData(double[] data) {
        this.data = data;
    }

    /** The tree label. */
    public String toString() {
        return name;
    }
}
