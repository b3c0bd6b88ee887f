/*
 * Reads EMEP air-quality model output from a THREDDS server over OPeNDAP and lists the report
 * catalogs and variable labels the query panel offers. The static maps pair report labels with
 * catalog URLs, and NetCDF variable names with readable labels. getVarNames, getData and
 * getTimeSeries each open the dataset at the given URL, read one subset and close it again before
 * returning, so no connection state is kept between calls. getData returns one time step as a
 * lon-by-lat grid; getTimeSeries returns every time step at one grid cell. Read failures are
 * printed and end in a null or partial result rather than an exception.
 */
package mare.emep;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import mare.Global;

import ucar.ma2.Array;
import ucar.ma2.Index;
import ucar.ma2.Range;
import ucar.ma2.Section;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDatasets;

public class Opendap_emep {
    /**
     * Keys are the report labels shown in the report combo. LinkedHashMap keeps insertion order,
     * so the first entry here is the one QueryPanel selects by default. Values are THREDDS catalog
     * URLs on Global.THREDDSserverURL, not OPeNDAP data URLs.
     */
    public static final Map<String, String> emepReporting = new LinkedHashMap<String, String>() {{
        put("1/2022", Global.THREDDSserverURL + "/thredds/catalog/data/EMEP/2022_Reporting/catalog.xml");
        put("1/2021", Global.THREDDSserverURL + "/thredds/catalog/data/EMEP/2021_Reporting/catalog.xml");
        put("1/2020", Global.THREDDSserverURL + "/thredds/catalog/data/EMEP/2020_Reporting/catalog.xml");
        put("1/2019", Global.THREDDSserverURL + "/thredds/catalog/data/EMEP/2019_Reporting/catalog.xml");
        put("1/2018", Global.THREDDSserverURL + "/thredds/catalog/data/EMEP/2018_Reporting/catalog.xml");
    }};

    /**
     * Maps each surface-concentration variable name to the label shown for it; insertion order is
     * the display order.
     */
    public static final Map<String, String> gases_and_aerosols = new LinkedHashMap<String, String>() {
        {
            put("SURF_ug_SO2", "SO2");
            put("SURF_ug_SO4", "SO4");
            put("SURF_ug_NO2", "NO2");
            put("SURF_ug_NH3", "NH3");
            put("SURF_ugN_NOX", "Nitrogen Oxides NOx (NO2+NO)");
            put("SURF_ugN_RDN", "Reduced Nitrogen NHx (NH3+NH4+)");
            put("SURF_ugN_OXN", "Oxidised Nitrogen OxN (HNO3+NO3)");
            put("SURF_ug_NO3_F", "fine NO3");
            put("SURF_ug_NO3_C", "coarse NO3");
            put("SURF_ug_NH4_F", "fine NH4 (includes partition of coarse NH4)");
            put("SURF_ug_PM10", "PM10 dry");
            put("SURF_ug_PM25", "PM2.5 dry");
            put("SURF_ug_PM10_rh50", "PM10 including PMwater at rh=50%");
            put("SURF_ug_PM25_rh50", "PM2.5 including PMwater at rh=50%");
            put("SURF_PM25water", "PM2.5 water at rh=50%");
            put("SURF_ug_PMCO", "PMco");
            put("SURF_ug_PPM25", "PPM2.5");
            put("SURF_ug_PPM_C", "PPMco");
            put("SURF_ug_SS", "Sea Salt");
            put("SURF_ug_DUST", "Dust");
            put("SURF_ug_ECCOARSE", "Coarse Elemental Carbon");
            put("SURF_ug_ECFINE", "Fine Elemental Carbon");
            put("SURF_ug_OMCOARSE", "Coarse Organic Matter");
            put("SURF_ug_PART_OM_F", "Fine Particulate Organic Matter");
        }
    };

    /**
     * Maps ozone metric variable names to readable labels, in display order.
     */
    public static final Map<String, String> ozone = new LinkedHashMap<String, String>() {
        {
            put("SURF_ppb_O3", "O3");
            put("SURF_MAXO3", "MAXO3");
            put("SOMO35", "Ozone Means over 35 ppb");
            put("EUAOT40_Forests", "Accumulated Ozone over 40 ppb for forest");
            put("EUAOT40_Crops", "Accumulated Ozone over 40 ppb for agricultural crops");
            put("MMAOT40_IAM_DF", "Accumulated Ozone over 40 ppb for decidous forest at upper canopy");
            put("MMAOT40_IAM_CR", "Accumulated Ozone over 40 ppb over growing season for wheat");
            put("POD1_IAM_DF", "Ozone Fluxes for deciduous forests (POD1 gen forest)");
            put("POD3_IAM_CR", "Ozone Fluxes for growing season (POD3 gen crops)");
        }
    };

    /**
     * Maps dry and wet deposition variable names, plus precipitation, to readable labels;
     * getVarNames probes the dataset with these keys.
     */
    public static final Map<String, String> deposition = new LinkedHashMap<String, String>() {
        {
            put("DDEP_SOX_m2Grid", "Dry deposition of oxidized sulphur per m2 grid");
            put("DDEP_SOX_m2Conif", "Dry deposition of oxidized sulphur per m2 Coniferous Forest");
            put("DDEP_SOX_m2Decid", "Dry deposition of oxidized sulphur per m2 Decidous Forest");
            put("DDEP_SOX_m2Seminat", "Dry deposition of oxidized sulphur per m2 Seminatural");
            put("WDEP_SOX", "Wet deposition of oxidized sulphur");
            put("DDEP_OXN_m2Grid", "Dry deposition of oxidized nitrogen per m2 grid");
            put("DDEP_OXN_m2Conif", "Dry deposition of oxidized nitrogen per m2 Coniferous Forest");
            put("DDEP_OXN_m2Decid", "Dry deposition of oxidized nitrogen per m2 Decidous Forest");
            put("DDEP_OXN_m2Seminat", "Dry deposition of oxidized nitrogen per m2 Seminatural");
            put("WDEP_OXN", "Wet deposition of oxidized nitrogen");
            put("DDEP_RDN_m2Grid", "Dry deposition of reduced nitrogen per m2 grid");
            put("DDEP_RDN_m2Conif", "Dry deposition of reduced nitrogen per m2 Coniferous Forest");
            put("DDEP_RDN_m2Decid", "Dry deposition of reduced nitrogen per m2 Decidous Forest");
            put("DDEP_RDN_m2Seminat", "Dry deposition of reduced nitrogen per m2 Seminatural");
            put("WDEP_RDN", "Wet deposition of reduced nitrogen");
            put("WDEP_PREC", "Precipitation");
        }
    };
    /**
     * OPeNDAP (dodsC) endpoints of one monthly and one daily file; a threddsServer system property
     * replaces Global.THREDDSserverURL as the host part. Only main uses them here.
     */
    static String url_month = System.getProperty("threddsServer", Global.THREDDSserverURL) + "/thredds/dodsC/data/EMEP/2020_Reporting/EMEP01_rv4_35_month.2019met_2018emis.nc";
    static String url_day = System.getProperty("threddsServer", Global.THREDDSserverURL) + "/thredds/dodsC/data/EMEP/2020_Reporting/EMEP01_rv4_35_day.2019met_2018emis.nc";

    /**
     * Returns one "name,units,label,description" string per deposition key that the dataset holds,
     * in the map's order; keys missing from the file are skipped. If opening or reading fails, the
     * list gathered so far is returned, which is empty when the open itself fails.
     */
    public static List<String> getVarNames(String url) {
        List<String> res = new ArrayList<>();
        try (NetcdfFile nc = NetcdfDatasets.openFile(url, null)) {
            // Iterate over keys in deposition map
            for (String name : deposition.keySet()) {
                Variable v = nc.findVariable(name);
                if (v != null) {
                    res.add(String.format("%s,%s,%s,%s", name, v.getUnitsString(), deposition.get(name), v.getDescription()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Reads time index i_time of a variable laid out as (time, lat, lon) and returns it as
     * res[lon][lat]. On any failure, including an unknown variable name that leaves v null, the
     * error is printed, a dialog is shown and null is returned.
     */
    public static double[][] getData(String url, String variableName, int i_time) {

        double[][] res = null;
        try (NetcdfFile nc = NetcdfDatasets.openFile(url, null)) {
            // Read variable
            Variable v = nc.findVariable(variableName);

            // Define the ranges for subsetting
            Range timeRange = new Range("time", i_time, i_time); // Specific time index
            // Range bounds are inclusive, so this fixed window is 520 latitude rows by 1200
            // longitude columns whatever the grid size.
            Range latRange = new Range("lat", 0, 519);
            Range lonRange = new Range("lon", 0, 1199);

            // Create a section using the defined ranges
            Section section = new Section(timeRange, latRange, lonRange);

            // Read subset data
            Array data = v.read(section);

            // Convert the subset to a 2D double array indexed [lon][lat]
            int[] shape = data.getShape();
            Index index = data.getIndex();
            // The section keeps the time axis with length 1, so shape is [1, 520, 1200] and res
            // becomes 1200 by 520; lat and lon swap places here.
            res = new double[shape[2]][shape[1]];

            for (int i_lat = 0; i_lat < shape[1]; i_lat++) {
                for (int i_lon = 0; i_lon < shape[2]; i_lon++) {
                    // Index.set takes (time, lat, lon) in the variable's axis order; the time
                    // position is 0 because only one step was read.
                    res[i_lon][i_lat] = data.getDouble(index.set(0, i_lat, i_lon));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, "Error. Cannot open remote dataset " + url, "", JOptionPane.ERROR_MESSAGE);

        }
        return res;
    }

    /**
     * Returns the whole time axis at one cell, with x as the longitude index and y as the latitude
     * index. For x=10, y=20 it reads v[t][20][10] for every t, so the result length equals the
     * variable's time dimension. Failures print, show a dialog and return null.
     */
    public static double[] getTimeSeries(String url, String variableName, int x, int y) {
        double[] res = null;

        try (NetcdfFile nc = NetcdfDatasets.openFile(url, null)) {

            // Read variable
            Variable v = nc.findVariable(variableName);
            int[] shape = v.getShape();

            // Define the ranges for subsetting
            Range timeRange = new Range("time", 0, shape[0] - 1); // Full time dimension
            Range latRange = new Range("lat", y, y);
            Range lonRange = new Range("lon", x, x);

            // Create a section using the defined ranges
            Section section = new Section(timeRange, latRange, lonRange);

            // Read subset data
            Array data = v.read(section);
            Index index = data.getIndex();
            res = new double[shape[0]];

            for (int t = 0; t < shape[0]; t++) {
                // The lat and lon axes of the subset have length 1, so only the time position
                // varies.
                res[t] = data.getDouble(index.set(t, 0, 0));
            }
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, "Error. Cannot open remote dataset " + url, "", JOptionPane.ERROR_MESSAGE);
        }

        return res;
    }

    /**
     * Runs one time-series read on the daily file as a connectivity check; the values are
     * discarded and "done." is printed even when the read failed.
     */
    public static void main(String[] args) {

        getTimeSeries(url_day, "DDEP_SOX_m2Grid", 10, 20);
        System.out.println("done.");

    }
}
