package standins;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.Locale;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the SANBALTS model server ({@code /balts/RunBaLTS}), not the real model: a plain
 * steady-state box model of the 7 surface basins (BB, BS, BP, GF, GR, DS, KT) and the deep
 * Baltic Proper (BP_d, 60 m to bottom).
 * <p>
 * Request: one serialized String of 179 numbers (land loads 7x6, atmospheric deposition 7x4,
 * horizontal water flows 7x7 [km3/yr, from row to column], vertical exchange {deep inflow,
 * mixing}, Skagerrak loads 6, Skagerrak exchange {in, out}, fishery rates 7 regions x 7 stanzas,
 * steady-state criterion). Reply: one serialized String of whitespace-separated numbers in the
 * order that the client parses; anything that is not 179 numbers gets "Server error ...".
 * <p>
 * The model: each box holds labile organic, stable organic and inorganic N and P [mg/m3 = t/km3].
 * Water flows carry them between boxes; of the Danish Straits water bound for the Baltic Proper,
 * the deep inflow goes to BP_d and upwells to the surface; mixing exchanges BP_s and BP_d; the
 * Kattegat exports to Skagerrak. Land loads lose a fixed share to coastal retention; land,
 * atmosphere and Skagerrak loads enter their pools. In the surface, inorganic nutrients are taken
 * up, organic matter recycled, stable organic matter slowly mineralised, nitrogen fixed in
 * proportion to inorganic P. Organic matter sinks at a rate that grows with the box's total
 * nutrient (aggregation); the shallow half of BP_s sinks into BP_d. Sediments resuspend,
 * bury, denitrify, and bind P in proportion to oxygen, and release the rest. Surface water is at
 * oxygen saturation; deep oxygen follows inflow and mixing less the oxygen used to mineralise N.
 * The steady state is solved exactly, iterating the sinking rates and deep oxygen to
 * convergence; higher loads give higher concentrations. Half-times are ln 2 times each basin's
 * N mass over its external N input; the year is the time to come within the criterion of the
 * steady state; fish biomass is a fixed share of each basin's production per stanza, less its
 * fishery rate (adults also less their juveniles' rate).
 */
public class BaltsModel implements HttpHandler {

    static final int S = 7, D = 7, NB = 8, DS = 5, KT = 6, BP = 2;
    static final double[] VOLUME = {1482, 4550, 7500, 1100, 423, 376.6, 519.1, 5465}; // km3
    static final double[] AREA = {36800, 79300, 111100, 29600, 16300, 20100, 23000, 100000}; // km2 of bottom
    static final double O2_SAT = 8.0, O2_TONS = 1430, O2_PER_N = 19.7; // ml/l, t/km3 per ml/l, t O2/t N
    static final double UPTAKE = 4, RECYCLING = 3.5, DEEP_RECYCLING = 3, SINKING = 0.3, DEEP_SINKING = 0.5;
    static final double TO_DEEP = 0.5, RESUSPENSION = 0.2, FIXATION = 0.5 * 7.2, DENITRIFICATION = 0.5;
    static final double[] STABLE_MINERALISATION = {0.05, 0.1}, BURIAL = {0.1, 0.15};
    static final double[] RETENTION = {0.25, 0.35}, T_REF = {300, 25};
    static final double[] FISH_SHARE = {0.10, 0.04, 0.25, 0.08, 0.30, 0.10, 0.13};

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String reply;
        try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody())) {
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.String;!*"));
            reply = run((String) in.readObject());
        } catch (Exception e) {
            reply = "Server error: " + e.getMessage();
        }
        Launcher.sendObjects(exchange, reply);
    }

    /** The model's reply to one request string. */
    static String run(String forces) {
        String[] t = forces.trim().split("\\s+");
        if (t.length != 179) return "Server error: 179 numbers expected, " + t.length + " received";
        double[] x = new double[179];
        for (int i = 0; i < x.length; i++) x[i] = Double.parseDouble(t[i]);
        return new Model(x).reply();
    }

    /** One run of the box model. */
    static final class Model {
        final double[][] land = new double[S][6], atm = new double[S][4], flow = new double[NB][NB], fishery = new double[S][D];
        final double[] skLoads = new double[6];
        final double inflow, mixing, skOut, criterion;
        /** [nutrient][box][pool 0 labile, 1 stable, 2 inorganic] in mg/m3. */
        double[][][] c = new double[2][NB][3];
        double[][] sinkRate = new double[2][NB];
        double o2Deep = 4;

        Model(double[] x) {
            int k = 0;
            for (double[] row : land) for (int j = 0; j < 6; j++) row[j] = x[k++];
            for (double[] row : atm) for (int j = 0; j < 4; j++) row[j] = x[k++];
            for (int i = 0; i < S; i++) for (int j = 0; j < S; j++) flow[i][j] = x[k++];
            inflow = x[k++];
            mixing = x[k++];
            for (int j = 0; j < 6; j++) skLoads[j] = x[k++];
            k++; // Skagerrak inflow: its loads are sent as such
            skOut = x[k++];
            for (double[] row : fishery) for (int j = 0; j < D; j++) row[j] = x[k++];
            criterion = x[k];
            double deep = Math.min(inflow, flow[DS][BP]);
            flow[DS][BP] -= deep;
            flow[DS][7] = deep;
            flow[7][BP] = deep + mixing;
            flow[BP][7] = mixing;
            for (int n = 0; n < 2; n++) for (int b = 0; b < NB; b++) sinkRate[n][b] = b == 7 ? DEEP_SINKING : SINKING;
            for (int it = 0; it < 500; it++) {
                double change = 0;
                for (int n = 1; n >= 0; n--) {
                    c[n] = solve(n);
                    for (int b = 0; b < S; b++) {
                        double rate = SINKING * Math.pow(total(n, b) / T_REF[n], 2);
                        change = Math.max(change, Math.abs(rate - sinkRate[n][b]) / sinkRate[n][b]);
                        sinkRate[n][b] = 0.5 * (sinkRate[n][b] + rate);
                    }
                }
                double o2 = Math.max(0, ((inflow + mixing) * O2_SAT - oxygenUse(7) / O2_TONS) / (inflow + mixing));
                change = Math.max(change, Math.abs(o2 - o2Deep) / O2_SAT);
                o2Deep = 0.5 * (o2Deep + o2);
                if (change < 1e-9) break;
            }
        }

        double total(int n, int b) {
            return c[n][b][0] + c[n][b][1] + c[n][b][2];
        }

        double o2(int b) {
            return b == 7 ? o2Deep : O2_SAT;
        }

        double outflow(int b) {
            double q = b == KT ? skOut : 0;
            for (int j = 0; j < NB; j++) q += flow[b][j];
            return q;
        }

        /** Share of the sediment's mineralised N lost to denitrification, of its P bound (oxic). */
        double sedimentLoss(int n, int b) {
            return n == 0 ? DENITRIFICATION : 0.6 * o2(b) / (o2(b) + 2);
        }

        double waterDenitrification(int b) {
            return b == 7 ? 0.2 * (1 - o2Deep / O2_SAT) : 0;
        }

        /** Steady state of one nutrient's 8 x 3 pools: mass balances [t/yr], solved by elimination. */
        double[][] solve(int n) {
            int m = NB * 3;
            double[][] a = new double[m][m + 1];
            for (int b = 0; b < NB; b++) {
                double v = VOLUME[b], s = sinkRate[n][b] * v, toDeep = b == BP ? TO_DEEP : 0;
                double sediment = s * (1 - toDeep), mineral = 1 - RESUSPENSION - BURIAL[n];
                int lo = 3 * b, so = lo + 1, di = lo + 2;
                for (int p = 0; p < 3; p++) {
                    a[lo + p][lo + p] -= outflow(b);
                    for (int j = 0; j < NB; j++) a[3 * j + p][lo + p] += flow[b][j];
                }
                double up = b == 7 ? 0 : UPTAKE * v, rec = (b == 7 ? DEEP_RECYCLING : RECYCLING) * v;
                double st = STABLE_MINERALISATION[n] * v, den = n == 0 ? waterDenitrification(b) * v : 0;
                a[di][di] -= up + den;
                a[lo][di] += up;
                a[lo][lo] -= rec + s - RESUSPENSION * sediment;
                a[di][lo] += rec + mineral * (1 - sedimentLoss(n, b)) * sediment;
                if (toDeep > 0) a[3 * 7][lo] += s * toDeep;
                a[so][so] -= st;
                a[di][so] += st;
                double[] rhs = {0, 0, 0};
                if (b < S) {
                    double keep = 1 - RETENTION[n];
                    for (int p = 0; p < 3; p++) rhs[p] += keep * land[b][3 * n + p];
                    rhs[0] += atm[b][2 * n];
                    rhs[2] += atm[b][2 * n + 1];
                    if (n == 0) rhs[0] += FIXATION * v * c[1][b][2];
                }
                if (b == KT) for (int p = 0; p < 3; p++) rhs[p] += skLoads[3 * n + p];
                for (int p = 0; p < 3; p++) a[lo + p][m] = -rhs[p];
            }
            for (int i = 0; i < m; i++) {
                int piv = i;
                for (int r = i + 1; r < m; r++) if (Math.abs(a[r][i]) > Math.abs(a[piv][i])) piv = r;
                double[] tmp = a[i]; a[i] = a[piv]; a[piv] = tmp;
                for (int r = 0; r < m; r++) {
                    if (r == i || a[r][i] == 0) continue;
                    double f = a[r][i] / a[i][i];
                    for (int col = i; col <= m; col++) a[r][col] -= f * a[i][col];
                }
            }
            double[][] res = new double[NB][3];
            for (int i = 0; i < m; i++) res[i / 3][i % 3] = a[i][m] / a[i][i];
            return res;
        }

        /** Flux of a process in box b, in t/yr, for nutrient n. */
        double sinking(int n, int b) {
            return sinkRate[n][b] * VOLUME[b] * c[n][b][0];
        }

        double sediment(int n, int b) {
            return sinking(n, b) * (b == BP ? 1 - TO_DEEP : 1);
        }

        double benthicMineralisation(int n, int b) {
            return sediment(n, b) * (1 - RESUSPENSION - BURIAL[n]);
        }

        double oxygenUse(int b) {
            double rec = (b == 7 ? DEEP_RECYCLING : RECYCLING) * VOLUME[b] * c[0][b][0];
            return (rec + STABLE_MINERALISATION[0] * VOLUME[b] * c[0][b][1] + benthicMineralisation(0, b)) * O2_PER_N;
        }

        double production(int b) {
            return b == 7 ? 0 : UPTAKE * VOLUME[b] * c[0][b][2];
        }

        double fixation(int b) {
            return b == 7 ? 0 : FIXATION * VOLUME[b] * c[1][b][2];
        }

        /** ln 2 times the basin's N mass (BP with BP_d) over its external N input [years]. */
        double halfTime(int b) {
            double input = (1 - RETENTION[0]) * (land[b][0] + land[b][1] + land[b][2]) + atm[b][0] + atm[b][1] + fixation(b);
            if (b == KT) input += skLoads[0] + skLoads[1] + skLoads[2];
            double mass = VOLUME[b] * total(0, b) + (b == BP ? VOLUME[7] * total(0, 7) : 0);
            return Math.log(2) * mass / input;
        }

        String reply() {
            StringBuilder out = new StringBuilder();
            double slowest = 0;
            double[] half = new double[S];
            for (int b = 0; b < S; b++) {
                half[b] = halfTime(b);
                slowest = Math.max(slowest, half[b]);
            }
            out.append(Math.max(1, Math.round(slowest * Math.log(1 / criterion) / Math.log(2)))).append('\n');
            for (int n = 0; n < 2; n++)
                for (int p = 0; p < 3; p++) {
                    for (int b = 0; b < NB; b++) add(out, c[n][b][p]);
                    out.append('\n');
                }
            for (int b = 0; b < NB; b++) add(out, o2(b));
            out.append('\n');
            for (int n = 0; n < 2; n++) {
                for (int b = 0; b < NB; b++) add(out, benthicMineralisation(n, b) / 0.5 / AREA[b]); // g/m2, 2 years' turnover
                out.append('\n');
            }
            double[][] f = new double[22][NB];
            for (int b = 0; b < NB; b++) {
                double v = VOLUME[b], rec = (b == 7 ? DEEP_RECYCLING : RECYCLING) * v;
                double minN = benthicMineralisation(0, b), minP = benthicMineralisation(1, b);
                f[0][b] = production(b);
                f[1][b] = fixation(b);
                f[2][b] = b == 7 ? 0 : UPTAKE * v * c[1][b][2];
                f[3][b] = rec * c[0][b][0];
                f[4][b] = rec * c[1][b][0];
                f[5][b] = sinking(0, b);
                f[6][b] = sinking(1, b);
                f[7][b] = RESUSPENSION * sediment(0, b);
                f[8][b] = RESUSPENSION * sediment(1, b);
                f[9][b] = waterDenitrification(b) * v * c[0][b][2];
                f[10][b] = minN;
                f[11][b] = minN * sedimentLoss(0, b);
                f[12][b] = minN - f[11][b];
                f[13][b] = minP;
                f[14][b] = minP * sedimentLoss(1, b);
                f[16][b] = oxygenUse(b) / 1e3;
                f[17][b] = minP - f[14][b];
                f[18][b] = BURIAL[0] * sediment(0, b);
                f[19][b] = BURIAL[1] * sediment(1, b) + f[14][b]; // bound P stays
                f[20][b] = STABLE_MINERALISATION[0] * v * c[0][b][1];
                f[21][b] = STABLE_MINERALISATION[1] * v * c[1][b][1];
            }
            for (double[] row : f) {
                for (double value : row) add(out, value / 1e3);
                out.append('\n');
            }
            for (int var = 0; var < 6; var++)
                for (int i = 0; i < S; i++) {
                    for (int j = 0; j < S; j++) add(out, (flow[i][j] + (i == DS && j == BP ? flow[DS][7] : 0)) * c[var / 3][i][var % 3]);
                    out.append('\n');
                }
            for (int var = 0; var < 7; var++) {
                double deep = var < 6 ? c[var / 3][7][var % 3] : o2Deep * O2_TONS / 1e3;
                double surface = var < 6 ? c[var / 3][BP][var % 3] : O2_SAT * O2_TONS / 1e3;
                double inflowing = var < 6 ? c[var / 3][DS][var % 3] : O2_SAT * O2_TONS / 1e3;
                add(out, mixing * (deep - surface));
                add(out, flow[DS][7] * deep);
                add(out, flow[DS][7] * inflowing);
                out.append('\n');
            }
            for (int var = 0; var < 6; var++) add(out, skOut * c[var / 3][KT][var % 3]);
            out.append('\n');
            for (double a : AREA) add(out, a);
            out.append('\n');
            for (int n = 0; n < 2; n++) {
                for (int b = 0; b < S; b++) add(out, (1 - RETENTION[n]) * (land[b][3 * n] + land[b][3 * n + 1] + land[b][3 * n + 2]));
                out.append('\n');
            }
            for (int b = 0; b < S; b++) add(out, 1.7 / (0.1 + 0.002 * c[0][b][0])); // Secchi from organic matter
            out.append('\n');
            for (int b = 0; b < S; b++) out.append(Math.max(1, Math.round(half[b]))).append(' ');
            out.append('\n');
            for (int r = 0; r < S; r++) {
                double potential = 0.01 * 57 * (production(r) + fixation(r)) / 1e3; // 10^3 t wet weight
                for (int s = 0; s < D; s++) {
                    double caught = fishery[r][s] + (s < 6 && s % 2 == 0 ? fishery[r][s + 1] * (1 - fishery[r][s]) : 0);
                    add(out, potential * FISH_SHARE[s] * (1 - caught));
                }
                out.append('\n');
            }
            return out.toString();
        }
    }

    static void add(StringBuilder out, double value) {
        out.append(String.format(Locale.ROOT, "%.6g ", value));
    }
}
