/*
 * Runs command-line tools of the program through their main methods on small inputs built in a
 * shared temporary folder, then checks the files or printed text they produce. run swaps
 * System.out to capture what a tool prints; subcatchments copies the bundled shapefile under a new
 * name for each test; records and column read shapes and one table column back. A @BeforeAll step
 * writes a DTED tile and an ETOPO file that the topography tests read, and elevation reads one
 * grid node from the elevation.dat those tools write. The last test needs a PostgreSQL database on
 * localhost and removes the rows it marked.
 */
package mare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.bbn.openmap.dataAccess.shape.input.DbfInputStream;
import com.bbn.openmap.layer.shape.ESRIPolygonRecord;
import com.bbn.openmap.layer.shape.ESRIRecord;
import com.bbn.openmap.layer.shape.ShapeFile;

/** The tools with their own main, run on small inputs made here. */
class ToolsTest {

    /**
     * Static, so one folder serves every test and the files written by elevations() stay there for
     * the topography tests.
     */
    @TempDir
    static Path dir;

    /** Runs the class's main and returns what it printed. */
    static String run(String className, String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush, plus restoring the old stream in finally, keeps later output going to the
        // console even when main throws.
        System.setOut(new PrintStream(bytes, true));
        try {
            // Loading by name needs no compile-time link to the tool; setAccessible lets a public
            // main run when its class is not public.
            Method main = Class.forName(className).getMethod("main", String[].class);
            main.setAccessible(true);
            // The cast to Object passes args as the single String[] parameter instead of spreading
            // its elements over invoke's varargs; null is the receiver because main is static.
            main.invoke(null, (Object) args);
        } finally {
            System.setOut(out);
        }
        // ByteArrayOutputStream.toString decodes with the platform charset.
        return bytes.toString();
    }

    /** The subcatchments shapefile copied to the folder under the name; returns its base name. */
    static String subcatchments(String name) throws Exception {
        // All three parts are copied so the shape and table readers find matching files side by
        // side; Files.copy fails on a name already present, so each test passes its own name.
        for (String ext : new String[] {".shp", ".shx", ".dbf"}) {
            Files.copy(Paths.get("src/main/resources/shapes/subcatchments" + ext), dir.resolve(name + ext));
        }
        return dir.resolve(name).toString();
    }

    static List<ESRIRecord> records(String shp) throws Exception {
        ShapeFile file = new ShapeFile(shp);
        List<ESRIRecord> list = new ArrayList<ESRIRecord>();
        // getNextRecord returns null after the last record, which ends the loop.
        for (ESRIRecord r; (r = file.getNextRecord()) != null;) list.add(r);
        file.close();
        return list;
    }

    static List<Object> column(String dbf, int column) throws Exception {
        List<Object> values = new ArrayList<Object>();
        try (FileInputStream in = new FileInputStream(dbf)) {
            // Each row is one list of field values; the same zero-based field is taken from every
            // row.
            for (List<Object> row : new DbfInputStream(in).getRecords()) values.add(row.get(column));
        }
        return values;
    }

    @Test
    void joinMergesThePolygonsOfAKeyAndWritesTheirTable() throws Exception {
        String base = subcatchments("join");
        List<ESRIRecord> in = records(base + ".shp");
        // The tool writes its result next to the input with _mod added; 2 is the index of COUNTRY
        // in CODE,AREACODE,COUNTRY,BASIN,NAME, the column read back below.
        run("mare.atmosphere.JoinESRIPolygonRecords", base, "2");
        List<ESRIRecord> out = records(base + "_mod.shp");
        // Nine records, one per country code listed in the table check.
        assertEquals(9, out.size());
        // Germany: the parts of DE_BP and DE_DS, then Denmark's three
        assertEquals(((ESRIPolygonRecord) in.get(0)).polygons.length + ((ESRIPolygonRecord) in.get(1)).polygons.length,
                ((ESRIPolygonRecord) out.get(0)).polygons.length);
        // Output records are numbered in order, so the second is number 2.
        assertEquals(2, out.get(1).getRecordNumber());
        assertEquals(List.of("DE", "DK", "EE", "FI", "LT", "LV", "PL", "RU", "SE"), column(base + "_mod.dbf", 2));
    }

    @Test
    void sortKeepsTheFirstPolygonOfEachKeyInKeyOrder() throws Exception {
        String base = subcatchments("sort");
        // 3 is the BASIN column; seven basins remain, in basin order BB, BP, BS, DS, GF, GR, KT,
        // each with the CODE of its first input record.
        run("mare.atmosphere.SortESRIPolygonRecords", base, "3");
        List<ESRIRecord> out = records(base + "_mod.shp");
        assertEquals(7, out.size());
        assertEquals(List.of("FI_BB", "DE_BP", "FI_BS", "DE_DS", "EE_GF", "EE_GR", "DK_KT"), column(base + "_mod.dbf", 0));
        // FI_BB is the ninth input record
        assertEquals(((ESRIPolygonRecord) records(base + ".shp").get(8)).polygons[0].getX(0),
                ((ESRIPolygonRecord) out.get(0)).polygons[0].getX(0));
    }

    /**
     * A DTED cell at 55-56N 13-14E rising eastwards from 20 m to 120 m, and an ETOPO 5' file that is at sea level
     * but for -50 m around 56-57N 19-20E.
     */
    @BeforeAll
    static void elevations() throws Exception {
        // The 3428-byte header, then 121 column records of 254 bytes each: an 8-byte prefix, 121
        // two-byte heights (242 bytes) and 4 bytes left over.
        ByteBuffer dted = ByteBuffer.allocate(3428 + 121 * 254);
        // Header text goes at the start and at offset 47; every other header byte stays zero.
        dted.put("UHL1".getBytes()).position(47);
        dted.put("01210121".getBytes());
        for (int c = 0; c < 121; c++) {
            dted.position(3428 + 254 * c + 8);
            // Height depends on the column only: c = 0 gives 20, c = 60 gives 20 + 6000 / 120 =
            // 70, c = 120 gives 120, for all 121 rows; ByteBuffer writes big-endian.
            for (int r = 0; r < 121; r++) dted.putShort((short) (20 + 100 * c / 120));
        }
        // Folder e013 and file n55.dt0 match the 13E 55N corner named in the comment above.
        Files.createDirectories(dir.resolve("dted/e013"));
        Files.write(dir.resolve("dted/e013/n55.dt0"), dted.array());
        Files.createDirectories(dir.resolve("etopo"));
        try (RandomAccessFile etopo = new RandomAccessFile(dir.resolve("etopo/ETOPO5").toFile(), "rw")) {
            // 4320 by 2160 two-byte values, twelve per degree for the 5-minute spacing; setLength
            // fills them with zeros, the sea level.
            etopo.setLength(2L * 4320 * 2160);
            for (int row = 395; row < 410; row++) {
                // Value (row, column) sits at byte 2 * (row * 4320 + column); this 15 by 15 block
                // from row 395, column 227 is where the new-topography test reads -50 at 56.5N
                // 19.5E.
                etopo.seek(2L * (row * 4320 + 227));
                for (int c = 0; c < 15; c++) etopo.writeShort(-50);
            }
        }
    }

    /** The value of elevation.dat at the grid node nearest to the place, as Topography finds it. */
    static int elevation(String file, double lat, double lon) throws Exception {
        // Big-endian header: an int at byte 4 counting values per longitude column, floats for
        // latitude origin and step at 8 and 12, longitude origin and step at 16 and 20; shorts
        // start at byte 24.
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(Paths.get(file)));
        int i = (int) Math.round((lon - b.getFloat(16)) / b.getFloat(20));
        int j = (int) Math.round((lat - b.getFloat(8)) / b.getFloat(12));
        // Values run column by column, so node (i, j) is short number i * count + j; a grid of n
        // by m nodes makes a file of 24 + 2 * n * m bytes, as checked below.
        return b.getShort(24 + 2 * (i * b.getInt(4) + j));
    }

    static String write(String name, String text) throws Exception {
        // Returns the path, ready to pass to a tool as an argument.
        return Files.writeString(dir.resolve(name), text).toString();
    }

    @Test
    void topographyTakesGridDepthsThenDtedThenFurtherDepths() throws Exception {
        String out = dir.resolve("elevation1.dat").toString();
        // Arguments: the depth grid, the DTED folder, further depths, then the output path.
        run("mare.databases.topography.TopographyPreparation", write("test.grd", "10.0 55.0 -20\n12.0 56.0 5\n"),
                dir.resolve("dted").toString(), write("Bathymetry.baza", "15.0 57.0 37.6\n10.0 55.0 80\n"), out);
        assertEquals(24 + 2 * 915 * 1230, Files.size(Paths.get(out)));
        // The grid's -20 at 55N 10E wins over the 80 that Bathymetry.baza gives for the same
        // place.
        assertEquals(-20, elevation(out, 55, 10));
        // A positive grid value, 5, reads as 0.
        assertEquals(0, elevation(out, 56, 12));
        // Midway through the DTED tile, column 60 of 120, where the height is 70.
        assertEquals(70, elevation(out, 55.5, 13.5));
        // The further depth 37.6 is stored negated and rounded, -38.
        assertEquals(-38, elevation(out, 57, 15));
    }

    @Test
    void beltSeaGridHasItsOriginInDegreesAndMinutes() throws Exception {
        String rgn = dir.resolve("belt926.rgn").toString();
        run("mare.databases.topography.TopographyPreparation_BeltSea",
                write("iowtopo1.dat", "h\nh\n10.502 54.502 0 -12.34\n"), rgn);
        List<String> lines = Files.readAllLines(Paths.get(rgn));
        // 370 columns, 360 rows, then 1 and the 926 step; the origin is written as degrees
        // followed by minutes, 5330.0 for 53 degrees 30 minutes.
        assertEquals("370 360 1 926 5330.0 900.0", lines.get(0));
        // row 120 from the south, column 90
        assertEquals("12.3", lines.get(1 + 359 - 120).trim().split("\\s+")[90]);
    }

    @Test
    void newTopographyKeepsWaterAndFillsLandFromDtedAndEtopo() throws Exception {
        String rgn = dir.resolve("bs1852new.rgn").toString(), out = dir.resolve("elevation.dat").toString();
        // Arguments: water depths, the .rgn output, the DTED and ETOPO folders, and elevation.dat.
        run("mare.databases.topography.TopographyPreparation_new",
                write("iowtopo2.dat", "h\nh\n10.01 54.505 -15\n11.01 55.505 -30\n12.0 56.0 4\n"), rgn,
                dir.resolve("dted").toString(), dir.resolve("etopo").toString(), out);
        String[] header = Files.readAllLines(Paths.get(rgn)).get(0).split(" ");
        // 31 columns, 61 rows, then 1 and the 1852 step; the two fields after them are the origin.
        assertEquals("31 61 1 1852", String.join(" ", List.of(header).subList(0, 4)));
        // the south-west corner of the water, 54°30'N 10°00'E
        assertEquals(5430, Double.parseDouble(header[4]), 0.01);
        assertEquals(1000, Double.parseDouble(header[5]), 0.01);
        // The water depth -15 is kept; land takes 70 from the DTED tile and -50 from the ETOPO
        // block, and the positive 4 at 56N 12E reads 0.
        assertEquals(-15, elevation(out, 54.505, 10.01));
        assertEquals(70, elevation(out, 55.5, 13.5));
        assertEquals(-50, elevation(out, 56.5, 19.5));
        assertEquals(0, elevation(out, 56.0, 12.0));
    }

    @Test
    void laeaRoundTrip() throws Exception {
        // All four printed numbers must match to six decimals.
        assertEquals("4000950.876951, 2875138.482605, 48.902320, 5.619995", run("mare.catchment.testLAEA").trim());
    }

    @Test
    void emepPolarStereographicGridRoundTrip() throws Exception {
        String[] out = run("mare.atmosphere.EMEPUtils").split("\\R");
        assertEquals(59.684, Double.parseDouble(out[2]), 1e-3);
        assertEquals(30.241, Double.parseDouble(out[3]), 1e-3);
        assertEquals(65, Double.parseDouble(out[6]), 1e-9);
        assertEquals(80, Double.parseDouble(out[7]), 1e-9);
    }

    @Test
    void emepLatLonGridStartsAtItsLowerLeftCell() throws Exception {
        // The whole printed output, compared line by line.
        assertEquals(List.of("0", "0", "30.05", "-29.95", "Latitude LowLeft= 30.0", "Longitude LowLeft= -30.0", "0.0", "0.0"),
                List.of(run("mare.emep.EMEPUtils").split("\\R")));
    }

    @Test
    void readDbfPrintsTheColumnsAndFirstRows() throws Exception {
        String out = run("mare.catchment.testReadDBF", "src/main/resources/shapes/subcatchments.dbf");
        // The -1 line comes before the column names; rows follow comma-separated, numbers as
        // doubles such as 31001.0.
        assertTrue(out.contains("\n-1\nCODE,AREACODE,COUNTRY,BASIN,NAME\nDE_BP,31001.0,DE,BP,Germany Baltic Proper\n"), out);
        assertTrue(out.endsWith("DK_KT,31005.0,DK,KT,Denmark Kattegat\n"), out);
    }

    @Test
    void convertDbCopiesTheSqliteRowsToPostgres() throws Exception {
        // The nanoTime suffix gives each run its own marker, so only this run's rows are read back
        // and deleted from a shared database.
        String lite = dir.resolve("shark.sqlite").toString(), marker = "tools-test-" + System.nanoTime();
        try (Connection pg = DriverManager.getConnection("jdbc:postgresql://localhost:5432/smhi_shark_old", "jdoe", "")) {
            // limit 0 returns no rows but still yields the column names, so the SQLite table gets
            // the same columns as the target.
            ResultSetMetaData meta = pg.createStatement().executeQuery("select * from data limit 0").getMetaData();
            List<String> columns = new ArrayList<String>();
            for (int c = 1; c <= meta.getColumnCount(); c++) columns.add(meta.getColumnName(c));
            try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + lite)) {
                // Columns are declared without types; SQLite accepts that and keeps each value
                // with its own type.
                con.createStatement().execute("create table data (" + String.join(", ", columns) + ")");
                PreparedStatement st = con.prepareStatement("insert into data (visit_year, station_name, visit_date, "
                        + "sample_depth_m, parameter, value, dataset_file_name) values (?, ?, ?, ?, ?, ?, ?)");
                // Six values fill the first six placeholders and the seventh is always the marker;
                // the second row has no visit date.
                for (Object[] row : new Object[][] {{2018, "BY15", "2018-03-11", 10, "Temperature CTD", 2.9},
                        {2019, "BY5", null, 0, "Salinity CTD", 7.5}}) {
                    for (int i = 0; i < row.length; i++) st.setObject(i + 1, row[i]);
                    st.setString(7, marker);
                    st.execute();
                }
            }
            run("portal.smhi2.convert_db", lite);
            PreparedStatement st = pg.prepareStatement(
                    "select station_name, visit_date, value, water_depth_m from data where dataset_file_name = ? order by visit_year");
            st.setString(1, marker);
            ResultSet rs = st.executeQuery();
            assertTrue(rs.next());
            assertEquals("BY15", rs.getString(1));
            assertEquals("2018-03-11", rs.getString(2));
            assertEquals(2.9f, rs.getFloat(3));
            assertTrue(rs.next());
            // The missing visit date stays SQL NULL.
            assertEquals(null, rs.getDate(2));
            assertEquals(0, rs.getFloat(4));
            assertEquals(false, rs.next());
            // Removes the marked rows, leaving the shared table as it was.
            st = pg.prepareStatement("delete from data where dataset_file_name = ?");
            st.setString(1, marker);
            st.execute();
        }
    }
}
