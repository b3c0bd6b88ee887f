/*
 * Exercises the marine databases card step by step in a fixed order, each test building on the
 * state left by the one before: accounts, a request for the BY15 area, station details, the
 * time-series window, a CSV save and finally the areas menu. The card sits in a Nest main frame
 * against portal servers started once, and files go to a temporary directory. Helpers turn
 * latitude and longitude into map clicks through the projection, open menu items as a user would,
 * and answer modal dialogs from outside the event thread. Many steps end with an empty
 * event-thread call so queued events finish before anything is asserted.
 */
package mare.marinedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.bbn.openmap.MapBean;

import mare.Global;
import mare.Nest;
import mare.SwingTestUtil;
import portal.HydrographyMasterRecord;
import portal.PortalServers;

/** The card "Marine distributed databases" against the portal, its nodes and the stand-ins. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MarineCardTest {

    static DatabasesMainPanel card;
    static StationsPanel stations;
    static MapBean map;
    static File dir;

    @BeforeAll
    static void openCard() throws Exception {
        // The portal servers are started and their address pattern set in Global before the card
        // is built.
        Global.DataPortalServerURLpattern = PortalServers.start();
        dir = Files.createTempDirectory("card").toFile();
        SwingUtilities.invokeAndWait(() -> {
            // Global.mainFrame is set before DatabasesMainPanel is created, and the card is then
            // added to its content pane.
            Global.mainFrame = new Nest();
            card = new DatabasesMainPanel();
            Global.mainFrame.getContentPane().add(card);
            Global.mainFrame.setSize(1100, 750);
            Global.mainFrame.setVisible(true);
        });
        // Kept for all tests: the stations panel and the map never change after this.
        stations = SwingTestUtil.find(card, StationsPanel.class, p -> true);
        map = card.getPanelMap().getMapBean();
    }

    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    static <T extends AbstractButton> T button(Component in, Class<T> type, String text) {
        // Returns the first button of the type with exactly this text, or null when none matches.
        return SwingTestUtil.find(in, type, b -> text.equals(b.getText()));
    }

    /** A click (pressed, released, clicked) on the map at the point; modal dialogs that it opens don't block. */
    static void click(double lat, double lon, int button, int count) throws Exception {
        Point2D p = map.getProjection().forward(lat, lon);
        // invokeLater keeps this thread free; the empty call below returns once the events are
        // handled or a modal dialog they opened has started its own event loop.
        SwingUtilities.invokeLater(() -> {
            for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
                // count is the click count, 2 for the double click that closes a polygon.
                map.dispatchEvent(new MouseEvent(map, id, System.currentTimeMillis(), 0, (int) p.getX(), (int) p.getY(), count, false, button));
            }
        });
        edt(() -> { });
    }

    /** Chooses the item of the Areas menu as a user does: the menu opens, then the item is clicked. */
    static void areasMenu(String item) throws Exception {
        JMenu menu = card.getMenuBar().getMenuArea();
        // The menu is selected first, as opening it would do, before the item is clicked.
        edt(() -> menu.setSelected(true));
        SwingUtilities.invokeLater(() -> {
            for (Component c : menu.getMenuComponents()) {
                // Run through invokeLater because several items open modal dialogs that would
                // otherwise block this thread.
                if (c instanceof JMenuItem && item.equals(((JMenuItem) c).getText())) ((JMenuItem) c).doClick();
            }
            menu.setSelected(false);
        });
        edt(() -> { });
    }

    /** Answers the open input or file dialog. */
    static void answer(Object answer) throws Exception {
        if (answer instanceof File) {
            // A File answers a file chooser: it is set and approved, as pressing Save or Open
            // would do.
            JFileChooser chooser = SwingTestUtil.waitFor(JFileChooser.class, c -> true);
            edt(() -> { chooser.setSelectedFile((File) answer); chooser.approveSelection(); });
        } else {
            // Any other answer goes to the option pane that has a text field: the text is typed
            // and OK pressed.
            JOptionPane pane = SwingTestUtil.waitFor(JOptionPane.class, p -> SwingTestUtil.find(p, JTextField.class, f -> true) != null);
            SwingTestUtil.answer(pane, () -> { SwingTestUtil.find(pane, JTextField.class, f -> true).setText((String) answer); button(pane, AbstractButton.class, "OK").doClick(); });
        }
        // Lets the dialog's result be handled before the test continues.
        edt(() -> { });
    }

    static Set<String> areas() {
        // A sorted copy of the area names, so comparisons don't depend on map order.
        return new TreeSet<String>(card.getPanelMap().getAreasLayer().getAllAreas().keySet());
    }

    @Test
    @Order(1)
    void accountsListThePortalsServersAndKeepAnEditedPassword() throws Exception {
        DistDBAccounts accounts = card.getDistDBAccounts();
        // Six servers from the portal, index 1 being BED.
        assertEquals(6, accounts.servers.size());
        ServerProperties bed = accounts.servers.get(1);
        // Its values in map order, with the two account fields still empty.
        assertEquals(List.of(true, 1, Color.red, "BED (Baltic Environmental Database)", "", ""), new ArrayList<Object>(bed.props.values()));
        JMenuItem item = null;
        // The item is searched in every menu of the card's menu bar.
        for (int m = 0; m < card.getMenuBar().getMenuCount(); m++) {
            for (Component c : card.getMenuBar().getMenu(m).getMenuComponents()) {
                if (c instanceof JMenuItem && "Marine databases accounts...".equals(((JMenuItem) c).getText())) item = (JMenuItem) c;
            }
        }
        // invokeLater so the accounts window it opens cannot block this thread.
        SwingUtilities.invokeLater(item::doClick);
        JTable table = SwingTestUtil.waitFor(JTable.class, t -> SwingUtilities.getWindowAncestor(t) == accounts);
        // the user types an account for BED, then opens the password cell again and leaves it as it is
        for (String[] edit : new String[][]{{"User name", "partner"}, {"Password", "partner"}, {"Password", null}}) {
            edt(() -> {
                // Row 0 is BED; the column index comes from the header name.
                table.editCellAt(0, table.getColumnModel().getColumnIndex(edit[0]));
                // A null edit opens the cell and stops editing without typing, which must keep the
                // stored password.
                if (edit[1] != null) ((JTextField) table.getEditorComponent()).setText(edit[1]);
                table.getCellEditor().stopCellEditing();
            });
        }
        assertEquals("partner", bed.props.get("Password"));
        // The table shows the password masked while props keeps the typed text.
        assertEquals("*******", table.getValueAt(0, table.getColumnModel().getColumnIndex("Password")));
        edt(() -> accounts.setVisible(false));
    }

    @Test
    @Order(2)
    void requestForAnAreaListsItsStationsLogsAndMapsThem() throws Exception {
        RequestPanel request = card.getPanelHydrography().getRequestPanel();
        // The first combo in the request panel holds the area names; BY15 is chosen by its text.
        JComboBox<?> combo = SwingTestUtil.find(request, JComboBox.class, c -> true);
        edt(() -> {
            for (int i = 0; i < combo.getItemCount(); i++) {
                if (combo.getItemAt(i).toString().equals("BY15")) combo.setSelectedIndex(i);
            }
            button(request, AbstractButton.class, "Request").doClick();
        });
        // The time series button becomes enabled when the request is done.
        SwingTestUtil.waitUntil(() -> card.getPanelHydrography().getButtonShowTimeSeries().isEnabled());
        edt(() -> { });
        // six casts of each node, those of the partner account on BED included
        assertEquals(36, stations.tbList.getRowCount());
        Set<Integer> servers = new TreeSet<Integer>();
        // Every one of servers 1 to 6 must contribute stations.
        for (HydrographyMasterRecord rec : stations.tbListModel.masterRecords) servers.add(rec.server_id);
        assertEquals(Set.of(1, 2, 3, 4, 5, 6), servers);
        String log = SwingTestUtil.find(stations, JTextArea.class, t -> true).getText();
        // The log names each node and gives the station count.
        assertTrue(log.contains("6, \"DK (Aarhus University)\"") && log.contains("Table stations contains 36 stations"), log);
        // The map layer holds one point per listed station.
        assertEquals(36, card.getPanelMap().getStationsLayer().getList().size());
        assertTrue(card.getPanelHydrography().getButtonShowTimeSeries().isEnabled());
    }

    @Test
    @Order(3)
    void stationProfileFromTheListAndFromAMapClick() throws Exception {
        // Selecting row 0 fills the header and the depth table for that cast.
        edt(() -> stations.tbList.setRowSelectionInterval(0, 0));
        HydrographyMasterRecord first = stations.tbListModel.masterRecords[0];
        // The header begins with the server id and the station id, each followed by two spaces.
        assertTrue(stations.lbHeader.getText().startsWith(first.server_id + "  " + first.id + "  "), stations.lbHeader.getText());
        assertEquals(9, stations.tbStationModel.getRowCount());  // the BY15 casts' depths
        HydrographyMasterRecord rec = stations.tbListModel.masterRecords[20];
        // Zoomed in and centred on station 20 so that a click at its position selects it.
        edt(() -> { map.setScale(2e5f); map.setCenter(rec.lat, rec.lon); });
        click(rec.lat, rec.lon, MouseEvent.BUTTON1, 1);
        assertTrue(stations.lbHeader.getText().startsWith(rec.server_id + "  " + rec.id + "  "), stations.lbHeader.getText());
        assertEquals(9, stations.tbStationModel.getRowCount());
        // the station stays red when it is clicked again and when the map is panned
        StationsLayer layer = card.getPanelMap().getStationsLayer();
        click(rec.lat, rec.lon, MouseEvent.BUTTON1, 1);
        assertEquals(Color.red, layer.selected.getFillPaint());
        // Panning by 0.01 degrees repaints the layer, and the selection must keep its red fill.
        edt(() -> map.setCenter(rec.lat + 0.01, rec.lon));
        assertEquals(Color.red, layer.selected.getFillPaint());
    }

    /** Coloured pixels of the graph as it paints itself. */
    static int colouredPixels(TimeSeriesPanel panel) throws Exception {
        // An RGB image of the graph's size, into which the graph paints itself.
        BufferedImage img = new BufferedImage(panel.getTimeSeriesGraph().getWidth(), panel.getTimeSeriesGraph().getHeight(), BufferedImage.TYPE_INT_RGB);
        edt(() -> panel.getTimeSeriesGraph().paint(img.getGraphics()));
        int n = 0;
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                Color c = new Color(img.getRGB(x, y));
                // A pixel counts when its highest and lowest channels differ by more than 60, so
                // greys are left out: (200, 100, 100) counts and (120, 120, 120) does not.
                n += Math.max(c.getRed(), Math.max(c.getGreen(), c.getBlue())) - Math.min(c.getRed(), Math.min(c.getGreen(), c.getBlue())) > 60 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    @Order(4)
    void timeSeriesWindowDrawsDataAndSeasonWithItsOptionsAndTable() throws Exception {
        // The same button opens the window here and closes it at the end.
        edt(card.getPanelHydrography().getButtonShowTimeSeries()::doClick);
        FrameTimeSeries frame = card.getPanelHydrography().getFrameTimeSeries();
        assertTrue(frame.isShowing());
        // Enlarged so the drawing has room for the pixel threshold below.
        edt(() -> frame.setSize(900, 500));
        for (int tab = 0; tab < 2; tab++) {
            int t = tab;
            edt(() -> frame.getTabPane().setSelectedIndex(t));
            // Draw returns (the time axis advances) and paints the depth-time colours
            assertTimeoutPreemptively(Duration.ofSeconds(30), () -> edt(button(frame, AbstractButton.class, "Draw")::doClick));
            assertTrue(colouredPixels((TimeSeriesPanel) frame.getTabPane().getComponentAt(tab)) > 15000);
        }
        // the season's table: a row per layer down to the deepest data, a column per month
        TimeSeriesTable table = ((TimeSeriesPanel) frame.getTabPane().getComponentAt(1)).getTimeSeriesTable();
        assertEquals(12, table.tbTSModel.getColumnCount());
        assertTrue(table.tbTSModel.getRowCount() > 10);
        AbstractButton options = button(frame, AbstractButton.class, "Options");
        edt(options::doClick);
        assertTrue(SwingTestUtil.waitFor(TimeSeriesOptions.class, o -> true).isShowing());
        TimeSeriesOptions opts = SwingTestUtil.waitFor(TimeSeriesOptions.class, o -> true);
        // a fractional gap counts as its whole days
        JFormattedTextField gap = SwingTestUtil.find(opts, JFormattedTextField.class, f -> SwingTestUtil.find(f.getParent(), JLabel.class, l -> "Max gap (days)".equals(l.getText())) != null);
        // The original value is kept and put back at the end.
        Object days = gap.getValue();
        edt(() -> gap.setText("45.5"));
        // Draw commits the typed text, and 45.5 becomes 45.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> edt(button(frame, AbstractButton.class, "Draw")::doClick));
        assertEquals(45, opts.getMaxGap());
        edt(() -> gap.setValue(days));
        edt(options::doClick);
        // Closes the window, since the next test opens it again.
        edt(card.getPanelHydrography().getButtonShowTimeSeries()::doClick);
        assertTrue(!frame.isShowing());
    }

    @Test
    @Order(5)
    void seasonGraphAtADepthWithoutMonthlyDataKeepsToTheCurvesRange() throws Exception {
        edt(card.getPanelHydrography().getButtonShowTimeSeries()::doClick);
        FrameTimeSeries frame = card.getPanelHydrography().getFrameTimeSeries();
        // Tab 1 holds the season graph.
        edt(() -> frame.getTabPane().setSelectedIndex(1));
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> edt(button(frame, AbstractButton.class, "Draw")::doClick));
        // the slider released at 70 m, where no month has data (the portal's -999.9)
        TimeSeriesGraph graph = ((TimeSeriesPanel) frame.getTabPane().getComponentAt(1)).getTimeSeriesGraph();
        JSlider slider = graph.getSliderTS();
        edt(() -> {
            // The value is set and a release sent, as a user letting go of the slider at 70 would
            // do.
            slider.setValue(70);
            slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
        });
        // The plot's bottom edge is taken back to data coordinates; above -98 means the -999.9
        // entries did not pull the range down.
        double bottom = graph.aftGraph.inverseTransform(new Point2D.Double(0, graph.dim.height - TimeSeriesGraph.bottomMargin), null).getY();
        assertTrue(bottom > -98.0, "the graph's range starts at " + bottom);
        edt(card.getPanelHydrography().getButtonShowTimeSeries()::doClick);
    }

    @Test
    @Order(6)
    void stationListSavedAsCsv() throws Exception {
        // The SAVE action is invoked through the table's action map; invokeLater because it opens
        // a file chooser.
        SwingUtilities.invokeLater(() -> stations.tbList.getActionMap().get("SAVE").actionPerformed(null));
        // Named without extension; the file checked below has .csv added.
        answer(new File(dir, "stations"));
        List<String> lines = Files.readAllLines(new File(dir, "stations.csv").toPath());
        assertEquals("\"Server_id\",\"id\",\"Latitude\",\"Longitude\",\"Date\",\"Ship\",", lines.get(0));
        // The header line plus 36 stations.
        assertEquals(37, lines.size());
    }

    @Test
    @Order(7)
    void areasDrawnNamedEditedDeletedSavedAndReadBack() throws Exception {
        // Zoomed out and centred so every point used below lies in view.
        edt(() -> { map.setScale(5e6f); map.setCenter(56.5, 19.5); });
        AreasLayer layer = card.getPanelMap().getAreasLayer();
        areasMenu("New polygon ...");
        double[][] corners = {{56.8, 19.0}, {56.8, 19.8}, {56.3, 19.8}, {56.3, 19.0}};
        // Four single clicks place the corners; the double click on the last corner closes the
        // polygon and asks for its name.
        for (double[] c : corners) click(c[0], c[1], MouseEvent.BUTTON1, 1);
        click(56.3, 19.0, MouseEvent.BUTTON1, 2);
        answer("P1");
        areasMenu("New circle ...");
        Point2D centre = map.getProjection().forward(55.6, 17.5);
        // Press at the centre, drag 30 pixels right and release, giving a circle with a 30 pixel
        // radius; invokeLater because the name dialog follows.
        SwingUtilities.invokeLater(() -> {
            int[][] events = {{MouseEvent.MOUSE_PRESSED, 0}, {MouseEvent.MOUSE_DRAGGED, 30}, {MouseEvent.MOUSE_RELEASED, 30}};
            for (int[] e : events) {
                map.dispatchEvent(new MouseEvent(map, e[0], System.currentTimeMillis(), 0, (int) centre.getX() + e[1], (int) centre.getY(), 1, false, MouseEvent.BUTTON1));
            }
        });
        answer("C1");
        // BY15 is among the default areas.
        assertTrue(areas().containsAll(Set.of("P1", "C1", "BY15")));
        assertEquals(4, ((NamedArea) layer.getAllAreas().get("P1")).size());
        // editing: a right click allows it, the left click then selects the area; a node added on an edge, one deleted
        for (String[] step : new String[][]{{"Add node", "56.8", "19.4"}, {"Delete node", "56.55", "19.0"}}) {
            // Editing must be allowed again in each round; the click at 56.55, 19.8 lies on P1's
            // east edge and selects it.
            edt(() -> layer.setEditingAllowed(true));
            click(56.55, 19.8, MouseEvent.BUTTON1, 1);
            areasMenu(step[0]);
            // Adding a node at 56.8, 19.4 on the north edge makes 5 nodes; the second round
            // deletes one at 56.55, 19.0 and returns to 4.
            click(Double.parseDouble(step[1]), Double.parseDouble(step[2]), MouseEvent.BUTTON1, 1);
            // A click away from P1 ends the step.
            click(55.0, 21.5, MouseEvent.BUTTON1, 1);
            assertEquals(step[0].startsWith("Add") ? 5 : 4, ((NamedArea) layer.getAllAreas().get("P1")).size());
        }
        edt(() -> layer.setEditingAllowed(true));
        click(56.55, 19.8, MouseEvent.BUTTON1, 1);
        areasMenu("Delete area");
        assertTrue(!areas().contains("P1") && areas().contains("C1"));
        // Save is answered with "mine" and writes mine.areas.
        File saved = new File(dir, "mine.areas");
        areasMenu("Save...");
        answer(new File(dir, "mine"));
        areasMenu("Delete all areas");
        assertEquals(Set.of(), areas());
        // The request panel's area combo empties with the areas.
        assertEquals(0, SwingTestUtil.find(card, JComboBox.class, c -> true).getItemCount());
        areasMenu("Open...");
        answer(saved);
        // The 9 default areas, less P1 deleted and plus C1, give 10.
        assertTrue(areas().contains("C1") && areas().size() == 10);
        areasMenu("Set \"HELCOM\" polygons");
        assertTrue(areas().contains("Gulf of Finland") && areas().size() == 7, areas().toString());
        areasMenu("Set polygons for Baltsem model");
        assertTrue(areas().size() == 14 && areas().contains("Arkona Basin"), areas().toString());
        areasMenu("Restore default");
        assertEquals(9, areas().size());
        File csv = new File(dir, "stations2.csv");
        // The second station has no radius, and both rows must still become areas.
        Files.writeString(csv.toPath(), "Station,Latitude,Longitude,Radius\nGotland E,57.32,20.05,0.2\nGotland W,57.2,19.0\n");
        areasMenu("Read stations...");
        answer(csv);
        // Reading stations replaces every area with the file's rows.
        assertEquals(Set.of("Gotland E", "Gotland W"), areas());
    }
}
