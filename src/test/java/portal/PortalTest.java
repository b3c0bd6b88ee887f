package portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The portal and its nodes called as their callers call them. */
class PortalTest {

    static String url;
    /** The BY15 preset circle's box, as the client asks for it. */
    static final String BY15 = "/getStations?latBegin=57.2367&latEnd=57.4033&lonBegin=19.8957&lonEnd=20.2043"
            + "&dateBegin=2000-01-01&dateEnd=2019-12-31";

    @BeforeAll
    static void start() throws Exception {
        url = PortalServers.start();
    }

    /** Server id to the stations (ids) of the data rows that follow the column-name line. */
    static Map<Integer, TreeSet<Integer>> stations(List<String> reply) {
        Map<Integer, TreeSet<Integer>> res = new TreeMap<Integer, TreeSet<Integer>>();
        boolean isRow = false;
        for (String row : reply) {
            if (isRow && !row.startsWith("*** ")) {
                String[] t = row.split(",");
                res.computeIfAbsent(Integer.valueOf(t[0]), k -> new TreeSet<Integer>()).add(Integer.valueOf(t[1]));
            }
            isRow |= row.startsWith("SERVER_ID,");
        }
        return res;
    }

    @Test
    void getStationsHelpAndListOfDatabases() {
        List<String> help = Util.requestData(url + "/getStations");
        assertTrue(help.get(0).contains("getStations[?"));
        assertTrue(help.contains("1,\"red\",true,\"BED (Baltic Environmental Database)\""));
        List<String> list = Util.requestData(url + "/getStations?listOfDatabases");
        assertEquals(6, list.size());
        assertTrue(list.contains("6,\"purple\",true,\"DK (Aarhus University)\""));
    }

    @Test
    void queryFansOutToEveryNodeAndMergesTheirCasts() {
        List<String> reply = Util.requestData(url + BY15 + "&verbose&noRestriction&noTimeRestriction&removeDuplicates=1,1");
        // every node's six casts in the area, the BED guest seeing only the casts of access level 1
        Map<Integer, TreeSet<Integer>> stations = stations(reply);
        assertEquals(List.of(1, 2, 3, 4, 5, 6), List.copyOf(stations.keySet()));
        stations.forEach((server, ids) -> assertEquals(server == 1 ? 4 : 6, ids.size(), "server " + server));
        assertTrue(reply.stream().anyMatch(s -> s.matches(" +6/54 .*\"SYKE Vesla\" *")), "log of the node's stations/horizons");
        // oxygen below hydrogen sulphide is marked questionable; SYKE's H2S becomes negative oxygen, flagged 8
        assertTrue(reply.stream().anyMatch(s -> s.matches("[1-9]\\d* positive values of total oxygen .*")));
        assertTrue(reply.stream().anyMatch(s -> s.matches("4,.*,\"MUIKKU\",200.00,[^,]*,\\d,[^,]*,\\d,-[\\d.]+,8,.*")));
        // a database with an account: the partner sees the BED casts of level 2 as well
        assertEquals(Map.of(1, 6), sizes(stations(Util.requestData(url + BY15 + "&database=1,partner,partner"))));
        assertEquals(Map.of(1, 4), sizes(stations(Util.requestData(url + BY15 + "&database=1,partner,wrong"))));
    }

    static Map<Integer, Integer> sizes(Map<Integer, TreeSet<Integer>> stations) {
        Map<Integer, Integer> res = new TreeMap<Integer, Integer>();
        stations.forEach((k, v) -> res.put(k, v.size()));
        return res;
    }

    @Test
    void parallelQueriesGetTheSameCastsAsOne() throws Exception {
        // the portal and the Vesla and SHARK nodes serve these queries at the same time
        String q = url + BY15 + "&noRestriction&noTimeRestriction";
        Map<Integer, TreeSet<Integer>> one = stations(Util.requestData(q));
        ExecutorService pool = Executors.newFixedThreadPool(16);
        List<Future<Map<Integer, TreeSet<Integer>>>> all = new ArrayList<Future<Map<Integer, TreeSet<Integer>>>>();
        for (int i = 0; i < 16; i++) all.add(pool.submit(() -> stations(Util.requestData(q))));
        for (Future<Map<Integer, TreeSet<Integer>>> f : all) assertEquals(one, f.get());
        pool.shutdown();
    }

    @Test
    void identicalPointsAreZeroApart() {
        // removeDuplicates compares this distance; rounding puts the cosine above 1 at this latitude
        assertEquals(0.0, Util.distanceDegree(54.0028, 20.05, 54.0028, 20.05));
    }

    @Test
    void legacyMirrorSyncFillsItsDatabaseFromPshark() {
        List<String> log = Util.requestData(url + "/getSMHIDataForDas_Old?eMail=Sync_the_databases._Now!");
        assertEquals(List.of("New tables: done", "Station: F9_A13"), log.subList(0, 2));
        assertEquals("The end.", log.get(log.size() - 1));
        // the G1 preset area (57.62N 23.62E) is a coastal station: only when coastal stations are included
        String g1 = url + "/getSMHIDataForDas_Old?latBegin=5730&latEnd=5745&lonBegin=2330&lonEnd=2345&dateBegin=2017-01-01"
                + "&dateEnd=2019-12-31&gapDay=366&includeCoastal=";
        List<String> reply = Util.requestData(g1 + "1");
        assertEquals(2, reply.indexOf("*** The end ***") - 2);
        assertTrue(reply.get(2).matches("\\d+,573\\d\\.\\d+,23\\d\\d\\.\\d+,'201\\d-\\d\\d-\\d\\d','12:00','ARGOS'"), reply.get(2));
        assertEquals(1 + 2 + 2 * 5 + 1, reply.size() - reply.indexOf("*** The end ***"));
        assertEquals(2, Util.requestData(g1 + "-1").indexOf("*** The end ***"));
    }

    @Test
    void seasonMeansKeepTheMissingMarkerForMonthsWithoutData() {
        // the G1 circle over three years: a dozen casts, so some months have none
        double[] bounds = {0, 10, 20, 30, 50};
        Hydrography hydro = new DistDBHandler().getHydrography(url + "/getStations?latBegin=57.5367&latEnd=57.7033"
                + "&lonBegin=23.4645&lonEnd=23.7755&dateBegin=2017-01-01&dateEnd=2019-12-31&verbose&noRestriction&noTimeRestriction",
                "G1", new double[]{57.62, 23.62, 5 / 60., 5 / 60., 57.62, 23.62}, bounds, 1000,
                new GregorianCalendar(2017, 0, 1).getTime(), new Date(new GregorianCalendar(2019, 11, 31).getTimeInMillis()), 365.2425 / 12, true, false);
        int freq = hydro.getFrequency(), empty = 0;
        for (int layer = 0; layer < hydro.nLayers; layer++) {
            for (int month = 0; month < freq; month++) {
                boolean hasData = false;
                for (int k = month; k < hydro.nColumns; k += freq) hasData |= hydro.data[0][layer][k] != -99.9;
                assertEquals(!hasData, hydro.season[0][layer][month] == -99.9, "layer " + layer + ", month " + month);
                empty += hasData ? 0 : 1;
            }
        }
        assertTrue(empty > 0 && empty < freq * hydro.nLayers);
    }
}
