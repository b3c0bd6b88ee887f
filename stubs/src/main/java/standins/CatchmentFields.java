package standins;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the catchment field server (not the real one): {@code GET /catchment/GetField?group=G&code=C}
 * answers a header line, then {@code id, lat, lon, value} for every cell of the 10 km grid of
 * mare.catchment (194 x 236 cells from x 3995000, y 2870000 in spherical Lambert azimuthal
 * equal-area, 52N 10E); id = column * 236 + row, lat/lon is the cell's lower-left corner. The value,
 * in the server's units before the card's coefficient, is a smooth surface whose size and phase
 * come from the code: {@code size * (1 + sin(0.35 lat + phase) * cos(0.25 lon - phase))} with
 * size = group scale * (0.5 + (hash & 255) / 255) and phase = ((hash >> 8) & 255) / 40, hash the
 * code's String hash. An unknown group or code gets HTTP 404.
 */
public class CatchmentFields implements HttpHandler {

    private static final Map<String, List<String>> CODES = Map.of(
            "Crops", Arrays.asList("Min_N", "Min_P", "Min_N_Cor2", "Man_N", "Man_P", "SWHE", "MAIZ", "APPL", "GRAI",
                    "GRAE", "RYEM", "BARL", "OATS", "OCER", "PULS", "POTA", "SUGB", "ROOF", "RAPE", "SUNF", "OOIL", "INPO",
                    "TOMA", "OFAR", "MAIF", "OFAO", "FALL", "SETA"),
            "Animals", Arrays.asList("PC1_PC2", "PC3100", "PC3210", "PC_3221", "PC_3222", "PP1000", "PP2000", "PP3000",
                    "PP4100", "PP4200", "J14_gr", "J15_gr", "J16_gr", "PoultryAll", "SUM_Cattle", "SUM_Cows_e",
                    "SUM_Pigs_e", "SUM_ShGo_e", "SUM_Horse_"),
            "Population", Arrays.asList("PopTot", "PopUrb", "PopRur", "Con_Pop", "NoCon_Pop", "Prim_Con", "Sec_Con",
                    "Tert_Con", "Exp_N", "Exp_P"));
    private static final Map<String, Double> GROUP_SCALE = Map.of("Crops", 2000.0, "Animals", 2.0, "Population", 2000.0);

    private static final double LEFT = 3995000, BOTTOM = 2870000, STEP = 10000, R = 6370997.0;
    private static final int NX = 194, NY = 236;
    private static final double FALSE_EASTING = 4321000, FALSE_NORTHING = 3210000;
    private static final double PHI_1 = Math.toRadians(52.0), LAMBDA_0 = Math.toRadians(10.0);

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = Launcher.query(exchange);
        String group = query.get("group"), code = query.get("code");
        if (group == null || !CODES.containsKey(group) || !CODES.get(group).contains(code)) {
            Launcher.sendText(exchange, 404, "Unknown field " + group + "/" + code);
            return;
        }
        int hash = code.hashCode();
        double size = GROUP_SCALE.get(group) * (0.5 + (hash & 255) / 255.0);
        double phase = ((hash >> 8) & 255) / 40.0;
        StringBuilder text = new StringBuilder("id, lat, lon, " + code + "\n");
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                double[] latLon = latLon(LEFT + i * STEP, BOTTOM + j * STEP);
                double value = size * (1 + Math.sin(0.35 * latLon[0] + phase) * Math.cos(0.25 * latLon[1] - phase));
                text.append(String.format(Locale.ROOT, "%d, %.6f, %.6f, %.3f\n", i * NY + j, latLon[0], latLon[1], value));
            }
        }
        Launcher.sendText(exchange, 200, text.toString());
    }

    /** Inverse spherical Lambert azimuthal equal-area: {lat, lon} in degrees of projected x, y. */
    static double[] latLon(double x, double y) {
        double dx = x - FALSE_EASTING, dy = y - FALSE_NORTHING;
        double rho = Math.hypot(dx, dy);
        double c = 2 * Math.asin(rho / (2 * R));
        double phi = Math.asin(Math.cos(c) * Math.sin(PHI_1) + dy * Math.sin(c) * Math.cos(PHI_1) / rho);
        double lambda = LAMBDA_0 + Math.atan2(dx * Math.sin(c),
                rho * Math.cos(PHI_1) * Math.cos(c) - dy * Math.sin(PHI_1) * Math.sin(c));
        return new double[]{Math.toDegrees(phi), Math.toDegrees(lambda)};
    }
}
