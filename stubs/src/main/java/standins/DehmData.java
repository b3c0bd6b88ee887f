package standins;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the DEHM deposition data service (not the real one) at
 * Global.DEHMserverURLpattern + "/" + Global.DEHMgetData, i.e. /dehm/GetDEHMData.
 * Without a query it sends its table of contents, one line "variable,unit,year,month" for each
 * of the nine DEHM variables, the years 2005 and 2010 and the months 0 (annual) to 12. With
 * ?variable=..&year=..&month=.. it sends "i,j,value" lines on the EMEP 50 km grid: the legacy
 * EMEP stand-in's deposition from all sources (see EmepLegacyData) times the compound's share
 * (NHx 0.45, NOy 0.55, N 1) and the deposition kind's share (dry 0.35, wet 0.65, tot 1).
 */
public class DehmData implements HttpHandler {

    static final String[] COMPOUNDS = {"NHx", "NOy", "N"};
    static final double[] COMPOUND_SHARE = {0.45, 0.55, 1};
    static final String[] KINDS = {"dry", "wet", "tot"};
    static final double[] KIND_SHARE = {0.35, 0.65, 1};

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = Launcher.query(exchange);
        String variable = q.get("variable");
        if (variable == null) {
            StringBuilder toc = new StringBuilder("# variable,unit,year,month (0 = annual)\n");
            for (String compound : COMPOUNDS)
                for (String kind : KINDS)
                    for (int year : new int[]{2010, 2005})
                        for (int month = 0; month <= 12; month++)
                            toc.append(compound).append('_').append(kind).append(",mg N/m2,").append(year).append(',').append(month).append('\n');
            Launcher.sendText(exchange, 200, toc.toString());
            return;
        }
        String[] parts = variable.split("_");
        int c = parts.length == 2 ? Arrays.asList(COMPOUNDS).indexOf(parts[0]) : -1;
        int k = parts.length == 2 ? Arrays.asList(KINDS).indexOf(parts[1]) : -1;
        if (c < 0 || k < 0) {
            Launcher.sendText(exchange, 404, "unknown variable " + variable + "\n");
            return;
        }
        try {
            double factor = COMPOUND_SHARE[c] * KIND_SHARE[k] * EmepLegacyData.period(Integer.parseInt(q.get("year")), Integer.parseInt(q.get("month")));
            Launcher.sendText(exchange, 200, EmepLegacyData.field(",", factor, "ALL", 400, 1, "# DEHM " + variable + " " + q.get("year") + " " + q.get("month")));
        } catch (NumberFormatException e) {
            Launcher.sendText(exchange, 400, "year and month must be numbers\n");
        }
    }
}
