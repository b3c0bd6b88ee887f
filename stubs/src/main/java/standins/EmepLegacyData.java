package standins;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the legacy EMEP data server (not the real one), at the addresses that the rows of
 * /props/emep*Metadata.txt name: GET /emep/data?type=deposition|emission|sr&var=..&year=..&month=..
 * (&country=.. for sr) answers one "i;j;value" line for every cell of the EMEP 50 km
 * polar-stereographic grid (i 1..132, j 1..111), after a "#" header line.
 * Each source s below (a country's or a sea's centre, with a strength) adds to a cell at the grid
 * distance d km from it: for deposition strength * exp(-d/400) mg/m2, for emission
 * strength * 10 * exp(-d/150) tonnes per cell. Source-receptor sums the one source whose code is
 * given (ALL: every source, as deposition and emission do). The sum is scaled by the variable
 * (oxidised share 0.55, reduced 0.45, total 1), the year (1 - 0.02 * (year - 2000)) and, for a
 * month m of 1..12, by (1 + 0.3 cos(2 pi (m - 1) / 12)) / 12; any other month is the year.
 */
public class EmepLegacyData implements HttpHandler {

    /** code, latitude, longitude, strength */
    static final Object[][] SOURCES = {
        {"BY", 53.7, 28.0, 250}, {"DK", 56.0, 9.5, 300}, {"EE", 58.7, 25.5, 60}, {"FI", 62.5, 25.7, 100},
        {"DE", 51.0, 10.4, 800}, {"LV", 56.9, 24.9, 70}, {"LT", 55.3, 23.9, 110}, {"NO", 61.0, 9.0, 80},
        {"PL", 52.1, 19.4, 600}, {"RU", 58.5, 33.0, 400}, {"SE", 59.5, 15.5, 150}, {"GB", 53.0, -1.5, 500},
        {"NL", 52.2, 5.6, 400}, {"FR", 47.0, 2.5, 700}, {"BAS", 57.0, 19.0, 120}, {"NOS", 56.0, 3.0, 200}};

    /** variable (oxidised and reduced N deposition, NOx and NH3 emission), share of the total */
    static final Map<String, Double> VARIABLES = Map.of("totn", 1.0, "totn_bsap", 1.0, "oxn", 0.55, "redn", 0.45, "nox", 0.55, "nh3", 0.45);

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = Launcher.query(exchange);
        String type = q.getOrDefault("type", "");
        String var = q.getOrDefault("var", "");
        Double share = VARIABLES.get(var);
        String country = type.equals("sr") ? q.getOrDefault("country", "") : "ALL";
        boolean emission = type.equals("emission");
        int year, month;
        try {
            year = Integer.parseInt(q.get("year"));
            month = Integer.parseInt(q.getOrDefault("month", "0"));
        } catch (NumberFormatException e) {
            Launcher.sendText(exchange, 400, "year and month must be numbers\n");
            return;
        }
        if (!emission && !type.equals("deposition") && !type.equals("sr")) {
            Launcher.sendText(exchange, 404, "unknown type " + type + "\n");
        } else if (share == null) {
            Launcher.sendText(exchange, 404, "unknown variable " + var + "\n");
        } else if (!country.equals("ALL") && !isSource(country)) {
            Launcher.sendText(exchange, 404, "unknown source " + country + "\n");
        } else {
            Launcher.sendText(exchange, 200, field(";", share * period(year, month), country, emission ? 150 : 400, emission ? 10 : 1,
                    "# EMEP " + type + " " + var + " " + year + " " + country + (emission ? " [t/cell]" : " [mg/m2]")));
        }
    }

    static double period(int year, int month) {
        double f = 1 - 0.02 * (year - 2000);
        return month >= 1 && month <= 12 ? f * (1 + 0.3 * Math.cos(2 * Math.PI * (month - 1) / 12)) / 12 : f;
    }

    static boolean isSource(String code) {
        for (Object[] s : SOURCES) if (s[0].equals(code)) return true;
        return false;
    }

    /** All cells of the grid: i, j, value, with the separator; see the class comment. */
    static String field(String sep, double factor, String country, double range, double scale, String header) {
        double m = 6370.0 / 50 * (1 + Math.sin(Math.toRadians(60)));
        StringBuilder out = new StringBuilder(header).append('\n');
        for (int i = 1; i <= 132; i++) {
            for (int j = 1; j <= 111; j++) {
                double value = 0;
                for (Object[] s : SOURCES) {
                    if (!country.equals("ALL") && !s[0].equals(country)) continue;
                    double r = m * Math.tan(Math.toRadians(90 - (Double) s[1]) / 2);
                    double x = 8 + r * Math.sin(Math.toRadians((Double) s[2] + 32));
                    double y = 110 - r * Math.cos(Math.toRadians((Double) s[2] + 32));
                    value += (Integer) s[3] * scale * Math.exp(-50 * Math.hypot(i - x, j - y) / range);
                }
                out.append(i).append(sep).append(j).append(sep).append(String.format(Locale.ROOT, "%.3f", value * factor)).append('\n');
            }
        }
        return out.toString();
    }
}
