/*
 * Drives the EMEP query dialog and map panel end to end through Swing. A local HTTP server is
 * started once, the catalog address in Global is pointed at its port, and the menu item opens the
 * query dialog that every test then shares through static fields. Each test sets combos found by
 * their first item, presses Request or a menu item on the event thread, waits for the asynchronous
 * load, and reads the result back from the status line, painted pixels, the time-series graph or
 * the calculation table. Tests run against one dialog in no declared order, so several of them
 * restore the reporting or toggle an option back before they end.
 */
package mare.emep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.bbn.openmap.MapBean;
import com.sun.net.httpserver.HttpServer;

import mare.Global;
import mare.MyAreaShapeLayer;
import mare.SwingTestUtil;
import standins.Launcher;

/** The EMEP data card against the THREDDS/OPeNDAP stand-in, opened as Nest does: Atmosphere > Get EMEP data... */
@Timeout(180)
class EmepCardTest {

    static HttpServer server;
    static MapPanel panel;
    static JFrame frame;
    static Window query;
    /**
     * Every map probe uses this place or a point 0.03 degrees from it, and the deposition test
     * expects a click here to land in the Country layer's Finland shape.
     */
    static final double LAT = 62.5, LON = 26.0; // central Finland

    @BeforeAll
    static void openCard() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server address on
        // the next line.
        server = Launcher.start(0);
        // Set before MapPanel and the dialog exist so that catalog requests go to this local
        // server; the catalog test later checks that this prefix reaches the OPeNDAP file
        // addresses.
        Global.THREDDSserverURL = "http://localhost:" + server.getAddress().getPort();
        panel = new MapPanel();
        frame = new JFrame();
        // The frame gets a real size because colour() makes an image of the map's width and
        // height, and pixel() needs a projection that covers the window.
        SwingUtilities.invokeAndWait(() -> {
            frame.add(panel);
            frame.setSize(820, 640);
            frame.setVisible(true);
        });
        // invokeAndWait returns once the click is handled, but the dialog is filled by a
        // background catalog load, so the next lines poll for it.
        SwingUtilities.invokeAndWait(panel.getMenuBar().getItemGetEMEPData()::doClick);
        // The query window is reached as the ancestor of its QueryPanel; its title is checked in
        // the first test.
        query = SwingUtilities.getWindowAncestor(SwingTestUtil.waitFor(QueryPanel.class, p -> true));
        // Ready only when the period combo is enabled and the year list has items, that is, when
        // the catalog has been read; before that the combos are empty.
        SwingTestUtil.waitUntil(() -> combo("annual").isEnabled() && yearCombo().getItemCount() > 0);
    }

    @AfterAll
    static void stop() {
        frame.dispose();
        server.stop(0);
    }

    @Test
    void catalogFillsTheQueryDialogAndTheMenuReloadsTheReportShown() throws Exception {
        assertEquals("Query EMEP data", ((java.awt.Dialog) query).getTitle());
        // Reporting versions, newest first; combo("1/2022") finds this combo by item 0, so the
        // lookup depends on this order and not on the selection.
        assertEquals(List.of("1/2022", "1/2021", "1/2020", "1/2019", "1/2018"), items(combo("1/2022")));
        assertEquals(List.of("Gases and Aerosols in Air", "Ground Level Ozone", "Deposition"), items(combo("Gases and Aerosols in Air")));
        select(combo("Gases and Aerosols in Air"), "Ground Level Ozone");
        // Choosing a compound group refills the variable combo with that group's map values, in
        // the map's order.
        assertEquals(List.copyOf(Opendap_emep.ozone.values()), items(variableCombo()));
        select(combo("annual"), "annual");
        assertEquals(List.of(2020, 2019, 2018, 2017, 2016), items(yearCombo()));
        select(combo("annual"), "daily");
        assertEquals(List.of(2020, 2019), items(yearCombo()));
        select(combo("Jan"), "Feb");
        // The year list starts at 2020, a leap year, so February gives 29 items in the day combo,
        // which combo(1) finds by its first item 1.
        assertEquals(29, items(combo(1)).size());
        // the catalog's OPeNDAP addresses keep the server's port
        MetaDatabase catalog = new MetaDatabase(Opendap_emep.emepReporting.get("1/2022"));
        assertEquals(Global.THREDDSserverURL + "/thredds/dodsC/data/EMEP/2022_Reporting/EMEP01_rv4_month.2019met_2019emis.nc",
                catalog.getTOC("month").get(2019));

        // The daily period is still chosen, and the 1/2019 reporting offers only 2017 and 2016 for
        // it.
        select(combo("1/2022"), "1/2019");
        assertEquals(List.of(2017, 2016), items(yearCombo()));
        JComboBox<Integer> years = yearCombo();
        // Year 1900 is added as a marker: reopening the dialog from the menu must reload the
        // report shown, 1/2019, and drop the marker instead of falling back to 1/2022.
        SwingUtilities.invokeAndWait(() -> years.addItem(1900));
        SwingUtilities.invokeAndWait(panel.getMenuBar().getItemGetEMEPData()::doClick);
        // Both conditions are needed, since the reload first empties the combo before it refills
        // it.
        SwingTestUtil.waitUntil(() -> !items(years).contains(1900) && years.getItemCount() > 0);
        assertEquals(List.of(2017, 2016), items(years));
        // Puts back the 2022 reporting that the other tests expect.
        select(combo("1/2022"), "1/2022");
    }

    @Test
    void dayListFollowsTheYearAndKeepsTheChosenDay() throws Exception {
        select(combo("1/2022"), "1/2022");
        select(combo("annual"), "daily");
        select(yearCombo(), 2020);
        select(combo("Jan"), "Feb");
        select(combo(1), 29);
        // In 2019 February has 28 days, so the chosen day 29 no longer exists and the list
        // shrinks.
        select(yearCombo(), 2019);
        assertEquals(28, items(combo(1)).size());
        // Day 15 exists in both years, so rebuilding the list for 2020 must keep it selected.
        select(combo(1), 15);
        select(yearCombo(), 2020);
        assertEquals(15, combo(1).getSelectedItem());
    }

    @Test
    void requestedFieldsShowOnTheMapWithCommentAndUnitAndTheValueUnderTheCursor() throws Exception {
        for (String period : new String[] {"annual", "monthly", "daily"}) {
            String comment = request("Gases and Aerosols in Air", period, "Mar");
            // The comment names the variable with its unit in brackets; the same unit must follow
            // the two-decimal value in the status line.
            assertTrue(comment.contains("SURF_ug_SO2 [ug/m3]"), comment);
            assertTrue(status(LAT, LON).matches("<html><div align=left>\\d+\\.\\d\\d ug/m3.*"));
            // Shifting right by 24 keeps the alpha byte of the ARGB pixel, so a non-zero result
            // means the data layer painted something at the place.
            assertNotEquals(0, colour(LAT, LON) >>> 24);
        }
    }

    @Test
    void clickOnMonthlyOrDailyFieldShowsTheYearsSeriesAtThatPlace() throws Exception {
        // 2020: 15 March is day 75, 1 May day 122
        Object[][] cases = {{"monthly", 12, 2, 75.0}, {"daily", 366, 121, 122.0}};
        // Each case holds the period, the expected series length, an index into it and that
        // point's day of year: monthly gives 12 points with March at index 2 and x 75 (31 + 29 +
        // 15), daily gives 366 points with 1 May at index 121 and x 122.
        for (Object[] c : cases) {
            // Monthly asks for March; daily asks for May, and request leaves the day at 1.
            request("Deposition", (String) c[0], c[0].equals("monthly") ? "Mar" : "May");
            // The value shown before the click is the one the graph must hold for the requested
            // time step.
            String shown = value(status(LAT, LON));
            click(LAT, LON);
            // Waiting for a series of this case's length keeps the graph left by the monthly case
            // from being taken for the daily one.
            TimeSeriesGraph graph = SwingTestUtil.waitFor(TimeSeriesGraph.class, g -> g.data != null && g.data.length == (int) c[1]);
            Point2D point = graph.data[(int) c[2]];
            assertEquals((double) c[3], point.getX());
            // Compared as text in the status line's two-decimal format, so both sides are rounded
            // the same way.
            assertEquals(shown, new DecimalFormat("0.00").format(point.getY()));
        }
    }

    @Test
    void flatSeriesIsDrawnInsideThePlot() throws Exception {
        // Built directly, without the map, to check the vertical scaling when all y values are
        // equal.
        TimeSeriesGraph graph = new TimeSeriesGraph();
        Point2D[] flat = {new Point2D.Double(15, 2), new Point2D.Double(46, 2), new Point2D.Double(75, 2)};
        SwingUtilities.invokeAndWait(() -> { graph.setData(2020, flat); graph.drawGraphTS(); });
        // aftGraph maps data coordinates to pixels; the flat line must fall strictly between the
        // top and bottom margins, not on or beyond them.
        double y = graph.aftGraph.transform(flat[1], null).getY();
        assertTrue(y > TimeSeriesGraph.topMargin && y < graph.dim.height - TimeSeriesGraph.bottomMargin, "y = " + y);
    }

    @Test
    void depositionIsCalculatedForAClickedCountryAndForAllAndCleared() throws Exception {
        request("Deposition", "annual", "Jan");
        // The field value at the centre is the scale against which the country mean is checked.
        double centre = Double.parseDouble(value(status(LAT, LON)));
        SwingUtilities.invokeAndWait(panel.getMenuBar().getItemCalculate()::doClick);
        CalculationPanel calc = SwingTestUtil.waitFor(CalculationPanel.class, p -> true);
        // Country mode makes the next map click pick a country shape for the calculation.
        SwingUtilities.invokeAndWait(SwingTestUtil.find(calc, AbstractButton.class, b -> "Country".equals(b.getText()))::doClick);
        click(LAT, LON);
        SwingTestUtil.waitUntil(() -> calc.getTableModel().getRowCount() == 1);
        assertEquals("Finland", calc.getTableModel().getValueAt(0, 0));
        double area = (Double) calc.getTableModel().getValueAt(0, 1), tons = (Double) calc.getTableModel().getValueAt(0, 2);
        // One tonne is 1e9 mg and one km² is 1e6 m², so tonnes times 1e3 over the area gives mg/m²
        // when the area column is in km².
        double mean = tons * 1e3 / area; // mg/m2
        // Only within a factor of two of the centre value, since the mean covers the whole country
        // and not one grid cell.
        assertTrue(mean > centre / 2 && mean < centre * 2, mean + " around " + centre);
        assertTrue(calc.getTableModel().getValueAt(0, 3).toString().endsWith("[mg(S)/m2]"));

        // invokeLater rather than invokeAndWait, because Calculate All opens a modal confirmation
        // that would block until it is answered.
        SwingUtilities.invokeLater(calc.getButtonCalculateAll()::doClick);
        AbstractButton yes = SwingTestUtil.waitFor(AbstractButton.class, b -> "Yes".equals(b.getText()));
        SwingTestUtil.answer((JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, yes), yes::doClick);
        // The expected row count is the country row already there plus one per shape in every
        // layer named Country.
        int countries = Arrays.stream(map().getLayers()).filter(l -> "Country".equals(l.getName()))
                .mapToInt(l -> ((MyAreaShapeLayer) l).getList().size()).sum();
        SwingTestUtil.waitUntil(() -> calc.getTableModel().getRowCount() == 1 + countries);
        SwingUtilities.invokeAndWait(calc.getButtonClear()::doClick);
        assertEquals(0, calc.getTableModel().getRowCount());
        SwingUtilities.invokeAndWait(panel.getMenuBar().getItemCalculate()::doClick);
    }

    @Test
    void optionsInterpolateAndPaletteRedrawAndLayersHideTheField() throws Exception {
        request("Gases and Aerosols in Air", "annual", "Jan");
        // A point 0.03 degrees off the centre lies between grid points, where the interpolated
        // value shown must differ from the nearest one.
        String nearest = status(LAT + 0.03, LON + 0.03);
        SwingUtilities.invokeAndWait(panel.getMenuBar().getItemInterpolateValues()::doClick);
        SwingTestUtil.waitUntil(() -> !status(LAT + 0.03, LON + 0.03).equals(nearest));

        // The pixel is read before the palette dialog opens; flipping and applying the palette
        // must change it.
        int before = colour(LAT, LON);
        SwingUtilities.invokeAndWait(panel.getMenuBar().getItemPalette()::doClick);
        SwingUtilities.invokeAndWait(SwingTestUtil.waitFor(AbstractButton.class, b -> "Flip".equals(b.getText()))::doClick);
        SwingUtilities.invokeAndWait(SwingTestUtil.waitFor(AbstractButton.class, b -> "Apply".equals(b.getText()))::doClick);
        SwingTestUtil.waitUntil(() -> colour(LAT, LON) != before);
        SwingUtilities.invokeAndWait(panel.getMenuBar().getItemPalette()::doClick);

        // The data layer's item is found in the Layers popup; one click takes the layer off the
        // map and a second click puts it back.
        AbstractButton item = SwingTestUtil.find(panel.getMenuBar().getMenuLayers().getPopupMenu(), AbstractButton.class,
                b -> "EMEP data".equals(b.getText()));
        SwingUtilities.invokeAndWait(item::doClick);
        SwingTestUtil.waitUntil(() -> !Arrays.asList(map().getLayers()).contains(dataLayer()));
        SwingUtilities.invokeAndWait(item::doClick);
        SwingTestUtil.waitUntil(() -> Arrays.asList(map().getLayers()).contains(dataLayer()));
        // The second click of this item reverses the first, so other tests read values without
        // interpolation.
        SwingUtilities.invokeAndWait(panel.getMenuBar().getItemInterpolateValues()::doClick);
    }

    /** Chooses compound, period, year 2020 and the month (day 1), presses Request and returns the comment once it shows. */
    static String request(String compound, String period, String month) throws Exception {
        // The reporting is chosen first because changing it reloads the year list, which would
        // undo a year chosen before it.
        select(combo("1/2022"), "1/2022");
        select(combo("Gases and Aerosols in Air"), compound);
        select(combo("annual"), period);
        select(yearCombo(), 2020);
        select(combo("Jan"), month);
        // Fetched before Request is pressed so that the wait below watches this same pane.
        JTextPane comment = inQuery(JTextPane.class, t -> true);
        SwingUtilities.invokeAndWait(inQuery(AbstractButton.class, b -> "Request".equals(b.getText()))::doClick);
        // The word appears only in the finished comment, which marks the end of the load.
        SwingTestUtil.waitUntil(() -> comment.getText().contains("Norwegian"));
        // An empty event-thread call lets events queued by the load run before the caller probes
        // the map.
        SwingUtilities.invokeAndWait(() -> { });
        return comment.getText();
    }

    static MapBean map() {
        return panel.getMapBean();
    }

    static EmepDataLayer dataLayer() {
        // Looked up through the Layers menu items and not map().getLayers(), so the layer is found
        // even while it is off the map.
        for (Component c : panel.getMenuBar().getMenuLayers().getMenuComponents()) {
            if (((MenuBar.LayerCheckBoxMenuItem) c).getLayer() instanceof EmepDataLayer) return (EmepDataLayer) ((MenuBar.LayerCheckBoxMenuItem) c).getLayer();
        }
        throw new AssertionError("no EMEP data layer");
    }

    /** The data layer's colour at the place, as painted now. */
    static int colour(double lat, double lon) {
        // Only the data layer paints into a new transparent image the size of the map, so other
        // layers don't mix in and an unpainted pixel keeps alpha 0.
        BufferedImage img = new BufferedImage(map().getWidth(), map().getHeight(), BufferedImage.TYPE_INT_ARGB);
        Point2D p = pixel(lat, lon);
        try {
            SwingUtilities.invokeAndWait(() -> dataLayer().paint(img.createGraphics()));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return img.getRGB((int) p.getX(), (int) p.getY());
    }

    static Point2D pixel(double lat, double lon) {
        return map().getProjection().forward(lat, lon);
    }

    /** The status line after the mouse moves to the place. */
    static String status(double lat, double lon) {
        Point2D p = pixel(lat, lon);
        try {
            // A mouse move at the place's pixel makes the map write its value to the status line,
            // which is read once this event-thread call returns.
            SwingUtilities.invokeAndWait(() -> map().dispatchEvent(new MouseEvent(map(), MouseEvent.MOUSE_MOVED,
                    System.currentTimeMillis(), 0, (int) p.getX(), (int) p.getY(), 0, false)));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return ((JLabel) Global.getStatusLine()).getText();
    }

    static String value(String status) {
        // Takes the number between a tag's closing > and the next space, for example "<div
        // align=left>12.34 ug/m3" gives "12.34".
        Matcher m = Pattern.compile(">([\\d.,]+) ").matcher(status);
        assertTrue(m.find(), status);
        return m.group(1);
    }

    static void click(double lat, double lon) throws Exception {
        Point2D p = pixel(lat, lon);
        SwingUtilities.invokeAndWait(() -> {
            // Press, release and click with button 1 and click count 1, sent in one event-thread
            // call so listeners see an ordinary click.
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
                map().dispatchEvent(new MouseEvent(map(), id, System.currentTimeMillis(), 0, (int) p.getX(), (int) p.getY(), 1, false, MouseEvent.BUTTON1));
            }
        });
    }

    @SuppressWarnings("unchecked")
    static <T> JComboBox<T> combo(Predicate<Object> firstItem) {
        // Empty combos are skipped, so a combo being emptied and refilled by the catalog load
        // cannot match before it is filled.
        JComboBox<T> c = inQuery(JComboBox.class, b -> b.getItemCount() > 0 && firstItem.test(b.getItemAt(0)));
        assertNotNull(c);
        return c;
    }

    /** Looked up on the event thread: the catalog's done() empties and refills the dialog there. */
    static <T extends Component> T inQuery(Class<T> type, Predicate<T> test) {
        try {
            return SwingTestUtil.onEdt(() -> SwingTestUtil.find(query, type, test));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static <T> JComboBox<T> combo(Object firstItem) {
        // Matches item 0 by equals, so combo(1) finds the day list and combo("Jan") the month
        // list.
        return combo(firstItem::equals);
    }

    static JComboBox<Integer> yearCombo() {
        // Years are the only items that are integers above 1000, which keeps day numbers 1 to 31
        // from matching.
        return combo(o -> o instanceof Integer && (Integer) o > 1000);
    }

    static JComboBox<String> variableCombo() {
        // Whichever group is chosen, the variable combo's first item is a value of one of the
        // three variable maps.
        return combo(o -> Opendap_emep.gases_and_aerosols.containsValue(o) || Opendap_emep.ozone.containsValue(o)
                || Opendap_emep.deposition.containsValue(o));
    }

    static <T> List<T> items(JComboBox<T> c) {
        Object[] res = new Object[c.getItemCount()];
        for (int i = 0; i < res.length; i++) res[i] = c.getItemAt(i);
        // Arrays.asList gives a list that equals List.of with the same items, which the assertions
        // compare against.
        return (List<T>) Arrays.asList(res);
    }

    static void select(JComboBox<?> c, Object item) throws Exception {
        // Run on the event thread and waited for, so the combo's listeners have finished before
        // the test goes on.
        SwingUtilities.invokeAndWait(() -> c.setSelectedItem(item));
    }
}
