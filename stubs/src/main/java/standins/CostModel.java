package standins;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the cost minimisation model server (not the real server, which runs GAMS).
 * /cost/RunGAMS reads the GAMS source of the "Cost minimisation model" card: its sets, and the tables
 * between #NEST_BEGIN and #NEST_END with the user's values. /cost/RunCostModel reads the include files
 * of the "Another cost minimisation model" card (Target.inc, MeasuresControl.inc) over its own copy
 * of the model, the program's /props/mare.gms. Both answer one serialized String in the model's
 * result CSV, computed by a plain allocation:
 * - a region's N (P) target is that percentage of the land loads (LandLoads) of its catchment areas;
 * - each measure that MeasuresControl leaves on (1) in an area may cut up to 10 % of the area's load
 *   of a nutrient it acts on: NOx acts on N only; RunCostModel acts on P only by the measures its
 *   P table reports (Wetland, Livestock, Sewage);
 * - a cut of 10^3 t costs the country's price of the measure (its table Price&lt;measure&gt;..., the
 *   nutrient's column, else the cheapest column) in million EUR, divided by 1 - DrainageRetention %
 *   for the field measures (LandUse, Livestock, Fertilizer);
 * - the cheapest cuts are taken first until each target is met; a target that the allowed cuts
 *   can't meet answers solve status 1, model status 4 (infeasible);
 * - the loads reaching the sea are the land loads less CoastalRetention %.
 */
public class CostModel implements HttpHandler {

    static final double SHARE = 0.1;
    static final String[] FIELD = {"LANDUSE", "LIVESTOCK", "FERTILIZER"};
    /** RunCostModel's reduction tables: their columns after Country and Total, as measure keys. */
    static final String[] JSC_N = {"WETLAND", "FERTILIZER", "LANDUSE", "LIVESTOCK", "LIVESTOCK", "SEWAGE", "NOX"};
    static final String[] JSC_P = {"WETLAND", "LIVESTOCK", "LIVESTOCK", "SEWAGE"};
    static final String JSC_N_HEAD = "Country,Total,Wetland,Fertilizer,Land use,Cattle,Pigs,Sewage,NOx";
    static final String JSC_P_HEAD = "Country,Total,Wetland,Cattle,Pigs,Sewage";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String reply;
        try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody())) {
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.String;java.util.HashMap;java.util.Map$Entry;!*"));
            Object request = in.readObject();
            Gams gams = new Gams();
            if (exchange.getRequestURI().getPath().endsWith("/RunCostModel")) {
                try (InputStream model = CostModel.class.getResourceAsStream("/props/mare.gms")) {
                    gams.read(new String(model.readAllBytes(), StandardCharsets.UTF_8));
                }
                for (Object inc : ((Map<?, ?>) request).values()) gams.read((String) inc);
                reply = run(gams, true, "ntargetloadreductionsea", "ptargetloadreductionsea");
            } else {
                gams.read((String) request);
                reply = run(gams, false, "nflowpercentofreduction", "pflowpercentofreduction");
            }
        } catch (Exception e) {
            reply = "Server error: " + e;
        }
        Launcher.sendObjects(exchange, reply);
    }

    /** The sets, parameters and tables of GAMS source, names in lower case. */
    static class Gams {
        static final Pattern STATEMENT = Pattern.compile("(?is)\\s*(set|parameter|table)\\s+(\\w+)(\\([^)]*\\))?(.*)");
        Map<String, Map<String, String>> sets = new HashMap<String, Map<String, String>>();
        Map<String, Map<String, List<String>>> sets2D = new HashMap<String, Map<String, List<String>>>();
        Map<String, List<String>> columns = new HashMap<String, List<String>>();
        Map<String, Map<String, double[]>> tables = new HashMap<String, Map<String, double[]>>();

        void read(String source) {
            StringBuilder code = new StringBuilder();
            for (String line : source.split("\n")) {
                if (!line.trim().matches("[*$#].*")) code.append(line).append('\n');
            }
            for (String statement : code.toString().split(";")) {
                Matcher m = STATEMENT.matcher(statement);
                if (!m.matches()) continue;
                String kind = m.group(1).toLowerCase(), name = m.group(2).toLowerCase(), body = m.group(4);
                int first = body.indexOf('/'), last = body.lastIndexOf('/');
                if (kind.equals("table")) {
                    readTable(name, body.substring(body.indexOf('\n') + 1).trim().split("\\s*\n\\s*"));
                } else if (first < last && kind.equals("parameter")) {
                    List<String> rows = new ArrayList<String>(List.of("Value"));
                    for (String item : body.substring(first + 1, last).split("[,\n]")) {
                        if (!item.isBlank()) rows.add(item.trim());
                    }
                    readTable(name, rows.toArray(new String[0]));
                } else if (first < last && m.group(3) != null) {
                    Map<String, List<String>> set = new LinkedHashMap<String, List<String>>();
                    Matcher e = Pattern.compile("(\\w+)\\s*\\.\\s*\\(([^)]*)\\)").matcher(body.substring(first + 1, last));
                    while (e.find()) set.put(e.group(1), Arrays.asList(e.group(2).trim().split("\\s*,\\s*")));
                    sets2D.put(name, set);
                } else if (first < last) {
                    Map<String, String> set = new LinkedHashMap<String, String>();
                    for (String item : body.substring(first + 1, last).split(",")) {
                        String[] words = item.trim().split("\\s+", 2);
                        set.put(words[0], words.length > 1 ? words[1].replace("\"", "").trim() : "");
                    }
                    sets.put(name, set);
                }
            }
        }

        /** Line 0 holds the column names, each later line a key and its values. */
        void readTable(String name, String[] lines) {
            Map<String, double[]> rows = new LinkedHashMap<String, double[]>();
            for (int i = 1; i < lines.length; i++) {
                String[] words = lines[i].trim().split("\\s+");
                double[] values = new double[words.length - 1];
                for (int j = 1; j < words.length; j++) values[j - 1] = Double.parseDouble(words[j]);
                rows.put(words[0], values);
            }
            columns.put(name, Arrays.asList(lines[0].trim().split("\\s+")));
            tables.put(name, rows);
        }

        /** The row's value in the named column, or in its only (or cheapest) one; 0 for a missing row, as in GAMS. */
        double value(String table, String row, String column) {
            double[] values = tables.get(table).get(row);
            if (values == null) return 0;
            int j = columns.get(table).indexOf(column);
            return j >= 0 ? values[j] : Arrays.stream(values).min().getAsDouble();
        }
    }

    static String key(String measure) {
        return measure.trim().toUpperCase().replaceFirst("^M_", "");
    }

    /** Computes the allocation (see the top comment) and writes the result CSV. */
    static String run(Gams g, boolean jsc, String... targets) {
        Map<String, String> countries = g.sets.get("i"), measures = g.sets.get("measures");
        Map<String, List<String>> countryAreas = g.sets2D.get("countryareas"), regionAreas = g.sets2D.get("regionareas");
        Map<String, String> countryOf = new LinkedHashMap<String, String>();
        countryAreas.forEach((c, areas) -> areas.forEach(a -> countryOf.put(a, c)));
        Map<String, double[]> control = g.tables.getOrDefault("measurescontrol", Map.of());
        List<String> controlColumns = new ArrayList<String>();
        g.columns.getOrDefault("measurescontrol", List.of()).forEach(c -> controlColumns.add(key(c)));
        String[] nu = {"N", "P"};
        String[] codes = measures.keySet().toArray(new String[0]);
        // cut[a][measure][nutrient] in t/yr, cost[country][measure] in million EUR/yr
        Map<String, double[][]> cut = new HashMap<String, double[][]>();
        Map<String, double[]> cost = new HashMap<String, double[]>();
        countryOf.keySet().forEach(a -> cut.put(a, new double[codes.length][2]));
        countries.keySet().forEach(c -> cost.put(c, new double[codes.length]));
        for (int n = 0; n < 2; n++) {
            for (String region : regionAreas.keySet()) {
                double need = 0;
                List<double[]> options = new ArrayList<double[]>();   // {area index, measure, price, cap}
                List<String> areas = regionAreas.get(region);
                for (int a = 0; a < areas.size(); a++) {
                    String area = areas.get(a), country = countryOf.get(area);
                    double load = g.value("landloads", area, nu[n]);
                    need += load * g.value(targets[n], region, "Value") / 100;
                    for (int m = 0; m < codes.length; m++) {
                        String k = key(codes[m]);
                        double[] on = control.get(area);
                        boolean allowed = on == null || !controlColumns.contains(k) || on[controlColumns.indexOf(k)] > 0;
                        boolean acts = jsc ? Arrays.asList(n == 0 ? JSC_N : JSC_P).contains(k) : !(n == 1 && k.equals("NOX"));
                        String table = g.tables.keySet().stream().filter(t -> t.startsWith("price" + k.toLowerCase())).findFirst().orElse(null);
                        if (!allowed || !acts || table == null) continue;
                        double price = g.value(table, country, nu[n]);
                        if (Arrays.asList(FIELD).contains(k)) price /= 1 - g.value("drainageretention", country, nu[n]) / 100;
                        options.add(new double[]{a, m, price, SHARE * load});
                    }
                }
                options.sort((x, y) -> Double.compare(x[2], y[2]));
                for (double[] o : options) {
                    double take = Math.min(o[3], need);
                    String area = areas.get((int) o[0]);
                    cut.get(area)[(int) o[1]][n] += take;
                    cost.get(countryOf.get(area))[(int) o[1]] += take / 1000 * o[2];
                    need -= take;
                }
                if (need > 1e-6) return "1,4\n";
            }
        }
        StringBuilder csv = new StringBuilder("1,1\n");
        // loads in t/yr: [0] land, [1] cut, [2] reaching the sea, [3] cut reaching the sea (N; P at +4)
        Map<String, double[]> areaLoads = new LinkedHashMap<String, double[]>();
        for (String area : countryOf.keySet()) {
            double[] l = new double[8];
            for (int n = 0; n < 2; n++) {
                double sea = 1 - g.value("coastalretention", countryOf.get(area), nu[n]) / 100;
                l[4 * n] = g.value("landloads", area, nu[n]);
                for (double[] byNutrient : cut.get(area)) l[4 * n + 1] += byNutrient[n];
                l[4 * n + 2] = (l[4 * n] - l[4 * n + 1]) * sea;
                l[4 * n + 3] = l[4 * n + 1] * sea;
            }
            areaLoads.put(area, l);
        }
        StringBuilder results = block("Results", "Country,Cost,N Reduction,P Reduction");
        StringBuilder expert = block("ExpertResults", "Country,Cost,N Reduction,N Loads,P Reduction,P Loads");
        StringBuilder costs = block("ReductionCost", "Country,Total," + String.join(",", measures.values()));
        Map<String, List<String>> byCountry = new LinkedHashMap<String, List<String>>();
        double[] total = new double[3];
        for (String c : countries.keySet()) {
            byCountry.put(c, countryAreas.get(c));
            double[] l = sum(areaLoads, countryAreas.get(c)), costOfC = cost.get(c);
            double sumCost = Arrays.stream(costOfC).sum(), nPercent = 100 * l[1] / l[0], pPercent = 100 * l[5] / l[4];
            row(results, c, sumCost, jsc ? l[1] : nPercent, jsc ? l[5] : pPercent);
            row(expert, c, sumCost, nPercent, (l[0] - l[1]) / 1000, pPercent, (l[4] - l[5]) / 1000);
            double[] costRow = new double[codes.length + 1];
            costRow[0] = sumCost;
            System.arraycopy(costOfC, 0, costRow, 1, codes.length);
            row(costs, c, costRow);
            total[0] += sumCost;
            total[1] += l[1];
            total[2] += l[5];
        }
        if (jsc) {
            // the total row comes first, then the countries in the order of the third reduction tables
            results.insert(results.indexOf("\n", results.indexOf("\n") + 1) + 1, row(new StringBuilder(), "Total", total));
            for (int n = 0; n < 2; n++) {
                String[] keys = n == 0 ? JSC_N : JSC_P;
                for (Map<String, List<String>> level : List.of(singletons(countryOf.keySet()), regionAreas, byCountry)) {
                    StringBuilder b = block(nu[n] + " Load Reduction", n == 0 ? JSC_N_HEAD : JSC_P_HEAD);
                    for (Map.Entry<String, List<String>> e : level.entrySet()) {
                        double[] byColumn = new double[keys.length + 1];
                        for (String area : e.getValue()) {
                            byColumn[0] += areaLoads.get(area)[4 * n + 1];
                            for (int m = 0; m < codes.length; m++) {
                                String k = key(codes[m]);
                                long columnsOfK = Arrays.stream(keys).filter(k::equals).count();
                                for (int j = 0; j < keys.length; j++) {
                                    if (keys[j].equals(k)) byColumn[j + 1] += cut.get(area)[m][n] / columnsOfK;
                                }
                            }
                        }
                        row(b, e.getKey(), byColumn);
                    }
                    csv.append(b).append("*\n");
                }
            }
        } else {
            csv.append(expert).append("*\n");
        }
        csv.append(results).append("*\n").append(costs).append("*\n");
        for (int n = 0; n < 2; n++) {
            StringBuilder b = block(nu[n] + "Reduction", "Area,Reduction");
            for (List<String> areas : regionAreas.values()) {
                for (String area : areas) row(b, area, areaLoads.get(area)[4 * n + 3] / 1000);
            }
            csv.append(b).append("*\n");
        }
        StringBuilder after = block("LoadsFromLand", "Region,N,P"), before = block("InitLoadsFromLand", "Region,N,P");
        for (String region : regionAreas.keySet()) {
            double[] l = sum(areaLoads, regionAreas.get(region));
            row(after, region, l[2] / 1000, l[6] / 1000);
            row(before, region, (l[2] + l[3]) / 1000, (l[6] + l[7]) / 1000);
        }
        return csv.append(after).append("*\n").append(before).append("*\n").toString();
    }

    static Map<String, List<String>> singletons(Iterable<String> keys) {
        Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
        for (String k : keys) map.put(k, List.of(k));
        return map;
    }

    static double[] sum(Map<String, double[]> loads, List<String> areas) {
        double[] s = new double[8];
        for (String a : areas) {
            for (int i = 0; i < s.length; i++) s[i] += loads.get(a)[i];
        }
        return s;
    }

    static StringBuilder block(String name, String header) {
        return new StringBuilder("block,").append(name).append('\n').append(header).append('\n');
    }

    /** Appends one CSV line: the key and the values. */
    static StringBuilder row(StringBuilder b, String key, double... values) {
        b.append(key);
        for (double v : values) b.append(String.format(Locale.ROOT, ",%.4f", v));
        return b.append('\n');
    }
}
