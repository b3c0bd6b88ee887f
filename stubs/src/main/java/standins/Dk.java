package standins;

import java.io.IOException;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the Danish BED node that portal.dk.DKDataHandler calls (setting portal.dk.url): it
 * serves standins/dk/dk.txt, a BED text with positions in degrees, times as 'HHMM', keeping the
 * stations inside the request's box (latBegin, latEnd, lonBegin, lonEnd in DDMM.mmm, as the node
 * receives them), dates and window (gapDay), and their data lines.
 */
public class Dk implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = Launcher.query(exchange);
        double[] box = {degree(q.get("latBegin")), degree(q.get("latEnd")), degree(q.get("lonBegin")), degree(q.get("lonEnd"))};
        Launcher.sendText(exchange, 200, Syke.filter(Syke.lines("/standins/dk/dk.txt"), box,
                q.get("dateBegin"), q.get("dateEnd"), Integer.parseInt(q.get("gapDay"))));
    }

    /** DDMM.mmm to degrees: 5506.000 is 55.1. */
    private static double degree(String ddmm) {
        double value = Double.parseDouble(ddmm), dd = Math.floor(value / 100);
        return dd + (value - dd * 100) / 60;
    }
}
