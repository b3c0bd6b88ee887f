package standins;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the SYKE Vesla CSV interface that portal.syke.vesla.VeslaDataHandler calls (setting
 * portal.vesla.url): it serves the header of standins/vesla/vesla.csv (one line per sample: id, lat,
 * lon, date, time, ship, depth, then 12 value/flag pairs) and its lines inside the request's box
 * (latBegin, latEnd, lonBegin, lonEnd in degrees) and dates (dateBegin, dateEnd).
 */
public class Vesla implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = Launcher.query(exchange);
        List<String> lines = Syke.lines("/standins/vesla/vesla.csv");
        StringBuilder out = new StringBuilder(lines.get(0)).append('\n');
        for (String line : lines.subList(1, lines.size())) {
            String[] t = line.split(",");
            double lat = Double.parseDouble(t[1]), lon = Double.parseDouble(t[2]);
            if (lat >= Double.parseDouble(q.get("latBegin")) && lat <= Double.parseDouble(q.get("latEnd"))
                    && lon >= Double.parseDouble(q.get("lonBegin")) && lon <= Double.parseDouble(q.get("lonEnd"))
                    && t[3].compareTo(q.get("dateBegin")) >= 0 && t[3].compareTo(q.get("dateEnd")) <= 0) {
                out.append(line).append('\n');
            }
        }
        Launcher.send(exchange, 200, "text/csv; charset=UTF-8", out.toString().getBytes("UTF-8"));
    }
}
