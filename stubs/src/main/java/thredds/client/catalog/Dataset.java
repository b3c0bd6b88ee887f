// Replacement for netCDF-Java 5's thredds.client.catalog.Dataset, written from this project's callers; not Unidata's code.
package thredds.client.catalog;

import java.util.List;

/**
 * A dataset or catalogRef element of a catalog. A catalogRef is not followed: it has no urlPath
 * and no children.
 */
public class Dataset {

    private final String urlPath;
    private final List<Dataset> datasets;

    public Dataset(String urlPath, List<Dataset> datasets) {
        this.urlPath = urlPath;
        this.datasets = datasets;
    }

    /** The urlPath attribute, or that of the first access element; null if neither exists. */
    public String getUrlPath() {
        return urlPath;
    }

    /** The nested dataset and catalogRef elements. */
    public List<Dataset> getDatasets() {
        return datasets;
    }
}
