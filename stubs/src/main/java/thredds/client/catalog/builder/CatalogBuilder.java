// Replacement for netCDF-Java 5's thredds.client.catalog.builder.CatalogBuilder, written from this project's callers
// and the public THREDDS catalog format; not Unidata's code.
package thredds.client.catalog.builder;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import thredds.client.catalog.Catalog;
import thredds.client.catalog.Dataset;
import thredds.client.catalog.Service;

public class CatalogBuilder {

    /**
     * Reads a THREDDS catalog XML from a URL (resolved against baseURI when that is given).
     * Returns null if it cannot be read or parsed.
     */
    public Catalog buildFromLocation(String location, URI baseURI) {
        try {
            URI uri = (baseURI == null) ? new URI(location) : baseURI.resolve(location);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element root = factory.newDocumentBuilder().parse(uri.toString()).getDocumentElement();
            return new Catalog(uri, services(root), datasets(root));
        } catch (Exception e) {
            // Any failure only prints a line to standard error and gives null; netCDF-Java's
            // builder also returns null on a fatal error, but it keeps the messages for
            // getErrorMessage, which this stub does not have.
            System.err.println("Cannot read catalog " + location + ": " + e);
            return null;
        }
    }

    private static List<Service> services(Element parent) {
        List<Service> res = new ArrayList<>();
        for (Element e : children(parent, "service")) {
            res.add(new Service(e.getAttribute("serviceType"), e.getAttribute("base"), services(e)));
        }
        return res;
    }

    private static List<Dataset> datasets(Element parent) {
        List<Dataset> res = new ArrayList<>();
        for (Element e : children(parent, "dataset", "catalogRef")) {
            String urlPath = e.getAttribute("urlPath");
            for (Element access : children(e, "access")) {
                if (urlPath.isEmpty()) {
                    urlPath = access.getAttribute("urlPath");
                }
            }
            res.add(new Dataset(urlPath.isEmpty() ? null : urlPath, datasets(e)));
        }
        return res;
    }

    private static List<Element> children(Element parent, String... names) {
        List<Element> res = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                for (String name : names) {
                    if (name.equals(n.getLocalName())) {
                        res.add((Element) n);
                    }
                }
            }
        }
        return res;
    }
}
