// Replacement for netCDF-Java 5's thredds.client.catalog.Service, written from this project's callers; not Unidata's code.
package thredds.client.catalog;

import java.util.List;

public class Service {

    private final String serviceTypeName;
    private final String base;
    private final List<Service> nestedServices;

    public Service(String serviceTypeName, String base, List<Service> nestedServices) {
        this.serviceTypeName = serviceTypeName;
        this.base = base;
        this.nestedServices = nestedServices;
    }

    /** The serviceType attribute as written, e.g. "OpenDAP" or "Compound". */
    public String getServiceTypeName() {
        return serviceTypeName;
    }

    public String getBase() {
        return base;
    }

    /** The service elements inside this one (of a Compound service). */
    public List<Service> getNestedServices() {
        return nestedServices;
    }
}
