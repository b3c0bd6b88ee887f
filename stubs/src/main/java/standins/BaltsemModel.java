package standins;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the BALTSEM model server (not the model): {@code POST /baltsem/run} takes the
 * account, e-mail, description and namelist that the card sends, keeps the run in the
 * {@link BaltsemStore} and answers its uuid; {@code POST /baltsem/uploadResults_old} keeps an
 * uploaded zip as a run; {@code GET /baltsem/get} lists an account's runs and the official ones
 * ({@code username}), an archive's entries ({@code uuid}), serves one entry or the table
 * {@code NN_AnnualIntegrals} built from the basin's five annual files ({@code uuid, entryname}),
 * and deletes a run that is not official ({@code deleteuuid}). One official hindcast run is there
 * at start.
 *
 * A run's archive holds, for the 13 basins, the time-depth files of pelagic and benthic variables
 * and fluxes, from 1 January of startdate(1) to 31 December of enddate(1) in even steps of about 15
 * days, 4 layers with tops at 0, 1/4, 1/2 and 3/4 of the basin's depth, and five annual budget
 * files (five terms each, one line a year). Every value is a simple function of the season
 * (cos of the day of year, highest in mid July), the depth (exp(-depth/20) for the light and mixed
 * surface), a weather factor 1 + 0.1 sin(1.7 year + basin), the load factor of the load file that
 * CSFILE ends with (noreduction 1.2, reconstruction 0.9, BSAP 0.7, else 1; it scales nitrogen and
 * phosphorus) and the warming of a climate file (0.02 degC a year after 2005, 0.04 for the RCP 8.5
 * files climate471_473, climate472_474, climate501_503): see {@link #archive}.
 */
public class BaltsemModel implements HttpHandler {

    /** Basins 1..13 (shape ids of the card): entry code, depth (m), surface salinity, area (km2). */
    static final String[] CODE = {"", "01", "02", "03", "04", "05", "06", "07", "bn", "bp", "bs", "bb", "gr", "gf"};
    static final double[] DEPTH = {0, 80, 60, 40, 30, 30, 20, 45, 90, 240, 230, 140, 60, 120};
    static final double[] SALINITY = {0, 25, 22, 20, 18, 15, 12, 8, 7.5, 7, 5.5, 3.5, 5.5, 5};
    static final double[] AREA = {0, 10000, 8000, 5000, 3000, 4000, 2000, 18000, 39000, 160000, 79000, 36000, 18000, 30000};
    static final String[] LOAD_FILE = {"noreduction.000", "reconstruction.000", "BSAP.000"};
    static final double[] LOAD_FACTOR = {1.2, 0.9, 0.7};
    static final String[] ANNUAL = {"pfa", "sts", "sfa", "land", "atmo"};
    /** The annual budget terms in table order, their element (C, N, P, S for Si) and rate in g/m2 a year. */
    static final String[] TERM = {"Primary production", "DIN uptake", "N fixation", "DIP uptake", "DSi uptake",
        "Pelagic N regeneration", "Pelagic P regeneration", "Pelagic Si regeneration", "Pelagic denitrification",
        "Sediment denitrification", "Sediment P release", "Sediment Si release", "N burial", "P burial", "Si burial",
        "Riverine N load", "Riverine P load", "Atmospheric N deposition", "Atmospheric P deposition", "Riverine Si load",
        "N export", "P export", "Si export", "N retention", "P retention"};
    static final String ELEMENT = "CNNPSNPSNNPSNPSNPNPSNPSNP";
    static final double[] RATE = {100, 15, 3, 2, 10, 10, 1.5, 7, 1, 2, 0.3, 3, 1, 0.2, 2, 3, 0.1, 1, 0.02, 2, 1, 0.05, 1, 2, 0.1};

    /** The official run's uuid: its archive is the one that mare.baltsem.TestDownload fetches. */
    static final String OFFICIAL = "92198243-541f-4c67-9053-bbe389c00ace";

    private final BaltsemStore store;

    public BaltsemModel(BaltsemStore store) {
        this.store = store;
        store.add(run(true, "Hindcast 1970-2021", "official",
                "&control\nCOMPSCEN = T,\nstartdate(1)=1970,\nenddate(1)=2021,\nCSFILE='hindcast.000',\n/"));
    }

    /** A run of the namelist, or null when it has no years or they are reversed. */
    static BaltsemStore.Run run(boolean official, String description, String username, String namelist) {
        Matcher begin = Pattern.compile("startdate\\(1\\)\\s*=\\s*(\\d+)").matcher(namelist);
        Matcher end = Pattern.compile("enddate\\(1\\)\\s*=\\s*(\\d+)").matcher(namelist);
        Matcher file = Pattern.compile("CSFILE\\s*=\\s*'([^']*)'").matcher(namelist);
        if (!begin.find() || !end.find()) return null;
        int first = Integer.parseInt(begin.group(1)), last = Integer.parseInt(end.group(1));
        String csfile = file.find() ? file.group(1) : "";
        return first > last ? null : new BaltsemStore.Run(official ? OFFICIAL : UUID.randomUUID().toString(), official, description,
                first + "-01-01", last + "-12-31", namelist.replace("\r", "").trim().replace("\n", "<br>"), username,
                () -> archive(first, last, csfile));
    }

    static byte[] archive(int first, int last, String csfile) {
        double load = 1;
        for (int i = 0; i < LOAD_FILE.length; i++) if (csfile.endsWith(LOAD_FILE[i])) load = LOAD_FACTOR[i];
        double warming = !csfile.startsWith("climate") ? 0
                : csfile.matches("climate(471_473|472_474|501_503).*") ? 0.04 : 0.02;
        // even steps of whole hours from 1 January of the first year to 31 December of the last
        LocalDateTime start = LocalDate.of(first, 1, 1).atStartOfDay();
        long hours = 24 * ChronoUnit.DAYS.between(start.toLocalDate(), LocalDate.of(last, 12, 31));
        long steps = Math.max(1, hours / 360);
        while (hours % steps != 0) steps++;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.setLevel(1);
            for (int basin = 1; basin < CODE.length; basin++) {
                StringBuilder[] file = {new StringBuilder(), new StringBuilder(), new StringBuilder(), new StringBuilder()};
                for (long i = 0; i <= steps; i++) {
                    LocalDateTime t = start.plusHours(i * (hours / steps));
                    double s = Math.cos(2 * Math.PI * (t.getDayOfYear() - 196) / 365.25);
                    double w = 1 + 0.1 * Math.sin(1.7 * t.getYear() + basin);
                    double dT = Math.max(0, warming * (t.getYear() - 2005));
                    double years = i * (hours / steps) / 8766.0;
                    for (int layer = 0; layer < 4; layer++) {
                        double z = DEPTH[basin] * layer / 4, e = Math.exp(-z / 20);
                        double summer = Math.max(0, s) * e * w, T = Math.max(0, 7 + 9 * s * e + dT);
                        double spring = Math.max(0, Math.cos(2 * Math.PI * (t.getDayOfYear() - 110) / 365.25)) * e * w;
                        String head = two(t.getDayOfMonth()) + " " + two(t.getMonthValue()) + " " + t.getYear() + " "
                                + two(t.getHour()) + " " + z;
                        line(file[0], head, SALINITY[basin] * (1 + z / 100), T, Math.max(0, 11 - 0.3 * T - 0.02 * z * load),
                                20 * load * (1 + z / 50), 100 * load * (1 - 0.6 * s * e), 15 * load * (1 - 0.5 * s * e) * (1 + z / 100),
                                300 * (1 - 0.5 * s * e), 50 * load * (0.2 + summer), 5 * load * (0.2 + summer), 40 * (0.2 + summer),
                                20 * load * summer * summer * (1 + 0.05 * dT), 30 * load * spring, 20 * load * (0.1 + summer),
                                15 * load * (0.1 + summer));
                        line(file[1], head, 10 * load * summer, 2 * summer * summer * (1 + 0.05 * dT), load * summer,
                                8 * summer, 6 * load * (0.2 + summer), 0.6 * load * (0.2 + summer), 5 * (0.2 + summer),
                                0.5 * load * (1 - e), 2 * load * (0.2 + summer), 0.5 * summer - 0.2 * (1 - e));
                        line(file[2], head, 5000 * load * (1 + 0.005 * years), 800 * load * (1 + 0.005 * years),
                                10000 * (1 + 0.002 * years));
                        double b = w * (1 + 0.5 * s);
                        line(file[3], head, 20 * load * b, 3 * load * b, 40 * b, 10 * load * b, 25 * load * b, 4 * load * b,
                                load * b, 0.5 * b);
                    }
                }
                boolean inOrder = basin < 8;
                put(zip, inOrder ? "all" + CODE[basin] + ".dat" : CODE[basin] + "_all.dat", file[0]);
                put(zip, String.format("tdpf%02d.dat", basin), file[1]);
                put(zip, inOrder ? "sed" + CODE[basin] + ".dat" : CODE[basin] + "_sed.dat", file[2]);
                put(zip, String.format("tdsf%02d.dat", basin), file[3]);
                for (int f = 0; f < ANNUAL.length; f++) {
                    StringBuilder annual = new StringBuilder();
                    for (int year = first; year <= last; year++) {
                        double w = 1 + 0.1 * Math.sin(1.7 * year + basin), dT = Math.max(0, warming * (year - 2005));
                        double[] v = new double[5];
                        for (int k = 0; k < 5; k++) {
                            char element = ELEMENT.charAt(5 * f + k);
                            v[k] = RATE[5 * f + k] * AREA[basin] / 1000 * w * (1 + 0.02 * dT)
                                    * (element == 'N' || element == 'P' ? load : 1);
                        }
                        line(annual, String.valueOf(year), v);
                    }
                    put(zip, String.format("%s%02d.dat", ANNUAL[f], basin), annual);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static String two(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    private static void line(StringBuilder out, String head, double... values) {
        out.append(head);
        for (double v : values) out.append(' ').append(Math.round(v * 1000) / 1000.0);
        out.append('\n');
    }

    private static void put(ZipOutputStream zip, String name, StringBuilder text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.toString().getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /** The archive's entry names, in order. */
    static List<String> names(byte[] zip) throws IOException {
        List<String> names = new ArrayList<String>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) names.add(e.getName());
        }
        return names;
    }

    /** The entry's text, or null when the archive has no such entry. */
    static String entry(byte[] zip, String name) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                if (e.getName().equals(name)) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /**
     * The basin's annual table: a line with the archive, basin and area (m2), the term names, their
     * units, then per year the five terms of each annual file pfaNN, stsNN, sfaNN, landNN, atmoNN.
     */
    static String integrals(BaltsemStore.Run run, int basin) throws IOException {
        if (basin < 1 || basin >= AREA.length) return null;
        String[][] files = new String[ANNUAL.length][];
        for (int f = 0; f < ANNUAL.length; f++) {
            String text = entry(run.zip(), String.format("%s%02d.dat", ANNUAL[f], basin));
            if (text == null) return null;
            files[f] = text.trim().split("\n");
        }
        StringBuilder out = new StringBuilder(String.format("%s.zip,%02d,%.0f%nyear,basin,area", run.uuid, basin, AREA[basin] * 1e6));
        for (String term : TERM) out.append(',').append(term);
        out.append("\n-,-,km2");
        for (char element : ELEMENT.toCharArray()) out.append(",kt ").append(element == 'S' ? "Si" : element).append("/yr");
        for (int i = 0; i < files[0].length; i++) {
            out.append('\n').append(files[0][i].trim().split("\\s+")[0]).append(',').append(basin).append(',').append(AREA[basin]);
            for (String[] file : files) {
                String[] token = file[i].trim().split("\\s+");
                for (int k = 1; k < token.length; k++) out.append(',').append(token[k]);
            }
        }
        return out.append('\n').toString();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = Launcher.query(exchange);
        if (path.endsWith("/run")) {
            // account, e-mail or an empty line, description, then the namelist
            String[] body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\r?\n", 4);
            BaltsemStore.Run run = body.length < 4 ? null : run(false, body[2].trim(), body[0].trim(), body[3]);
            if (run == null || run.username.isEmpty()) {
                Launcher.sendText(exchange, 400, "account, description and startdate(1) <= enddate(1) needed");
                return;
            }
            store.add(run);
            Launcher.sendText(exchange, 200, run.uuid + "\n");
        } else if (path.endsWith("/uploadResults_old")) {
            byte[] zip = exchange.getRequestBody().readAllBytes();
            String account = exchange.getRequestHeaders().getFirst("account");
            String all01 = entry(zip, "all01.dat");
            if (account == null || account.isEmpty() || all01 == null) {
                Launcher.sendText(exchange, 400, "an account and a zip of results with all01.dat needed");
                return;
            }
            String[] lines = all01.trim().split("\n");
            String description = exchange.getRequestHeaders().getFirst("description");
            BaltsemStore.Run run = new BaltsemStore.Run(UUID.randomUUID().toString(), false,
                    description == null ? "" : description, lines[0].trim().split("\\s+")[2],
                    lines[lines.length - 1].trim().split("\\s+")[2],
                    "uploaded as " + exchange.getRequestHeaders().getFirst("fileName"), account, () -> zip);
            store.add(run);
            Launcher.sendText(exchange, 200, run.uuid + "\n");
        } else if (query.containsKey("deleteuuid")) {
            BaltsemStore.Run run = store.get(query.get("deleteuuid"));
            if (run == null || run.official) {
                Launcher.sendText(exchange, run == null ? 404 : 403, run == null ? "no such run" : "official runs are kept");
                return;
            }
            store.remove(run.uuid);
            Launcher.sendText(exchange, 200, "deleted " + run.uuid + "\n");
        } else if (query.containsKey("uuid")) {
            BaltsemStore.Run run = store.get(query.get("uuid"));
            String name = query.get("entryname");
            Matcher integrals = Pattern.compile("(\\d\\d)_AnnualIntegrals").matcher(name == null ? "" : name);
            String text = run == null ? null
                    : name == null ? String.join("\n", names(run.zip())) + "\n"
                    : integrals.matches() ? integrals(run, Integer.parseInt(integrals.group(1)))
                    : entry(run.zip(), name);
            if (text == null) Launcher.sendText(exchange, 404, "no run " + query.get("uuid") + " or entry " + name);
            else Launcher.sendText(exchange, 200, text);
        } else if (query.containsKey("username")) {
            StringBuilder out = new StringBuilder();
            for (BaltsemStore.Run run : store.list(query.get("username"))) {
                out.append(String.join(",", run.uuid, String.valueOf(run.official), quote(run.description), run.start,
                        run.end, quote(run.input), quote(run.username))).append('\n');
            }
            Launcher.sendText(exchange, 200, out.toString());
        } else {
            Launcher.sendText(exchange, 400, "unknown request " + exchange.getRequestURI());
        }
    }

    /** A field of a run line: in double quotes, so that commas stay, and with no double quote inside. */
    private static String quote(String text) {
        return '"' + text.replace("\"", "") + '"';
    }
}
