package standins;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for SMHI's sharkweb service (shark_php.php) that portal.smhi.DatabaseHandler and
 * portal.smhi.test call (setting portal.smhi.sharkweb.url): action=get_sample_table answers one line
 * of JSON, {"row_count": n, "headers": [...], "data": [[...], ...]} with every value a quoted string:
 * one row for each sample and measured parameter of the casts in standins/pshark/pshark.csv (the data
 * of {@link Pshark}) inside bounds=W,S,E,N (degrees), the years year_from..year_to and the month
 * (01..12, empty for all). A row holds the station in column 4, the date in 5, latitude and longitude
 * in 8 and 9, the sample depth in 13 and 14, the parameter in 22 and its value in 23.
 */
public class Sharkweb implements HttpHandler {

    private static final String[] HEADERS = ("Datatype,Year,Project,Platform code,Station name,Sample date,Visit id,"
            + "Water depth (m),Sample latitude (DD),Sample longitude (DD),Sampling laboratory,Sample id,Sampler type,"
            + "Sample min depth (m),Sample max depth (m),Sample comment,Analytical laboratory,Analysis date,Method,"
            + "Reported parameter,Reported value,Quality flag,Parameter,Value,Unit,Variable comment,Detection limit,"
            + "Uncertainty,Wind direction,Wind speed (m/s),Air temperature (C),Secchi depth (m),Weather,Sample time").split(",");
    /** The parameters of pshark.csv's columns from Temperature on. */
    private static final String[] PARAMETERS = {"TEMP_CTD", "SAL_CTD", "DOXY_WINKLER", "PO4-P", "TOT-P", "SIO3-SI",
            "NO3-N", "NO2-N", "NH4-N", "TOT-N", "CPHL"};

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = Launcher.query(exchange);
        if (!"get_sample_table".equals(q.get("action"))) {
            Launcher.sendText(exchange, 400, "unknown action");
            return;
        }
        String[] b = q.get("bounds").split(",");
        int yearFrom = Integer.parseInt(q.get("year_from")), yearTo = Integer.parseInt(q.get("year_to"));
        String month = q.getOrDefault("month", "");
        List<String> lines = Syke.lines("/standins/pshark/pshark.csv");
        List<String> rows = new ArrayList<String>();
        for (String line : lines.subList(lines.indexOf("") + 2, lines.size())) {
            String[] t = line.split(",");
            for (int i = 0; i < t.length; i++) t[i] = t[i].trim();
            double lat = Double.parseDouble(t[3]) + Double.parseDouble(t[4]) / 60;
            double lon = Double.parseDouble(t[5]) + Double.parseDouble(t[6]) / 60;
            int year = Integer.parseInt(t[7]), mon = Integer.parseInt(t[8]);
            if (lon < Double.parseDouble(b[0]) || lat < Double.parseDouble(b[1]) || lon > Double.parseDouble(b[2])
                    || lat > Double.parseDouble(b[3]) || year < yearFrom || year > yearTo
                    || !month.isEmpty() && mon != Integer.parseInt(month)) continue;
            for (int p = 0; p < PARAMETERS.length; p++) {
                if (t[11 + p].equals("Null")) continue;
                String[] row = new String[HEADERS.length];
                Arrays.fill(row, "");
                row[1] = t[7];
                row[3] = t[1];
                row[4] = t[0];
                row[5] = String.format("%s-%02d-%02d", t[7], mon, Integer.parseInt(t[9]));
                row[8] = String.format(Locale.ROOT, "%.4f", lat);
                row[9] = String.format(Locale.ROOT, "%.4f", lon);
                row[13] = row[14] = t[10];
                row[22] = PARAMETERS[p];
                row[23] = t[11 + p];
                rows.add(quoted(row));
            }
        }
        Launcher.sendText(exchange, 200, "{\"row_count\": " + rows.size() + ", \"headers\": " + quoted(HEADERS)
                + ", \"data\": [" + String.join(", ", rows) + "]}\n");
    }

    private static String quoted(String[] values) {
        return "[\"" + String.join("\", \"", values) + "\"]";
    }
}
