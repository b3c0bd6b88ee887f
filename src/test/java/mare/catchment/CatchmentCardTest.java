/*
 * Drives the catchment data card end to end. The HTTP server from Launcher.start(0) serves the
 * data, the program is started with its catchment URL, the card is opened from its menu item, and
 * one field is requested before any test runs. All tests share that card, its menu bar and its
 * data layer, so the server-down and zoom tests put the URL and the scale back afterwards. Helpers
 * project latitude and longitude to map pixels, dispatch mouse events on the event thread, and
 * read the private data handler by reflection. They also paint the highlight layers into an image
 * to see what is highlighted.
 */
package mare.catchment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.bbn.openmap.Layer;
import com.bbn.openmap.MapBean;
import com.sun.net.httpserver.HttpServer;

import mare.Global;
import mare.HighlightLayer;
import mare.Palette;
import mare.PalettePanel;
import mare.SwingTestUtil;
import standins.Launcher;

/**
 * The catchment data card, opened from the program's menu, against the catchment field stand-in.
 */
class CatchmentCardTest {

    /**
     * Shared by all tests; it is started once here and stopped in stopStandIns.
     */
    static HttpServer standIns;
    static MapPanel card;
    static MenuBar menu;
    static DataLayer dataLayer;

    @BeforeAll
    static void openCard() throws Exception {
        standIns = Launcher.start(0);
        // With port 0 the port is known only after the server starts, so the URL is built from its
        // address.
        SwingTestUtil.startProgram("catchmentServer=http://localhost:" + standIns.getAddress().getPort() + "/catchment");
        SwingTestUtil.clickMenuItem("Catchment data");
        card = SwingTestUtil.waitFor(MapPanel.class, p -> p.isShowing());
        menu = SwingTestUtil.waitFor(MenuBar.class, m -> true);
        dataLayer = (DataLayer) layer("Catchment data");
        request(2, 5); // Population: Primary-treatment connections
    }

    @AfterAll
    static void stopStandIns() {
        standIns.stop(0);
    }

    @Test
    void requestDrawsTheFieldWithItsNameAndAPaletteOverTheData() throws Exception {
        QueryPanel query = SwingTestUtil.waitFor(QueryPanel.class, q -> q.isShowing());
        assertEquals("Number of people connected to primary treatment", header(query).getText());
        DataHandler data = dataHandler();
        Palette palette = dataLayer.getDrawPalette();
        // The palette's range is taken from the data's minimum and maximum.
        assertEquals(data.getDataMin(), palette.getMinValue());
        assertEquals(data.getDataMax(), palette.getMaxValue());
        assertTrue(data.getDataMin() < data.getDataMax());
        // The raster may arrive later, so the test waits for it instead of asserting it at once.
        SwingTestUtil.waitUntil(() -> dataLayer.raster != null);
    }

    @Test
    void requestWithTheServerDownReportsTheError() throws Exception {
        String server = Global.CatchmentServerURLpattern;
        // A socket bound to port 0 and then closed leaves a port with nothing listening, so the
        // request fails to connect.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            Global.CatchmentServerURLpattern = "http://localhost:" + closed.getLocalPort() + "/catchment";
        }
        QueryPanel query = SwingTestUtil.waitFor(QueryPanel.class, q -> q.isShowing());
        // doClick runs on the event thread, as Swing requires.
        SwingUtilities.invokeAndWait(() -> query.getButtonRequest().doClick());
        JOptionPane error = SwingTestUtil.waitFor(JOptionPane.class,
                p -> p.getMessage().toString().startsWith("The requested data could not be retrieved"));
        SwingTestUtil.answer(error, () -> SwingUtilities.getWindowAncestor(error).dispose());
        // The URL is restored and the field is requested again, so later tests see a working card.
        Global.CatchmentServerURLpattern = server;
        request(2, 5);
    }

    @Test
    void statusLineShowsTheValueUnderTheCursorAndNothingOutsideTheData() throws Exception {
        moveMouse(58.7, 25.5);
        assertTrue(status().matches("<html><div align=left> [0-9.]+ inhabs/km\\^2 </div></html>"), status());
        MapBean map = card.getMapBean();
        float scale = map.getScale();
        // Scaling by eight shows latitude 80, which lies past the grid, so the status line is
        // blank there.
        SwingUtilities.invokeAndWait(() -> map.setScale(scale * 8));
        moveMouse(80.0, 20.0);   // north of the grid
        assertEquals("<html> </html>", status());
        // The scale is reset so later tests project to the same pixels.
        SwingUtilities.invokeAndWait(() -> map.setScale(scale));
    }

    @Test
    void appliedPaletteAndInterpolationRedrawTheField() throws Exception {
        SwingUtilities.invokeAndWait(() -> menu.getItemPalette().setSelected(true));
        PalettePanel panel = SwingTestUtil.waitFor(PalettePanel.class, p -> p.isShowing());
        Palette before = dataLayer.getDrawPalette();
        SwingUtilities.invokeAndWait(() -> {
            // Flipping reverses the palette, so after Apply the colour at the old minimum must
            // differ.
            panel.getPalette().flip();
            SwingTestUtil.find(SwingUtilities.getWindowAncestor(panel), JButton.class, b -> "Apply".equals(b.getText())).doClick();
        });
        // Apply installs a new Palette object rather than changing the old one.
        assertNotSame(before, dataLayer.getDrawPalette());
        assertNotEquals(before.getColorForFunction(before.getMinValue()),
                dataLayer.getDrawPalette().getColorForFunction(before.getMinValue()));

        // The old raster is kept so the test can tell when a redrawn one replaces it.
        Object raster = dataLayer.raster;
        SwingUtilities.invokeAndWait(() -> menu.getItemInterpolateValues().doClick());
        SwingTestUtil.waitUntil(() -> dataLayer.isInterpolateValues() && dataLayer.raster != raster);
    }

    @Test
    void calculationOfAClickedAreaForAllAndClear() throws Exception {
        SwingUtilities.invokeAndWait(() -> menu.getItemCalculate().setSelected(true));
        CalculationPanel calculation = SwingTestUtil.waitFor(CalculationPanel.class, p -> p.isShowing());
        // Country is the area layer the calculation dialog starts with.
        assertEquals("Country", calculation.getSelectedLayerName());
        // A click at 58.7 N, 25.5 E lands in Estonia, which becomes the first row.
        clickMap(58.7, 25.5);
        SwingTestUtil.waitUntil(() -> calculation.getTableModel().getRowCount() == 1);
        assertEquals("Estonia", calculation.getTableModel().getValueAt(0, 0));
        double area = (Double) calculation.getTableModel().getValueAt(0, 1);
        double amount = (Double) calculation.getTableModel().getValueAt(0, 2);
        assertTrue(area > 30000 && area < 60000, "km^2 " + area);
        DataHandler data = dataHandler();
        // Area in km^2 and amount in inhabs give a mean density, which must lie within the field's
        // range.
        assertTrue(amount / area >= data.getDataMin() && amount / area <= data.getDataMax());
        assertEquals("[inhabs]", calculation.getTableModel().getUnitAt(0, 2));
        // A non-zero alpha at the clicked point means the area is highlighted.
        assertTrue(highlightAlpha(58.7, 25.5) > 0);

        // invokeLater is used because the button opens a modal confirmation, and invokeAndWait
        // would block until it was answered.
        SwingUtilities.invokeLater(() -> calculation.getButtonCulculateAll().doClick());
        JOptionPane confirm = SwingTestUtil.waitFor(JOptionPane.class, p -> p.getMessage().toString().startsWith("These"));
        SwingTestUtil.answer(confirm, () -> SwingTestUtil.find(confirm, JButton.class, b -> "Yes".equals(b.getText())).doClick());
        // One row per country is expected on top of the clicked one.
        int countries = ((mare.MyAreaShapeLayer) layer("Country")).getList().size();
        SwingTestUtil.waitUntil(() -> {
            // areas reaching past the grid are calculated after a warning
            JOptionPane warning = SwingTestUtil.find(javax.swing.FocusManager.getCurrentManager().getActiveWindow(),
                    JOptionPane.class, p -> true);
            // Any button dismisses the warning; the loop keeps polling until every row is in.
            if (warning != null) SwingUtilities.invokeLater(() -> SwingTestUtil.find(warning, JButton.class, b -> true).doClick());
            return calculation.getTableModel().getRowCount() == 1 + countries;
        });

        SwingUtilities.invokeAndWait(() -> calculation.getButtonClear().doClick());
        assertEquals(0, calculation.getTableModel().getRowCount());
        // Clear removes both the rows and the highlight.
        assertEquals(0, highlightAlpha(58.7, 25.5));
    }

    @Test
    void layersMenuShowsAndHidesEachLayer() throws Exception {
        // Each layer is toggled twice, so it ends as it was.
        for (int i = 0; i < menu.getMenuLayers().getItemCount(); i++) {
            MenuBar.LayerCheckBoxMenuItem item = (MenuBar.LayerCheckBoxMenuItem) menu.getMenuLayers().getItem(i);
            boolean visible = item.getLayer().isVisible();
            SwingUtilities.invokeAndWait(item::doClick);
            SwingTestUtil.waitUntil(() -> item.getLayer().isVisible() != visible);
            SwingUtilities.invokeAndWait(item::doClick);
            SwingTestUtil.waitUntil(() -> item.getLayer().isVisible() == visible);
        }
    }

    /** Chooses a group and a field in the query dialog and presses Request. */
    static void request(int group, int field) throws Exception {
        QueryPanel query = SwingTestUtil.waitFor(QueryPanel.class, q -> q.isShowing());
        SwingUtilities.invokeAndWait(() -> {
            query.comboGroup.setSelectedIndex(group);
            query.comboField.setSelectedIndex(field);
            query.getButtonRequest().doClick();
        });
        // The field's explanation becomes the header once the data have arrived.
        String name = ((QueryPanel.Field) query.comboField.getSelectedItem()).explanation;
        SwingTestUtil.waitUntil(() -> name.equals(header(query).getText()));
        // An empty task on the event thread returns only after the events already queued by the
        // request have run.
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** The header label: the one JLabel of the dialog that is no combo box's cell renderer. */
    static JLabel header(QueryPanel query) {
        return SwingTestUtil.find(query, JLabel.class, l -> !(l.getParent() instanceof javax.swing.CellRendererPane));
    }

    static Layer layer(String name) {
        for (Layer layer : card.getMapBean().getLayers()) {
            if (layer.getName().equals(name)) return layer;
        }
        throw new AssertionError("no layer " + name);
    }

    static DataHandler dataHandler() throws Exception {
        // dataHandler is private in MapPanel, so it is read by reflection.
        java.lang.reflect.Field f = MapPanel.class.getDeclaredField("dataHandler");
        f.setAccessible(true);
        return (DataHandler) f.get(card);
    }

    static String status() {
        return ((JLabel) Global.getStatusLine()).getText();
    }

    static void moveMouse(double lat, double lon) throws Exception {
        dispatch(lat, lon, MouseEvent.MOUSE_MOVED);
    }

    static void clickMap(double lat, double lon) throws Exception {
        dispatch(lat, lon, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED);
    }

    static void dispatch(double lat, double lon, int... ids) throws Exception {
        MapBean map = card.getMapBean();
        // The casts below drop the fractions of the projected pixel.
        Point2D p = map.getProjection().forward(lat, lon);
        SwingUtilities.invokeAndWait(() -> {
            for (int id : ids) {
                // Each event uses button 1, one click and no modifiers, and goes straight to the
                // map bean.
                map.dispatchEvent(new MouseEvent(map, id, System.currentTimeMillis(), 0,
                        (int) p.getX(), (int) p.getY(), 1, false, MouseEvent.BUTTON1));
            }
        });
    }

    static int highlightAlpha(double lat, double lon) throws Exception {
        MapBean map = card.getMapBean();
        Point2D p = map.getProjection().forward(lat, lon);
        // Only highlight layers are painted onto a transparent image, so any alpha at the point
        // comes from them.
        BufferedImage img = new BufferedImage(map.getWidth(), map.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (Layer layer : map.getLayers()) {
            if (layer instanceof HighlightLayer) SwingUtilities.invokeAndWait(() -> layer.paint(img.getGraphics()));
        }
        // ">>> 24" takes the alpha byte of the ARGB pixel.
        return img.getRGB((int) p.getX(), (int) p.getY()) >>> 24;
    }
}
