package standins;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the SYKE/FMI BED download service that portal.syke.SykeDataHandler calls (setting
 * portal.syke.url): it serves standins/syke/&lt;alias&gt;.txt, a BED text of a station section and a data
 * section (each ending with "*** The end ***", positions in degrees), keeping the stations inside the
 * request's box (latBegin, latEnd, lonBegin, lonEnd in degrees), dates and time window (timeWindow
 * days of each year from dateBegin) and the data lines of those stations. An unknown alias gives an
 * empty reply.
 */
public class Syke implements HttpHandler {

    static final String END = "*** The end ***";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = Launcher.query(exchange);
        String alias = q.getOrDefault("alias", "").toLowerCase(Locale.ROOT);
        double[] box = {Double.parseDouble(q.get("latBegin")), Double.parseDouble(q.get("latEnd")),
                Double.parseDouble(q.get("lonBegin")), Double.parseDouble(q.get("lonEnd"))};
        Launcher.sendText(exchange, 200, filter(lines("/standins/syke/" + alias + ".txt"), box,
                q.get("dateBegin"), q.get("dateEnd"), Integer.parseInt(q.get("timeWindow"))));
    }

    /** The resource's lines, or an empty list when there is none. */
    static List<String> lines(String resource) throws IOException {
        InputStream in = Syke.class.getResourceAsStream(resource);
        if (in == null) return List.of();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            return reader.lines().collect(Collectors.toList());
        }
    }

    /** The BED text's stations inside the box, dates and window, and their data lines. */
    static String filter(List<String> lines, double[] box, String dateBegin, String dateEnd, int window) {
        if (lines.isEmpty()) return "";
        LocalDate from = LocalDate.parse(dateBegin), to = LocalDate.parse(dateEnd);
        int end = lines.indexOf(END);
        StringBuilder out = new StringBuilder();
        Set<String> ids = new HashSet<String>();
        for (int i = 0; i < end; i++) {
            String[] t = lines.get(i).split(",");
            if (i >= 2) {
                double lat = Double.parseDouble(t[1]), lon = Double.parseDouble(t[2]);
                LocalDate date = LocalDate.parse(t[3].replace("'", "").substring(0, 10));
                if (lat < box[0] || lat > box[1] || lon < box[2] || lon > box[3] || date.isBefore(from) || date.isAfter(to)
                        || (date.toEpochDay() - from.toEpochDay()) % 365.25 >= window) continue;
                ids.add(t[0]);
            }
            out.append(lines.get(i)).append('\n');
        }
        out.append(END).append('\n');
        for (int i = end + 1; i < lines.size() - 1; i++) {
            if (i < end + 3 || ids.contains(lines.get(i).split(",")[0])) out.append(lines.get(i)).append('\n');
        }
        return out.append(END).append('\n').toString();
    }
}
