package standins;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the EMEP THREDDS server (not the real server), under /thredds.
 * <ul>
 * <li>{@code /thredds/catalog/data/EMEP/<R>_Reporting/catalog.xml}: the catalog of report year R: a
 * Compound service with a nested OpenDAP service at /thredds/dodsC/, and one dataset holding the
 * files {@code EMEP01_rv4_year.<Y>met_<Y>emis.nc} for Y = R-2 .. R-6 and the {@code month} and
 * {@code day} files for Y = R-2 and R-3.</li>
 * <li>{@code /thredds/dodsC/data/EMEP/<R>_Reporting/<file>.dds|.das|.dods[?constraint]}: the file
 * over DAP2. Its period and met year Y come from {@code _year.Y}, {@code _month.Y} or
 * {@code _day.Y} in the name; it holds coordinates time (1, 12, or the days of Y), lat (520 values,
 * 30.05..81.95) and lon (1200 values, -29.95..89.95), and each variable of {@link #VARIABLES} as a
 * Float32 Grid (time, lat, lon) with its units. A constraint projects variables with hyperslabs
 * {@code [start:stride:stop]}, {@code [start:stop]} or {@code [i]}.</li>
 * </ul>
 * The value of the k-th variable (k = 0, 1, ... in the order of {@link #VARIABLES}) at time step t
 * of n, latitude lat and longitude lon is
 * {@code (1 + (k % 5) / 2) * 1000 * exp(-((lat - 52)^2 + (lon - 12)^2) / 200) * (1 + sin(2 pi (t + 0.5) / n) / 2)}:
 * highest over central Europe (about 1 to 1000 over the map, the card's default palette), and for
 * months and days highest in spring.
 */
public class Thredds implements HttpHandler {

    /** Units, then the variables that have them. */
    private static final String[][] VARIABLES = {
            {"ug/m3", "SURF_ug_SO2", "SURF_ug_SO4", "SURF_ug_NO2", "SURF_ug_NH3", "SURF_ug_NO3_F", "SURF_ug_NO3_C",
                    "SURF_ug_NH4_F", "SURF_ug_PM10", "SURF_ug_PM25", "SURF_ug_PM10_rh50", "SURF_ug_PM25_rh50",
                    "SURF_PM25water", "SURF_ug_PMCO", "SURF_ug_PPM25", "SURF_ug_PPM_C", "SURF_ug_SS", "SURF_ug_DUST",
                    "SURF_ug_ECCOARSE", "SURF_ug_ECFINE", "SURF_ug_OMCOARSE", "SURF_ug_PART_OM_F"},
            {"ug(N)/m3", "SURF_ugN_NOX", "SURF_ugN_RDN", "SURF_ugN_OXN"},
            {"ppb", "SURF_ppb_O3", "SURF_MAXO3"},
            {"ppb.day", "SOMO35"},
            {"ppb.h", "EUAOT40_Forests", "EUAOT40_Crops", "MMAOT40_IAM_DF", "MMAOT40_IAM_CR"},
            {"mmole/m2", "POD1_IAM_DF", "POD3_IAM_CR"},
            {"mg(S)/m2", "DDEP_SOX_m2Grid", "DDEP_SOX_m2Conif", "DDEP_SOX_m2Decid", "DDEP_SOX_m2Seminat", "WDEP_SOX"},
            {"mg(N)/m2", "DDEP_OXN_m2Grid", "DDEP_OXN_m2Conif", "DDEP_OXN_m2Decid", "DDEP_OXN_m2Seminat", "WDEP_OXN",
                    "DDEP_RDN_m2Grid", "DDEP_RDN_m2Conif", "DDEP_RDN_m2Decid", "DDEP_RDN_m2Seminat", "WDEP_RDN"},
            {"mm", "WDEP_PREC"}};
    private static final Pattern REPORT = Pattern.compile("/thredds/catalog/data/EMEP/(\\d{4})_Reporting/catalog\\.xml");
    private static final Pattern DATASET = Pattern.compile("/thredds/dodsC/data/EMEP/\\d{4}_Reporting/[^/]*_(year|month|day)\\.(\\d{4})[^/]*\\.nc");
    private static final Pattern PROJECTION = Pattern.compile("(\\w+)(\\.\\w+)?((?:\\[[^\\]]*\\])*)");
    private static final Pattern SLAB = Pattern.compile("\\[(\\d+)(?::(\\d+))?(?::(\\d+))?\\]");
    private static final String[] COORDINATES = {"time", "lat", "lon"};
    private static final long MAX_VALUES = 20_000_000;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        exchange.getResponseHeaders().set("XDODS-Server", "opendap/3.7");
        Matcher report = REPORT.matcher(path);
        if (report.matches()) {
            Launcher.send(exchange, 200, "application/xml; charset=UTF-8", catalog(Integer.parseInt(report.group(1))).getBytes(StandardCharsets.UTF_8));
            return;
        }
        int dot = path.lastIndexOf('.');
        Matcher dataset = DATASET.matcher(path.substring(0, Math.max(dot, 0)));
        String suffix = path.substring(dot + 1);
        if (!dataset.matches() || !List.of("dds", "das", "dods").contains(suffix)) {
            error(exchange, 404, "No such dataset: " + path);
            return;
        }
        String name = path.substring(path.lastIndexOf('/') + 1, dot);
        int year = Integer.parseInt(dataset.group(2));
        int steps = dataset.group(1).equals("year") ? 1 : dataset.group(1).equals("month") ? 12 : Year.of(year).length();
        if (suffix.equals("das")) {
            exchange.getResponseHeaders().set("Content-Description", "dods-das");
            Launcher.sendText(exchange, 200, das(year));
            return;
        }
        String query = exchange.getRequestURI().getRawQuery();
        List<Projection> projections;
        try {
            projections = project(query == null ? "" : URLDecoder.decode(query, StandardCharsets.UTF_8), steps, year, suffix.equals("dods"));
        } catch (IllegalArgumentException e) {
            error(exchange, 400, e.getMessage());
            return;
        }
        StringBuilder dds = new StringBuilder("Dataset {\n");
        for (Projection p : projections) dds.append(p.declaration);
        dds.append("} ").append(name).append(";\n");
        if (suffix.equals("dds")) {
            exchange.getResponseHeaders().set("Content-Description", "dods-dds");
            Launcher.sendText(exchange, 200, dds.toString());
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(dds.append("\nData:\n").toString().getBytes(StandardCharsets.UTF_8));
        DataOutputStream out = new DataOutputStream(bytes);
        for (Projection p : projections) p.write(out);
        exchange.getResponseHeaders().set("Content-Description", "dods-data");
        Launcher.send(exchange, 200, "application/octet-stream", bytes.toByteArray());
    }

    private static String catalog(int report) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<catalog xmlns=\"http://www.unidata.ucar.edu/namespaces/thredds/InvCatalog/v1.0\" version=\"1.0.1\">\n"
                + " <service name=\"all\" serviceType=\"Compound\" base=\"\">\n"
                + "  <service name=\"odap\" serviceType=\"OpenDAP\" base=\"/thredds/dodsC/\"/>\n"
                + "  <service name=\"http\" serviceType=\"HTTPServer\" base=\"/thredds/fileServer/\"/>\n"
                + " </service>\n"
                + String.format(" <dataset name=\"EMEP/%d_Reporting\" ID=\"EMEP/%<d_Reporting\">\n", report)
                + "  <metadata inherited=\"true\"><serviceName>all</serviceName></metadata>\n");
        for (String period : new String[] {"year", "month", "day"}) {
            for (int year = report - 2; year >= report - (period.equals("year") ? 6 : 3); year--) {
                String file = String.format("EMEP01_rv4_%s.%dmet_%<demis.nc", period, year);
                xml.append(String.format("  <dataset name=\"%s\" ID=\"EMEP/%d_Reporting/%1$s\" urlPath=\"data/EMEP/%2$d_Reporting/%1$s\"/>\n", file, report));
            }
        }
        return xml.append(" </dataset>\n</catalog>\n").toString();
    }

    private static String das(int year) {
        StringBuilder das = new StringBuilder("Attributes {\n"
                + "    time {\n        String units \"days since " + year + "-01-01 00:00:00\";\n        String long_name \"time\";\n    }\n"
                + "    lat {\n        String units \"degrees_north\";\n    }\n"
                + "    lon {\n        String units \"degrees_east\";\n    }\n");
        for (String[] group : VARIABLES) {
            for (int i = 1; i < group.length; i++) {
                das.append("    ").append(group[i]).append(" {\n        String units \"").append(group[0])
                        .append("\";\n        Int32 _ChunkSizes 1, 520, 1200;\n    }\n");
            }
        }
        return das.append("    NC_GLOBAL {\n        String Conventions \"CF-1.6\";\n    }\n"
                + "    DODS_EXTRA {\n        String Unlimited_Dimension \"time\";\n    }\n}\n").toString();
    }

    /** The projections of a constraint (all variables when it is empty). */
    private static List<Projection> project(String constraint, int steps, int year, boolean isData) {
        List<String> names = new ArrayList<>(List.of(COORDINATES));
        for (String[] group : VARIABLES) names.addAll(Arrays.asList(group).subList(1, group.length));
        List<Projection> res = new ArrayList<>();
        long values = 0;
        for (String item : constraint.isEmpty() ? names : Arrays.asList(constraint.split(","))) {
            Matcher m = PROJECTION.matcher(item.trim());
            int k = m.matches() ? names.indexOf(m.group(1)) - COORDINATES.length : -4;
            if (k < -COORDINATES.length || (m.group(2) != null && !m.group(2).equals("." + m.group(1)))) {
                throw new IllegalArgumentException("No such variable: " + item);
            }
            int[] sizes = {steps, 520, 1200};
            int[][] slab = slabs(m.group(3), (k < 0) ? new int[] {sizes[k + 3]} : sizes);
            Projection p = new Projection(m.group(1), k, slab, m.group(2) == null, steps, year);
            values += p.values;
            res.add(p);
        }
        if (isData && values > MAX_VALUES) {
            throw new IllegalArgumentException("Request too big: " + values + " values");
        }
        return res;
    }

    /** start, stride, stop of each dimension: the whole dimension where the constraint gives none. */
    private static int[][] slabs(String text, int[] sizes) {
        int[][] res = new int[sizes.length][];
        Matcher m = SLAB.matcher(text);
        int d = 0;
        for (; m.find(); d++) {
            int start = Integer.parseInt(m.group(1));
            int stride = m.group(3) == null ? 1 : Integer.parseInt(m.group(2));
            int stop = m.group(3) != null ? Integer.parseInt(m.group(3)) : m.group(2) != null ? Integer.parseInt(m.group(2)) : start;
            if (d >= sizes.length || stride < 1 || stop < start || stop >= sizes[d]) {
                throw new IllegalArgumentException("Bad hyperslab " + m.group() + " of dimension " + d);
            }
            res[d] = new int[] {start, stride, stop};
        }
        for (; d < sizes.length; d++) res[d] = new int[] {0, 1, sizes[d] - 1};
        return res;
    }

    private static int count(int[] slab) {
        return (slab[2] - slab[0]) / slab[1] + 1;
    }

    private static double value(int k, int t, int steps, double lat, double lon) {
        return (1 + (k % 5) / 2.0) * 1000 * Math.exp(-((lat - 52) * (lat - 52) + (lon - 12) * (lon - 12)) / 200)
                * (1 + Math.sin(2 * Math.PI * (t + 0.5) / steps) / 2);
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        exchange.getResponseHeaders().set("Content-Description", "dods-error");
        Launcher.sendText(exchange, code, "Error {\n    code = " + code + ";\n    message = \"" + message.replace("\"", "'") + "\";\n};\n");
    }

    /** One projected coordinate or variable: its DDS declaration and its XDR data. */
    private static class Projection {
        final String declaration;
        final long values;
        private final int k, steps, year;
        private final int[] dimensions;
        private final int[][] slab;
        private final boolean withMaps;

        /**
         * The k-th variable over time, lat and lon (as a Grid with its maps, or as its bare array),
         * or for k < 0 the coordinate of dimension k + 3 (0 time, 1 lat, 2 lon).
         */
        Projection(String name, int k, int[][] slab, boolean withMaps, int steps, int year) {
            this.k = k;
            this.slab = slab;
            this.withMaps = withMaps;
            this.steps = steps;
            this.year = year;
            this.dimensions = (k < 0) ? new int[] {k + 3} : new int[] {0, 1, 2};
            StringBuilder array = new StringBuilder((k < 0) ? "Float64 " : "Float32 ").append(name);
            StringBuilder maps = new StringBuilder();
            long n = 1;
            for (int d = 0; d < dimensions.length; d++) {
                String dim = String.format("[%s = %d]", COORDINATES[dimensions[d]], count(slab[d]));
                array.append(dim);
                maps.append("        Float64 ").append(COORDINATES[dimensions[d]]).append(dim).append(";\n");
                n *= count(slab[d]);
            }
            array.append(";\n");
            this.values = n;
            this.declaration = (k < 0) ? "    " + array
                    : withMaps ? "    Grid {\n      ARRAY:\n        " + array + "      MAPS:\n" + maps + "    } " + name + ";\n"
                    : "    Structure {\n        " + array + "    } " + name + ";\n";
        }

        void write(DataOutputStream out) throws IOException {
            if (k < 0) {
                writeCoordinate(out, dimensions[0], slab[0]);
                return;
            }
            out.writeInt((int) values);
            out.writeInt((int) values);
            for (int t = slab[0][0]; t <= slab[0][2]; t += slab[0][1]) {
                for (int j = slab[1][0]; j <= slab[1][2]; j += slab[1][1]) {
                    for (int i = slab[2][0]; i <= slab[2][2]; i += slab[2][1]) {
                        out.writeFloat((float) value(k, t, steps, coordinate(1, j), coordinate(2, i)));
                    }
                }
            }
            for (int d = 0; withMaps && d < 3; d++) writeCoordinate(out, d, slab[d]);
        }

        /** lat and lon of the cell centres; time in days since 1 January of the met year. */
        private double coordinate(int dimension, int index) {
            return dimension == 1 ? 30.05 + 0.1 * index : dimension == 2 ? -29.95 + 0.1 * index
                    : steps == 12 ? LocalDate.of(year, index + 1, 1).getDayOfYear() - 1 : steps == 1 ? 0 : index;
        }

        private void writeCoordinate(DataOutputStream out, int dimension, int[] s) throws IOException {
            out.writeInt(count(s));
            out.writeInt(count(s));
            for (int i = s[0]; i <= s[2]; i += s[1]) out.writeDouble(coordinate(dimension, i));
        }
    }
}
