package standins;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the fish model's result server (not the real model): {@code GET /fish/GetFishResult?fileName=F<sprat
 * herring cod>N<spring other rv>S<seal>} answers the serialized ArrayList {start year 1974, variable names, tips,
 * double[variable][year]} for 1974-2050 in tonnes per km2. A plain yearly surplus-production model: each stock grows
 * by r B (1 - B / K) and loses its catch F B; from 2001 on the scenario applies. Fishing code 1 (status quo) keeps F,
 * 2 (precautionary) takes 0.6 F, 3 (half precautionary) 0.8 F; codes 4-6 are the same plus juvenile by-catch, which
 * lowers growth by 10 %. Nutrient code 2 (early 1900 level) lowers the phytoplankton, and with it the carrying
 * capacities of herring and sprat, by 30 %; cod reproductive volume code 2 raises cod growth by 40 %. Seal code 2
 * (continued increase) doubles the seals' yearly take of cod. Cod eats sprat and herring in proportion to its biomass.
 * A file name not of that form gets HTTP 400.
 */
public class FishResults implements HttpHandler {

    private static final Pattern NAME = Pattern.compile("F([1-6])([1-6])([1-6])N([12])([12])([12])S([12])");
    private static final int START = 1974, END = 2050, SCENARIO_START = 2001;
    private static final String[] VARIABLES = {"Cod biomass", "Herring biomass", "Sprat biomass", "Cod catch",
            "Herring catch", "Sprat catch", "Seal consumption", "Zooplankton", "Phytoplankton", "Cod recruitment",
            "Herring recruitment", "Sprat recruitment"};

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String fileName = Launcher.query(exchange).get("fileName");
        Matcher m = fileName == null ? null : NAME.matcher(fileName);
        if (m == null || !m.matches()) {
            Launcher.sendText(exchange, 400, "Malformed scenario " + fileName);
            return;
        }
        int[] code = new int[7];
        for (int i = 0; i < 7; i++) code[i] = m.group(i + 1).charAt(0) - '0';
        ArrayList<Object> result = new ArrayList<Object>();
        result.add(START);
        result.add(VARIABLES.clone());
        String[] tips = new String[VARIABLES.length];
        for (int i = 0; i < tips.length; i++) tips[i] = VARIABLES[i] + " [t/km^2 per year]";
        result.add(tips);
        result.add(run(code));
        Launcher.sendObjects(exchange, result);
    }

    /** The model run; stocks in order cod, herring, sprat. */
    static double[][] run(int[] code) {
        int years = END - START + 1;
        double[][] out = new double[VARIABLES.length][years];
        double[] biomass = {1.66, 6.25, 1.68};
        double[] growth = {0.55, 0.35, 0.60};
        double[] capacity = {4.0, 9.0, 9.0};
        double[] mortality = {0.30, 0.22, 0.28};
        for (int t = 0; t < years; t++) {
            boolean scenario = START + t >= SCENARIO_START;
            double phyto = 40.0 * (scenario && code[3] == 2 ? 0.7 : 1.0) * (scenario && code[4] == 2 ? 0.85 : 1.0);
            double zoo = 0.3 * phyto;
            double seals = 0.02 * biomass[0] * (scenario && code[6] == 2 ? 2.0 : 1.0);
            double predation = 0.15 * biomass[0];
            for (int s = 0; s < 3; s++) {
                int fishing = scenario ? code[2 - s] : 1;   // codes are sprat, herring, cod
                double f = mortality[s] * (fishing % 3 == 2 ? 0.6 : fishing % 3 == 0 ? 0.8 : 1.0);
                double r = growth[s] * (fishing > 3 ? 0.9 : 1.0) * (s == 0 && scenario && code[5] == 2 ? 1.4 : 1.0);
                double k = s == 0 ? capacity[0] : capacity[s] * phyto / 40.0;
                double recruits = r * biomass[s] * Math.max(0, 1 - biomass[s] / k);
                double catches = f * biomass[s];
                out[s][t] = biomass[s];
                out[3 + s][t] = catches;
                out[9 + s][t] = recruits;
                double eaten = s == 0 ? seals : predation * biomass[s] / (biomass[1] + biomass[2]);
                biomass[s] = Math.max(0.01, biomass[s] + recruits - catches - eaten);
            }
            out[6][t] = seals;
            out[7][t] = zoo;
            out[8][t] = phyto;
        }
        return out;
    }
}
