/*
 * Checks, with no server and no window, how ResultsPanel.ModelRun splits a run line, how
 * TimeDepthData reads day-by-depth rows in space- or comma-separated form and averages them into
 * buckets, how IntegralsData reads a headed table with names and units, and which strings
 * Utils.isUUIDlookCorrect accepts. The time-depth tests set the default time zone to GMT first,
 * because the dates they parse and compare depend on it.
 */
package mare.baltsem;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/** The rules the BALTSEM card's jobs rest on: run lines, time-depth files, integral tables, uuids. */
class BaltsemRulesTest {

    @Test
    void runLinesSplitAtCommasOutsideQuotes() {
        ResultsPanel panel = new ResultsPanel();
        // ModelRun is an inner class, so it is built through a panel instance. The line has seven
        // fields: uuid, official flag, description, start, end, input and user. The quoted
        // description and input keep their commas and lose their quotes.
        ResultsPanel.ModelRun run = panel.new ModelRun(
                "0b8c5c4e-4a4f-4d6c-9d7e-0e1f2a3b4c5d,TRUE,\"desc, with comma\",1970-01-01,2021-12-31,\"&control<br>X = 1,<br>/\",bob");
        assertEquals("desc, with comma", run.description);
        assertTrue(run.isOfficial);
        assertEquals("&control<br>X = 1,<br>/", run.getInput());
        assertEquals("bob", run.username);
        // A line that doesn't split into the expected fields leaves uuid null.
        assertNull(panel.new ModelRun("Server error").uuid);
        // The flag "yes" is not read as official.
        assertFalse(panel.new ModelRun("u,yes,d,s,e,i,bob").isOfficial);
    }

    @Test
    void timeDepthRowsGiveLayersScaledValuesAndBuckets() {
        // Dates are parsed in the default zone, so the zone is fixed before any data are read.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        List<TimeDepthMetadata> meta = Utils.getBenthicVariables();
        // three days, two layers with tops 0 and 10 m; values are raw mg/m2, shown as g/m2
        List<String> dat = List.of("01 01 2000 00 0 1000 2000 3000", "01 01 2000 00 10 1100 2100 3100",
                "02 01 2000 00 0 1200 2200 3200", "02 01 2000 00 10 1300 2300 3300",
                "03 01 2000 00 0 1400 2400 3400", "03 01 2000 00 10 1500 2500 3500");
        // false selects the space-separated form: date fields, the layer top in metres, then one
        // value per variable.
        TimeDepthData td = new TimeDepthData("basin", dat, false, meta);
        assertEquals(1, td.lastLayer);
        // With tops 0 and 10 the last layer's middle is 15.0, and a depth of 12 m falls into layer
        // 1.
        assertEquals(15.0, td.middleOfLayer(1));
        assertEquals(1, td.indexLayer(12.0));
        assertEquals(TimeDepthData.dayMillis, td.timeStep);
        // originalData is indexed [variable][layer][day], and 1100, 1300 and 1500 mg/m2 become
        // 1.1, 1.3 and 1.5.
        assertArrayEquals(new double[]{1.1, 1.3, 1.5}, td.originalData[0][1], 1e-9);
        assertEquals(1.3, td.data[0][1][0], 1e-9);  // the three days fall into one 30-day bucket
        assertEquals(td.dateBegin, td.indexToDate(0));  // the bucket is centred on its start: dates round to it
        assertEquals(1.3, td.vert_mean[0][1], 1e-9);    // the profile statistics take the last day too
        assertEquals(1.5, td.vert_m100[0][1], 1e-9);
        assertEquals(2000, td.getMinYear());
        // The largest third-variable value over all rows, 3500, is read as 3.5.
        assertEquals(3.5, td.maxValue[2], 1e-9);

        List<String> csv = List.of("2000-01-01,0,1000,2000,3000", "2000-01-01,10,1100,2100,3100",
                "2000-01-02,0,1200,2200,3200", "2000-01-02,10,1300,2300,3300");
        // true selects the comma form with ISO dates, which gives the same scaled values.
        assertArrayEquals(new double[]{1.1, 1.3}, new TimeDepthData("basin", csv, true, meta).originalData[0][1], 1e-9);
    }

    @Test
    void averagingStartsWithTheFirstSampleOnOrAfterTheStartDate() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        // a sample every 20 days from 1985; the third value is the sample's year (read in thousands)
        List<String> rows = new ArrayList<String>();
        // Each row holds a date, layer 0, two fixed values and the year, so the third variable
        // shows which sample reached a bucket.
        for (LocalDate d = LocalDate.of(1985, 1, 1); d.getYear() < 1989; d = d.plusDays(20)) rows.add(d + ",0,1000,2000," + d.getYear());
        TimeDepthData td = new TimeDepthData("basin", rows, true, Utils.getBenthicVariables());
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Counting from 1985-01-01, day 720 is 1986-12-22 and day 740 is 1987-01-11. So the first
        // sample on or after the start carries 1987, read as 1.987.
        td.calculate(day.parse("1987-01-01"), day.parse("1988-12-31"), 10);  // the sample before is of 1986-12-22
        assertEquals(1.987, td.data[2][0][1], 1e-9);                        // 1987-01-11 lies in the second bucket
    }

    @Test
    void integralTablesKeepYearsInOrderAndNamesAsWritten() {
        IntegralsData data = new IntegralsData();
        // The first line carries the run file, basin code and area; then come column titles,
        // units, and one row per year.
        data.setData(List.of(" run.zip, 9, 1.6e11", "year,basin,area,\"Load, N\",Burial",
                "-,-,km2,kt N/yr,kt P/yr", "2001,9,1,1.5,2", "2000,9,1,3,4"));
        assertEquals(9, data.basinCode);
        assertEquals(1.6e11, data.basinArea);
        // A quoted name keeps its quotes and comma, unlike ModelRun's fields.
        assertArrayEquals(new String[]{"\"Load, N\"", "Burial"}, data.name);
        // Years keep file order, 2001 before 2000, so the map keeps insertion order.
        assertEquals(List.of(2001, 2000), List.copyOf(data.allData.keySet()));
        // Each year's array holds only the value columns after year, basin and area.
        assertArrayEquals(new double[]{3, 4}, data.allData.get(2000));
    }

    @Test
    void onlyCanonicalUuidsOpenTheMapPopup() {
        assertTrue(Utils.isUUIDlookCorrect("0b8c5c4e-4a4f-4d6c-9d7e-0e1f2a3b4c5d"));
        // Both the group lengths and the hex characters are checked.
        assertFalse(Utils.isUUIDlookCorrect("1-2-3-4-5"));
        assertFalse(Utils.isUUIDlookCorrect("0b8c5c4e-4a4f-4d6c-9d7e-0e1f2a3b4c5x"));
    }
}
