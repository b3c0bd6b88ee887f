/*
 * Loads from a THREDDS catalog an index of EMEP datasets by period type (year, month or day) and
 * year, plus the variables each type offers, grouped into gases, ozone and deposition. The
 * constructor does all the work: it reads the catalog, builds each dataset's OPeNDAP address,
 * files it under its type and year, then opens the newest dataset of each type to find which known
 * variables it contains. Any failure shows an error dialog and leaves isEmpty true, so callers
 * should check isEmpty before using the getters.
 */
package mare.emep;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JOptionPane;

import thredds.client.catalog.Catalog;
import thredds.client.catalog.Dataset;
import thredds.client.catalog.Service;
import thredds.client.catalog.builder.CatalogBuilder;

import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDatasets;

class MetaDatabase {

    /**
     * Period type to a map of year to dataset URL.
     */
    private Map<String, Map<Integer, String>> toc = null;
    /**
     * Period type to a map of display name to variable, filled by setVarNames in insertion order.
     */
    private Map<String, Map<String, Variable>> var_gases = null;
    private Map<String, Map<String, Variable>> var_ozone = null;
    private Map<String, Map<String, Variable>> var_deposition = null;

    public static final String[] compaunds = {"gases", "ozone", "deposition"};
    public static final String[] typeOfData = {"year", "month", "day"};
    /**
     * True until the constructor finishes a full load; a failed setVarNames also sets it back.
     */
    public boolean isEmpty = true;

    public MetaDatabase(String catalog_url) {

        // The fields are always null when the constructor starts, so this creates the three
        // per-type maps; reverseOrder makes iteration start at the newest year.
        if (toc == null) {
            toc = new HashMap<>();
            toc.put(typeOfData[0], new TreeMap<Integer, String>(Collections.reverseOrder()));
            toc.put(typeOfData[1], new TreeMap<Integer, String>(Collections.reverseOrder()));
            toc.put(typeOfData[2], new TreeMap<Integer, String>(Collections.reverseOrder()));
        } else {
            for (Map<Integer, String> map : toc.values()) {
                map.clear();
            }
        }

        if (var_gases == null) {
            var_gases = new HashMap<>();
            var_gases.put(typeOfData[0], new LinkedHashMap<String, Variable>());
            var_gases.put(typeOfData[1], new LinkedHashMap<String, Variable>());
            var_gases.put(typeOfData[2], new LinkedHashMap<String, Variable>());
        } else {
            for (Map<String, Variable> map : var_gases.values()) {
                map.clear();
            }
        }

        if (var_ozone == null) {
            var_ozone = new HashMap<>();
            var_ozone.put(typeOfData[0], new LinkedHashMap<String, Variable>());
            var_ozone.put(typeOfData[1], new LinkedHashMap<String, Variable>());
            var_ozone.put(typeOfData[2], new LinkedHashMap<String, Variable>());
        } else {
            for (Map<String, Variable> map : var_ozone.values()) {
                map.clear();
            }
        }

        if (var_deposition == null) {
            var_deposition = new HashMap<>();
            var_deposition.put(typeOfData[0], new LinkedHashMap<String, Variable>());
            var_deposition.put(typeOfData[1], new LinkedHashMap<String, Variable>());
            var_deposition.put(typeOfData[2], new LinkedHashMap<String, Variable>());
        } else {
            for (Map<String, Variable> map : var_deposition.values()) {
                map.clear();
            }
        }
        
        isEmpty = true;
        try {
            
            CatalogBuilder catBuilder = new CatalogBuilder();
            Catalog cat = catBuilder.buildFromLocation(catalog_url, null);
            URI uri = cat.getBaseURI();

            // поиск базового адреса opendap запросов
            String base = "";
            // Only services nested one level under each top-level service are scanned; with
            // several OPeNDAP services the last base wins, with none the base stays empty.
            List<Service> services = cat.getServices();
            for (Service service : services) {
                List<Service> child_services = service.getNestedServices();
                for (Service child_service : child_services) {
                    if (child_service.getServiceTypeName().toLowerCase().equals("opendap")) {
                        base = child_service.getBase();
                    }
                }
            }

            for (Dataset ds : cat.getDatasets()) {
                for (Dataset child_ds : ds.getDatasets()) {
                    // Scheme and host come from the catalog, then the OPeNDAP base path and the
                    // dataset path; only datasets one level below the catalog's top datasets are
                    // indexed.
                    String ds_url = String.format("%s://%s%s%s", uri.getScheme(), uri.getAuthority(), base, child_ds.getUrlPath());
                    for (String type : typeOfData) {
                        // The first of year, month, day found followed by a dot decides the type,
                        // and the four characters after the dot must be the year: for a path
                        // containing "month.2015", ib moves past "month." and the key is 2015.
                        int ib = ds_url.indexOf(type + ".", 0);
                        if (ib > 0) {  // Всегда перед годом стоит тип данных и точка после него
                            ib = ib + type.length() + 1;
                            // Non-digit or missing characters throw here, which aborts the whole
                            // load through the catch below.
                            Integer year = Integer.valueOf(ds_url.substring(ib, ib+4));
                            // A later dataset with the same type and year replaces the earlier
                            // one.
                            toc.get(type).put(year, ds_url);
                            break;
                        }
                    }
                }
            }

            // получение названий переменных для каждого url с данными
            // isEmpty is set false here. A failed setVarNames sets it back to true, and any
            // exception sets it true in the catch below and shows an error dialog.
            isEmpty = false;
            for (String type : typeOfData) {
                // Element 0 is the newest year because of the reverse ordering, so variables come
                // from the most recent dataset of each type; a type with no datasets throws and
                // fails the load.
                setVarNames(type, toc.get(type).values().toArray()[0].toString());
            }
        } catch(Exception e) {
            isEmpty = true;
            JOptionPane.showMessageDialog(null, "Error reading from \n" + catalog_url, "", JOptionPane.ERROR_MESSAGE);
        }
    }

    void setVarNames(String periodOfTime, String ds_url) {

        // The file is closed when the block ends, whether or not the lookups succeed.
        try (NetcdfFile nc = NetcdfDatasets.openFile(ds_url, null)) {
            // Keys of the name table are variable names in the file and values are the names used
            // as keys here; names missing from the file are skipped.
            for (String name : Opendap_emep.gases_and_aerosols.keySet()) {
                Variable v = nc.findVariable(name);
                if (v != null) {
                    var_gases.get(periodOfTime).put(Opendap_emep.gases_and_aerosols.get(name), v);
                }
            }
            for (String name : Opendap_emep.ozone.keySet()) {
                Variable v = nc.findVariable(name);
                if (v != null) {
                    var_ozone.get(periodOfTime).put(Opendap_emep.ozone.get(name), v);
                }
            }
            for (String name : Opendap_emep.deposition.keySet()) {
                Variable v = nc.findVariable(name);
                if (v != null) {
                    var_deposition.get(periodOfTime).put(Opendap_emep.deposition.get(name), v);
                }
            }
        } catch (Exception e) {
            // The failure is reported but not rethrown. isEmpty is set true so callers
            // do not use the variable maps as loaded.
            isEmpty = true;
            JOptionPane.showMessageDialog(null, "Error. Cannot open remote dataset " + ds_url, "", JOptionPane.ERROR_MESSAGE);
        }
    }

    Set<Integer> getYears(String periodOfTime) {
        // Years come in descending order; a period type not in the index gives a
        // NullPointerException.
        return toc.get(periodOfTime).keySet();
    }

    /**
     * Returns the stored map itself, so changes by a caller alter the index.
     */
    Map<Integer, String> getTOC(String periodOfTime) {
        return toc.get(periodOfTime);
    }

    /**
     * Matches by substring, tested in the order gases, ozone, deposition; an unmatched group or an
     * unknown period gives null.
     */
    Map<String, Variable> getVariables(String varGroup, String periodOfTime) {

        if (varGroup.contains("gases")) {
            return var_gases.get(periodOfTime);
        } else if (varGroup.contains("ozone")) {
            return var_ozone.get(periodOfTime);
        } else if (varGroup.contains("deposition")) {
            return var_deposition.get(periodOfTime);
        } else {
            return null;
        }
    }
}
