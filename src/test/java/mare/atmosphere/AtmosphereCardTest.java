/*
 * Drives the running program's Atmosphere menu and the map card it opens, with every data request
 * answered by a local HTTP server that Launcher starts. start() runs once: it routes the JVM's
 * HTTP traffic through that server, starts the program, keeps the menu, the MapPanel and its
 * MapBean in static fields, and turns value interpolation off so the status line shows a cell's
 * own value. Each GUI test opens a query dialog with open, picks combo items and presses Request
 * with request, then compares what shown reads from the status line against what served fetches
 * from the server for the same cell. The later tests call MetaDatabase, QueryPanel, DataHandler
 * and AreaCalculatorEMEP directly.
 */
package mare.atmosphere;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.bbn.openmap.Layer;
import com.bbn.openmap.MapBean;
import com.bbn.openmap.layer.shape.ESRIPolygonRecord;
import com.bbn.openmap.proj.coords.LatLonPoint;

import mare.AreaProperties;
import mare.Global;
import mare.PalettePanel;
import mare.SwingTestUtil;
import standins.Launcher;

/** The jobs of the card "Atmospheric data", started from Nest's Atmosphere menu against the stand-ins. */
class AtmosphereCardTest {

    static String standIns;
    /**
     * Set once in start() and shared by every test; nothing resets the card or map between tests.
     */
    static MapPanel card;
    static MapBean map;
    static JMenu atmosphere;
    @TempDir
    static File dir;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 is passed to Launcher and the port in use is read back from its address; the base
        // URL is kept for served().
        int port = Launcher.start(0).getAddress().getPort();
        standIns = "http://localhost:" + port;
        // The metadata rows name http://localhost:8090/emep/data: the JVM's proxy setting sends them to the stand-ins.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + port);
        // An empty nonProxyHosts drops the JVM's default exclusion of localhost, so requests to
        // localhost also go through the proxy.
        System.setProperty("http.nonProxyHosts", "");
        // Points dehmServer at the local server's /dehm path.
        SwingTestUtil.startProgram("dehmServer=" + standIns + "/dehm");
        atmosphere = SwingTestUtil.waitFor(JMenu.class, m -> "Atmosphere".equals(m.getText()));
        card = SwingTestUtil.waitFor(MapPanel.class, p -> true);
        map = card.getMapBean();
        // Values under the cursor are then exactly those of the cell.
        SwingUtilities.invokeAndWait(card.getMenuBar().getItemInterpolateValues()::doClick);
        SwingTestUtil.waitUntil(() -> !dataLayer().isInterpolateValues());
    }

    @Test
    void legacyDepositionFieldWithCommentAndValueUnderTheCursor() throws Exception {
        Container dialog = open(item(atmosphere, "Legacy EMEP deposition data..."), "Query deposition data");
        assertEquals(Global.mainFrameTitle + ": Atmospheric data", Global.mainFrame.getTitle());
        request(dialog, "Total nitrogen deposition, 2010, July", "Total nitrogen deposition", "2010", "July");
        assertTrue(SwingTestUtil.find(dialog, JTextPane.class, t -> true).getText().contains("MSC-W model"));
        // served and shown read the same cell (65, 53), one from the server's text, the other from
        // the status line under the cursor.
        assertEquals(served("/emep/data?type=deposition&var=totn&year=2010&month=7", ";", 65, 53), shown(65, 53), 0.006);
        // Top-right corner of the map, 3 pixels in from each edge.
        move(map.getWidth() - 3, 3);   // outside the EMEP grid
        assertEquals("<html> </html>", ((JLabel) Global.getStatusLine()).getText());
    }

    @Test
    void dehmTableOfContentsAndField() throws Exception {
        Container dialog = open(item(atmosphere, "EMEP data..."), "Query DEHM deposition data");
        // Nine variable entries, built from the server's table of contents.
        JComboBox<?> variables = all(dialog, JComboBox.class).get(0);
        assertEquals(9, variables.getItemCount());
        request(dialog, "Total nitrogen - total deposition, 2005, March", "Total nitrogen - total deposition", "2005", "March");
        assertEquals(served("/dehm/GetDEHMData?variable=N_tot&year=2005&month=3", ",", 70, 75), shown(70, 75), 0.006);
    }

    @Test
    void emissionFieldInMgPerSquareMetreFromTonnesPerCell() throws Exception {
        Container dialog = open(item(getEMEPData(), "Get emission data..."), "Query emission data");
        request(dialog, "NOx emissions, 2005, Annual", "NOx emissions", "2005", "Annual");
        double tonnes = served("/emep/data?type=emission&var=nox&year=2005&month=0", ";", 65, 53);
        // Tonnes per cell become mg/m2: 1 t/km2 is 1e9 mg over 1e6 m2, or 1000 mg/m2, hence tonnes
        // * 1000 / cell area in km2.
        assertEquals(tonnes * 1000 / EMEPUtils.emepCellArea(65, 53), shown(65, 53), 0.006);
    }

    @Test
    void sourceReceptorFieldOfOneCountryAndHelcomList() throws Exception {
        Container dialog = open(item(getEMEPData(), "Get source-receptor data..."), "Query source-receptor deposition data");
        List<JComboBox> combos = all(dialog, JComboBox.class);
        // The variable is chosen before year and country because it reloads the country list: the
        // BSAP variable offers 11 entries, the plain one 17.
        choose(combos.get(1), "Total nitrogen deposition BSAP");
        assertEquals(11, combos.get(0).getItemCount());
        choose(combos.get(1), "Total nitrogen deposition");   // reloads the country list
        assertEquals(17, combos.get(0).getItemCount());
        choose(combos.get(2), "2010");
        choose(combos.get(0), "Finland");
        // No choices here, since the combos were set above.
        request(dialog, "FI: Total nitrogen deposition, 2010");
        assertEquals(served("/emep/data?type=sr&var=totn&year=2010&country=FI", ";", 61, 75), shown(61, 75), 0.006);
    }

    @Test
    void blameMatrixOfBasinsWithAllSourcesAndCsv() throws Exception {
        Container dialog = open(item(getEMEPData(), "Get blame matrix..."), "Blame matrix");
        List<JComboBox> combos = all(dialog, JComboBox.class);   // receptor, layer, variable, year
        choose(combos.get(1), "SANBALTS basins");
        // Three choices fill the last three of the four combos; null leaves combo 1, the layer
        // chosen above.
        request(dialog, "Deposition of Total nitrogen deposition, 2005", null, "Total nitrogen deposition", "2005");
        // Waiting on Save's enabled state lets the matrix arrive before the table is read.
        SwingTestUtil.waitUntil(() -> button(dialog, "Save").isEnabled());
        // The receptor combo now lists the seven basins, the first selected.
        assertEquals(7, combos.get(0).getItemCount());
        assertEquals("Bothnian Bay", combos.get(0).getSelectedItem());
        JTable table = SwingTestUtil.find(dialog, JTable.class, t -> true);
        assertEquals(10 + 1, table.getRowCount());   // the short list and the total
        assertTrue((Double) table.getValueAt(2, 1) > (Double) table.getValueAt(3, 1));   // Finland above Germany
        // Row 10 is the total; its column 2 holds the 100.0 share.
        assertEquals(100.0, table.getValueAt(10, 2));
        SwingUtilities.invokeAndWait(button(dialog, "Show all sources ")::doClick);
        // All 16 sources plus the total; the loop checks the total's column 1 against the sum of
        // the 16 rows.
        assertEquals(16 + 1, table.getRowCount());
        double sum = 0;
        for (int r = 0; r < 16; r++) sum += (Double) table.getValueAt(r, 1);
        assertEquals((Double) table.getValueAt(16, 1), sum, 1e-6);

        // invokeLater, not invokeAndWait: the modal chooser would hold the event thread until
        // closed.
        SwingUtilities.invokeLater(button(dialog, "Save")::doClick);
        JFileChooser chooser = SwingTestUtil.waitFor(JFileChooser.class, c -> true);
        SwingUtilities.invokeAndWait(() -> {
            // Given without extension, the file appears as blame.csv.
            chooser.setSelectedFile(new File(dir, "blame"));
            chooser.approveSelection();
        });
        File csv = new File(dir, "blame.csv");
        SwingTestUtil.waitUntil(() -> csv.length() > 0);
        // The file may still be growing when its length first turns positive; the pause lets
        // writing finish.
        Thread.sleep(300);
        List<String> lines = Files.readAllLines(csv.toPath());
        // Header: an empty corner cell, then the seven basins quoted.
        assertEquals(",\"Bothnian Bay\",\"Bothnian Sea\",\"Baltic Proper\",\"Gulf of Finland\",\"Gulf of Riga\",\"Danish Straits\",\"Kattegat\"", lines.get(0));
        assertEquals(1 + 16, lines.size());
        // "Belarus", is 10 characters, so indexOf(',', 10) finds the comma after the first value,
        // which must equal the table's row 0.
        assertEquals("\"Belarus\"," + table.getValueAt(0, 1), lines.get(1).substring(0, lines.get(1).indexOf(',', 10)));
    }

    @Test
    void blameMatrixRequestedTwiceListsEachSourceOnce() throws Exception {
        Container dialog = open(item(getEMEPData(), "Get blame matrix..."), "Blame matrix");
        choose(all(dialog, JComboBox.class).get(1), "SANBALTS basins");
        AbstractButton request = button(dialog, "Request");
        // Both clicks run in one event-thread task, so the second lands before the first request
        // completes.
        SwingUtilities.invokeAndWait(() -> { request.doClick(); request.doClick(); });
        SwingTestUtil.waitUntil(() -> button(dialog, "Save").isEnabled() && request.isEnabled());
        Thread.sleep(1000);   // a second run, had one started, ends meanwhile
        // An empty task flushes events queued before it, so the table is read after any pending
        // update.
        SwingUtilities.invokeAndWait(() -> { });
        JTable table = SwingTestUtil.find(dialog, JTable.class, t -> true);
        assertTrue(table.getRowCount() > 1);
        List<Object> sources = new ArrayList<>();
        for (int r = 0; r < table.getRowCount(); r++) {
            // Each source name may appear only once.
            assertFalse(sources.contains(table.getValueAt(r, 0)), table.getValueAt(r, 0) + " twice");
            sources.add(table.getValueAt(r, 0));
        }
    }

    @Test
    void calculationPerClickedAreaForAllAndClearHistory() throws Exception {
        Container dialog = open(item(getEMEPData(), "Get deposition data..."), "Query deposition data");
        request(dialog, "Reduced nitrogen deposition, 2005, Annual", "Reduced nitrogen deposition", "2005", "Annual");
        SwingUtilities.invokeAndWait(card.getMenuBar().getItemCalculate()::doClick);
        CalculationPanel panel = SwingTestUtil.waitFor(CalculationPanel.class, p -> true);
        // The basins layer makes a click pick a basin polygon.
        SwingUtilities.invokeAndWait(button(panel, "SANBALTS basins")::doClick);
        Point2D kattegat = map.getProjection().forward(57.0, 11.4);
        SwingUtilities.invokeAndWait(() -> {
            // Press, release and click at the projected point of 57N 11.4E make one left click on
            // Kattegat.
            for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED})
                map.dispatchEvent(new MouseEvent(map, id, 0, 0, (int) kattegat.getX(), (int) kattegat.getY(), 1, false, MouseEvent.BUTTON1));
        });
        JTable table = SwingTestUtil.find(panel, JTable.class, t -> true);
        assertEquals(1, table.getRowCount());
        assertEquals("Kattegat", table.getValueAt(0, 0));
        double area = (Double) table.getValueAt(0, 1), tonnes = (Double) table.getValueAt(0, 2);
        // The field value at the cell holding the clicked point, grid coordinates rounded to the
        // nearest cell.
        double here = shown((int) Math.round(EMEPUtils.emepX(57.0, 11.4)), (int) Math.round(EMEPUtils.emepY(57.0, 11.4)));
        assertTrue(area > 15000 && area < 30000, "" + area);
        // Tonnes * 1000 / area is the basin's mean in mg/m2, allowed a third either way of that
        // single cell's value.
        assertEquals(here, tonnes * 1000 / area, here / 3);   // mg/m2 times km2 gives tonnes / 1000

        SwingUtilities.invokeLater(button(panel, "Calculate for all")::doClick);
        JOptionPane confirm = SwingTestUtil.waitFor(JOptionPane.class, p -> true);
        SwingTestUtil.answer(confirm, button(confirm, "Yes")::doClick);
        // The seven basins follow the earlier row; Kattegat comes last and repeats the clicked
        // amount.
        SwingTestUtil.waitUntil(() -> table.getRowCount() == 1 + 7);
        assertEquals("Kattegat", table.getValueAt(7, 0));
        assertEquals(tonnes, (Double) table.getValueAt(7, 2), 1e-9);
        SwingUtilities.invokeAndWait(button(panel, "Clear history")::doClick);
        assertEquals(0, table.getRowCount());
        SwingUtilities.invokeAndWait(card.getMenuBar().getItemCalculate()::doClick);
    }

    @Test
    void paletteInterpolationAndLayers() throws Exception {
        Container dialog = open(item(atmosphere, "Legacy EMEP deposition data..."), "Query deposition data");
        request(dialog, "Oxidised nitrogen deposition, 2005, Annual", "Oxidised nitrogen deposition", "2005", "Annual");
        // Colour at the centre of cell (65, 53) under the rainbow palette.
        int rainbow = pixel(65, 53);
        SwingUtilities.invokeAndWait(card.getMenuBar().getItemPalette()::doClick);
        PalettePanel palette = SwingTestUtil.waitFor(PalettePanel.class, p -> true);
        SwingUtilities.invokeAndWait(button(palette, "Monochrome")::doClick);
        SwingUtilities.invokeAndWait(button(palette, "Apply")::doClick);
        assertFalse(dataLayer().getDrawPalette().isRainbow());
        int grey = pixel(65, 53);
        assertNotEquals(rainbow, grey);
        SwingUtilities.invokeAndWait(card.getMenuBar().getItemPalette()::doClick);

        // halfway between two cells: one cell's value, or with interpolation the mean of both
        double a = shown(65, 53), b = shown(66, 53);
        // Grid coordinate 65.5 lies on the border of cells 65 and 66 in row 53.
        Point2D ll = EMEPUtils.emepXY2LatLon(65.5, 53), p = map.getProjection().forward(ll.getY(), ll.getX());
        assertTrue(Arrays.asList(a, b).contains(moveAndRead(p)));
        SwingUtilities.invokeAndWait(card.getMenuBar().getItemInterpolateValues()::doClick);
        SwingTestUtil.waitUntil(() -> dataLayer().isInterpolateValues());
        // With interpolation the value is the mean of both cells, within a quarter of their
        // difference.
        assertEquals((a + b) / 2, moveAndRead(p), Math.abs(a - b) / 4);
        SwingUtilities.invokeAndWait(card.getMenuBar().getItemInterpolateValues()::doClick);
        SwingTestUtil.waitUntil(() -> !dataLayer().isInterpolateValues());

        JMenuItem layerItem = item(card.getMenuBar().getMenuLayers(), "EMEP data");
        Layer layer = dataLayer();
        // The menu item takes the layer off the map, so the pixel no longer shows the grey field.
        SwingUtilities.invokeAndWait(layerItem::doClick);
        SwingTestUtil.waitUntil(() -> !Arrays.asList(map.getLayers()).contains(layer));
        assertNotEquals(grey, pixel(65, 53));
        SwingUtilities.invokeAndWait(layerItem::doClick);
        SwingTestUtil.waitUntil(() -> Arrays.asList(map.getLayers()).contains(layer));
        // Put back, the layer paints the same grey pixel again.
        assertEquals(grey, pixel(65, 53));
    }

    // The rules that the jobs rest on

    @Test
    void tableOfContentsRows() {
        MetaDatabase toc = new MetaDatabase();
        // The comment line is skipped and rows B and C, with nine and seven fields, are not taken,
        // leaving only A.
        toc.parseData("# comment,2005,0,0,1,2,u,c\nA,2005,7,0,1,2,u1,c\nA,20051,0,0,1,2,u2,c\nA,200506,13,0,1,2,u3,c\n"
                + "B,2005,0,0,1,2,u,c,9th\nC,2005,0,0,1,2,u\n", false);
        assertArrayEquals(new Object[]{"A"}, toc.getVarNames(false));
        Object[] years = toc.getYearsForVariable("A");
        // The three A rows come out as 200506, 20059 and 20058 in that order, labelled 2005-06,
        // 2005 and 2005a by the renderer.
        assertArrayEquals(new Object[]{200506, 20059, 20058}, years);
        YearComboBoxRenderer renderer = new YearComboBoxRenderer();
        String[] labels = {"2005-06", "2005", "2005a"};
        for (int i = 0; i < 3; i++)
            assertEquals(labels[i], ((JLabel) renderer.getListCellRendererComponent(new JList<>(), years[i], i, false, false)).getText());
        // The 2005 row had month 7; it is listed as 6.
        assertArrayEquals(new Object[]{6}, toc.getMonthsYearAndVariable("A", 20059));
        assertEquals("u2", toc.getMetaDataRow("A", 20058, -1).scriptCmd);
        // The month 13 of the 200506 row is stored as -1.
        assertEquals(-1, toc.getRow("A", 200506, -1).month);

        // DEHM rows give variable, unit, year, month; spaces around the unit are accepted.
        toc.parseDEHMData("# variable,unit,year,month\nNOy_wet, u ,2010,7\nN_tot,u,2005\n");
        MetaDataRow row = toc.getMetaDataRow("Oxidised nitrogen - wet deposition", 20109, 6);
        // NOy_wet is found under its long name with year 20109 and month 6, while the command
        // built from the server pattern carries month=7.
        assertEquals(Global.DEHMserverURLpattern + "/GetDEHMData?variable=NOy_wet&year=2010&month=7", row.scriptCmd);
        // The N_tot row without a month adds nothing, leaving one entry.
        assertEquals(1, toc.getTOC().size());
        assertTrue(row.isDEHM && row.separator.equals(","));
    }

    @Test
    void dehmCodeWithoutANameIsOfferedUnderItsCode() throws Exception {
        QueryPanel[] panel = new QueryPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            // QueryPanel is built on the event thread, as Swing components require.
            panel[0] = new QueryPanel();
            panel[0].setDEHM_MetaData("# variable,unit,year,month\nN_tot,u,2005,3\nHg_dep,u,2010,7\n");
        });
        JComboBox<?> variables = all(panel[0], JComboBox.class).get(0);
        assertEquals(2, variables.getItemCount());
        // Hg_dep has no long name, so the combo shows the code itself.
        assertEquals("Hg_dep", variables.getItemAt(1));
    }

    @Test
    void dataLinesSummedCheckedAndConverted() throws Exception {
        File file = new File(dir, "data.txt");
        // Lines: a comment, two values for cell (1, 1), a negative value, i = 133, a line with two
        // fields, one value for (65, 53).
        Files.writeString(file.toPath(), "# i;j;value\n1;1;5\n1;1;2.5\n2;3;-1\n133;3;4\n3;4\n65;53;2.5\n");
        DataHandler handler = new DataHandler();
        handler.setData(file.toURI().toString(), "d", 0, 1, 2, ";", false, false);
        double[][] data = handler.getData();
        // Two values for one cell add up: 5 + 2.5 = 7.5.
        assertEquals(7.5, data[1][1]);
        // A negative value leaves the cell at NO_DATA.
        assertEquals(DataHandler.NO_DATA, data[2][3]);
        assertEquals(DataHandler.NO_DATA, data[3][4]);
        assertEquals(7.5, handler.getValue(1.5, 1, true));   // a neighbour without data is left out
        // With the last flag true, cell (65, 53) holds 2.5 * 1000 / cell area.
        handler.setData(file.toURI().toString(), "e", 0, 1, 2, ";", false, true);
        assertEquals(2.5 * 1000 / EMEPUtils.emepCellArea(65, 53), handler.getData()[65][53], 1e-9);
        data = handler.getData();
        // A reply that is not data leaves the old array and name in place.
        Files.writeString(file.toPath(), "Server error: no data\n");
        handler.setData(file.toURI().toString(), "f", 0, 1, 2, ";", false, false);
        assertSame(data, handler.getData());
        assertEquals("e", handler.getDataName());
    }

    @Test
    void areaAmountInTonnesWithHoleSubtracted() {
        ESRIPolygonRecord record = new ESRIPolygonRecord();
        // Arguments are lat, lon pairs; ring turns them into radians for the record.
        record.add(ring(55, 10, 56, 10, 56, 11, 55, 11, 55, 10));                   // outer ring, clockwise
        record.add(ring(55.25, 10.25, 55.25, 10.75, 55.75, 10.75, 55.75, 10.25, 55.25, 10.25));   // hole
        AreaProperties props = new AreaProperties();
        props.setRecord(record);
        props.setClickLatLon(new LatLonPoint.Double(55.1, 10.1));
        double[][] data = new double[133][112];
        // Every cell of the 133 by 112 grid holds the same value, so the amount depends on area
        // alone.
        for (double[] column : data) Arrays.fill(column, 1000);   // 1000 mg/m2 = 1 t/km2
        AreaCalculatorEMEP calculator = new AreaCalculatorEMEP(props);
        calculator.calculateDeposition(data, false, false);
        // One degree square near 55.5N: 111.2 * 111.2 * cos 55.5 is about 7000 km2; the
        // half-degree hole takes a quarter, leaving 0.75, about 5250 km2, within 2 % of a cell.
        double cell = 111.2 * 111.2 * Math.cos(Math.toRadians(55.5));
        assertEquals(0.75 * cell, props.getSurface(), 0.02 * cell);
        // At 1 t/km2 the amount in tonnes equals the surface in km2.
        assertEquals(props.getSurface(), props.getAmount(), 1e-6);
        calculator.calculateDeposition(data, true, false);   // the clicked ring, less its hole
        assertEquals(0.75 * cell, props.getAmount(), 0.02 * cell);
        assertNotNull(props.getCalculatedRecord());
    }

    static float[] ring(double... latLon) {
        // OpenMap shape records take coordinates as float radians.
        float[] radians = new float[latLon.length];
        for (int i = 0; i < latLon.length; i++) radians[i] = (float) Math.toRadians(latLon[i]);
        return radians;
    }

    // Helpers

    static EmepDataLayer dataLayer() {
        // Null when the map holds no EmepDataLayer.
        for (Layer l : map.getLayers()) if (l instanceof EmepDataLayer) return (EmepDataLayer) l;
        return null;
    }

    static JMenu getEMEPData() {
        return (JMenu) item(atmosphere, "Get EMEP data");
    }

    static JMenuItem item(JMenu menu, String text) {
        // Only the menu's direct entries are searched; a submenu is itself a JMenuItem, so "Get
        // EMEP data" is found here.
        for (Component c : menu.getMenuComponents())
            if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) return (JMenuItem) c;
        throw new AssertionError("no item " + text);
    }

    static AbstractButton button(Container c, String text) {
        return SwingTestUtil.find(c, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /** Clicks the item and returns the query dialog once it shows the title (after the metadata are read). */
    static Container open(JMenuItem item, String title) throws Exception {
        // Dialogs with this title left by earlier tests are hidden first.
        for (Window w : Window.getWindows())
            if (w instanceof JDialog && title.equals(((JDialog) w).getTitle())) SwingUtilities.invokeAndWait(() -> w.setVisible(false));
        SwingUtilities.invokeAndWait(item::doClick);
        // The content pane is returned, where combos and buttons are searched.
        return SwingTestUtil.waitFor(JDialog.class, d -> title.equals(d.getTitle())).getContentPane();
    }

    /** Chooses the items in the dialog's combos from the first (null: leave it), presses Request, waits for the header. */
    static void request(Container dialog, String header, String... choices) throws Exception {
        List<JComboBox> combos = all(dialog, JComboBox.class);
        // Choices fill the last combos: four combos and three choices start at index 1.
        int first = combos.size() - choices.length;
        for (int i = 0; i < choices.length; i++) if (choices[i] != null) choose(combos.get(first + i), choices[i]);
        SwingUtilities.invokeAndWait(button(dialog, "Request")::doClick);
        // The header label with this text shows once the field has loaded.
        SwingTestUtil.waitFor(JLabel.class, l -> header.equals(l.getText()));
        SwingUtilities.invokeAndWait(() -> { });
    }

    static void choose(JComboBox<?> combo, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < combo.getItemCount(); i++) {
                Object o = combo.getItemAt(i);
                // Integer items are years, compared by the label from getStrYear, so "2005"
                // matches its year code.
                if (text.equals(o instanceof Integer ? EMEPUtils.getStrYear((Integer) o, true) : o.toString())) {
                    combo.setSelectedIndex(i);
                    return;
                }
            }
            // Thrown inside the event task; invokeAndWait passes it out wrapped in an
            // InvocationTargetException.
            throw new AssertionError("no item " + text);
        });
    }

    static <T extends Component> List<T> all(Component c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(c)) found.add(type.cast(c));
        // Depth-first, parent before children, c itself included.
        if (c instanceof Container) for (Component child : ((Container) c).getComponents()) found.addAll(all(child, type));
        return found;
    }

    /** The value that the status line shows with the cursor on the centre of cell (i, j). */
    static double shown(int i, int j) throws Exception {
        Point2D ll = EMEPUtils.emepXY2LatLon(i, j);
        // Grid cell to lat/lon (x is longitude), then to pixels of the current projection.
        return moveAndRead(map.getProjection().forward(ll.getY(), ll.getX()));
    }

    /** The colour of the painted map at the centre of cell (i, j). */
    static int pixel(int i, int j) throws Exception {
        Point2D ll = EMEPUtils.emepXY2LatLon(i, j), p = map.getProjection().forward(ll.getY(), ll.getX());
        BufferedImage image = new BufferedImage(map.getWidth(), map.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Painted on the event thread into an off-screen image the size of the map.
        SwingUtilities.invokeAndWait(() -> map.paint(image.getGraphics()));
        return image.getRGB((int) Math.round(p.getX()), (int) Math.round(p.getY()));
    }

    static double moveAndRead(Point2D p) throws Exception {
        move((int) Math.round(p.getX()), (int) Math.round(p.getY()));
        String text = ((JLabel) Global.getStatusLine()).getText();
        // Takes the number just before " mg/m^2" in the HTML status text; text without that
        // pattern fails to parse.
        return Double.parseDouble(text.replaceAll(".*>([-0-9.]+) mg/m\\^2<.*", "$1"));
    }

    static void move(int x, int y) throws Exception {
        SwingUtilities.invokeAndWait(() -> map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false)));
    }

    /** The value of cell (i, j) in the stand-in's answer to the path. */
    static double served(String path, String sep, int i, int j) throws Exception {
        // The whole reply is read, then split into lines and into fields by sep.
        String text = new String(new URL(standIns + path).openStream().readAllBytes(), StandardCharsets.UTF_8);
        for (String line : text.split("\n")) {
            String[] f = line.split(sep);
            // Fields 0 and 1 are the cell indices as plain integers; field 2 is the value.
            if (f[0].equals("" + i) && f[1].equals("" + j)) return Double.parseDouble(f[2]);
        }
        throw new AssertionError("no cell " + i + "," + j);
    }
}
