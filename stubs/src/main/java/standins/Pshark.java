package standins;

import java.io.IOException;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for SMHI's legacy pshark data service (getdata.php) that the mirror of
 * portal.smhi.SharkDataHandler pulls from (setting portal.smhi.pshark.url): for the station given by
 * currentstncode it answers, as plain comma-separated text, the ship codes ("Explanation of ship
 * codes:" followed by "code name" lines and a blank line), the header line starting with "Ship Code,
 * Hemisphere," and the station's data rows. The data is standins/pshark/pshark.csv: the ship codes,
 * a blank line, then the header and rows, each led by the station code.
 */
public class Pshark implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String station = Launcher.query(exchange).get("currentstncode");
        List<String> lines = Syke.lines("/standins/pshark/pshark.csv");
        int blank = lines.indexOf("");
        StringBuilder out = new StringBuilder("Explanation of ship codes: ");
        for (String line : lines.subList(0, blank + 1)) out.append(line).append('\n');
        out.append(lines.get(blank + 1).substring(lines.get(blank + 1).indexOf(',') + 1).trim()).append('\n');
        for (String line : lines.subList(blank + 2, lines.size())) {
            if (line.startsWith(station + ",")) out.append(line.substring(station.length() + 1).trim()).append('\n');
        }
        Launcher.sendText(exchange, 200, out.toString());
    }
}
