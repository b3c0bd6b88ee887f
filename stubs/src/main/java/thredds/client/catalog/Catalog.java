// Replacement for netCDF-Java 5's thredds.client.catalog.Catalog, written from this project's callers; not Unidata's code.
package thredds.client.catalog;

import java.net.URI;
import java.util.List;

public class Catalog {

    private final URI baseURI;
    private final List<Service> services;
    private final List<Dataset> datasets;

    public Catalog(URI baseURI, List<Service> services, List<Dataset> datasets) {
        this.baseURI = baseURI;
        this.services = services;
        this.datasets = datasets;
    }

    /** Where the catalog was read from. */
    public URI getBaseURI() {
        return baseURI;
    }

    /** The catalog's top-level service elements. */
    public List<Service> getServices() {
        return services;
    }

    /** The catalog's top-level dataset and catalogRef elements. */
    public List<Dataset> getDatasets() {
        return datasets;
    }
}
