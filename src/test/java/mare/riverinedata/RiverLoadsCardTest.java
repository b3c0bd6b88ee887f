/*
 * Exercises the riverine loads card end to end against a live database. A Jetty hosting the two
 * loads servlets starts once per class, and its URL is put into Global. Each test then builds a
 * RiversMainPanel in a visible frame on the event thread. It drives the card through Swing calls
 * and wait helpers, then checks the table, tree, map pixels or dialogs, often against sums read
 * straight from the PostgreSQL `loads` database. Tests that read the table first call request(),
 * which clicks Request and waits for the worker to finish.
 */
package mare.riverinedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.bbn.openmap.MapBean;

import loads.server.GetLoads;
import loads.server.GetLoadsMinMaxYears;
import loads.server.LoadsHandler;
import mare.Global;
import mare.ServletTestUtil;
import mare.SwingTestUtil;

/**
 * The riverine database card against the loads servlets and the seeded database `loads`.
 */
class RiverLoadsCardTest {

    /**
     * Shared by every test; started in startServlets and stopped in stopServlets.
     */
    static Server server;
    RiversMainPanel card;
    JFrame frame;

    @BeforeAll
    static void startServlets() throws Exception {
        server = ServletTestUtil.start(GetLoads.class, GetLoadsMinMaxYears.class);
        // Must be set before any card is built, so that its requests reach this Jetty.
        Global.LOADSservletServerURLpattern = ServletTestUtil.url(server);
    }

    @AfterAll
    static void stopServlets() throws Exception {
        server.stop();
    }

    @BeforeEach
    void openCard() throws Exception {
        // Global.accountLoads is static and some tests switch it to partner, so each test starts
        // again as guest.
        Global.accountLoads.setUserName("guest");
        Global.accountLoads.setPassword("guest");
        // The components are built on the event thread, and invokeAndWait makes card and frame
        // assigned before the test body runs.
        SwingUtilities.invokeAndWait(() -> {
            card = new RiversMainPanel();
            frame = new JFrame();
            frame.add(card);
            frame.setSize(1800, 800);
            frame.setVisible(true);
            // Fixes the split the same way on every run, so projected map coordinates stay stable
            // for pixel() and the click test.
            card.splitMain.setDividerLocation(820);
        });
    }

    @AfterEach
    void closeCard() {
        frame.dispose();
    }

    @Test
    void annualRequestFillsTreeHighlightsAreasAndSumsAnArea() throws Exception {
        request();
        RiverLoadsPanel loads = card.getPanelRiverLoads();
        // child() throws an AssertionError when the name is missing, so this lookup doubles as an
        // assertion.
        DefaultMutableTreeNode gulf = child(loads.root, "Gulf of Finland");
        // the servlet's query has no order: compare the countries as a set
        assertEquals(java.util.Set.of("Russia", "Estonia", "Finland"), java.util.Collections.list(gulf.children())
                .stream().map(String::valueOf).collect(java.util.stream.Collectors.toSet()));
        DefaultMutableTreeNode area = child(child(gulf, "Finland"), "31011");
        assertEquals(2, area.getChildCount()); // Kymijoki and its unmonitored coast
        // Called only for its check that the unmonitored coast node exists.
        child(area, "unmon. area FI_GF_U");

        select(loads, area);
        // Guest requests are annual, so column 0 is the first year.
        assertEquals("1994", loads.pnTS.tbTS.getColumnName(0));
        // The area total is river id 5 plus unmonitored coast id 6; union all keeps two equal
        // values that union would merge.
        double expected = query("select sum(totn) from (select totn from river_m where id = 5 and obsyear = 1994"
                + " union all select totn from coast_nm where id = 6 and obsyear = 1994) t");
        // Row 3 holds total nitrogen in this table; a 1e-6 tolerance absorbs floating-point
        // summing order.
        assertEquals(expected, (Double) loads.pnTS.tbTS.getValueAt(3, 0), 1e-6);
        // Selecting the river alone narrows the sum to river_m id 5.
        select(loads, child(area, "Kymijoki"));
        assertEquals(query("select sum(totn) from river_m where id = 5 and obsyear = 1994"),
                (Double) loads.pnTS.tbTS.getValueAt(3, 0), 1e-6);

        // the area's map polygon is highlighted and selected (selectColor of riverine.properties)
        assertEquals(new Color(0x3c78c8), pixel(61.5, 27.5));
    }

    @Test
    void accountDialogRestrictsMonthlyYearsAndReportsAnUnknownAccount() throws Exception {
        // Expert mode switches the request to monthly values, which the account limits by year.
        SwingUtilities.invokeAndWait(() -> card.setExpertMode(true));
        TimePeriodPanel period = card.getPanelRiverLoads().getRequestPanel().getTimePeriod();
        assertEquals(1970, period.getFromYear());

        enterAccount("partner", "partner");
        // The partner account narrows the period to 1997–1999.
        assertEquals(1997, period.getFromYear());
        assertEquals(1999, period.getToYear());

        // An unknown user and a known user with a wrong password must both get the same message.
        for (String[] account : new String[][]{{"nobody", "guest"}, {"partner", "guest"}}) {
            enterAccount(account[0], account[1]);
            JOptionPane message = SwingTestUtil.waitFor(JOptionPane.class,
                    p -> "It seems your account is unknown.".equals(p.getMessage()));
            SwingTestUtil.answer(message, () -> SwingUtilities.getWindowAncestor(message).dispose());
            // Waiting for the message to close keeps the next waitFor from finding this stale
            // dialog.
            SwingTestUtil.waitUntil(() -> !message.isShowing());
        }
    }

    @Test
    void expertModeRequestsMonthlyColumnsOfTheAccountsYears() throws Exception {
        Global.accountLoads.setUserName("partner");
        Global.accountLoads.setPassword("partner");
        SwingUtilities.invokeAndWait(() -> card.setExpertMode(true));
        request();
        RiverLoadsPanel loads = card.getPanelRiverLoads();
        // Three years of twelve months give 36 columns, Jan-97 through Dec-99.
        assertEquals(36, loads.pnTS.tbTS.getColumnCount());
        assertEquals("Jan-97", loads.pnTS.tbTS.getColumnName(0));
        assertEquals("Dec-99", loads.pnTS.tbTS.getColumnName(35));
    }

    @Test
    void mapClickSelectsTheAreasNode() throws Exception {
        request();
        MapBean map = card.getPanelMap().getMapBean();
        // Projects to the same point whose colour the first test checks, inside area 31011.
        Point2D p = map.getProjection().forward(61.5, 27.5);
        SwingUtilities.invokeAndWait(() -> {
            // Press, release and click are sent in the order that a real button-1 click produces.
            for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
                map.dispatchEvent(new MouseEvent(map, id, System.currentTimeMillis(), 0,
                        (int) p.getX(), (int) p.getY(), 1, false, MouseEvent.BUTTON1));
            }
        });
        RiverLoadsPanel loads = card.getPanelRiverLoads();
        assertEquals("31011", loads.tree.getLastSelectedPathComponent().toString());
    }

    @Test
    void concentrationDividesByRunoffAndVerticalScaleApplies() throws Exception {
        request();
        RiverLoadsPanel loads = card.getPanelRiverLoads();
        double totn = (Double) loads.pnTS.tbTS.getValueAt(3, 0);
        // Row 0 holds runoff; the concentration view divides the load by it, e.g. a load of 1000
        // with runoff 50 shows 20.
        double runoff = (Double) loads.pnTS.tbTS.getValueAt(0, 0);
        SwingUtilities.invokeAndWait(() -> card.getMenuBar().getItemOptionsRiverUnitConcentration().doClick());
        assertEquals(totn / runoff, (Double) loads.pnTS.tbTS.getValueAt(3, 0), 1e-9);

        VerticalAxisRangePanel range = loads.pnTS.getVerticalAxisRangePanel();
        // invokeLater rather than invokeAndWait, since the menu item opens a dialog that may block
        // the event call until it closes.
        SwingUtilities.invokeLater(() -> ((JMenu) card.getMenuBar().getMenuOptions().getItem(1)).getItem(0).doClick());
        // Waits until the range panel that belongs to pnTS is showing.
        SwingTestUtil.waitFor(VerticalAxisRangePanel.class, r -> r == range);
        SwingUtilities.invokeAndWait(() -> {
            // Series 3 is drawn so the graph has data to which the new maximum applies.
            loads.pnTS.jb[3].chkDraw.doClick();
            range.setAutoScale(false);
            range.spinMaxModel.setValue(50.0);
            range.btApply.doClick();
        });
        assertEquals(50.0, loads.pnTSGraph.fMax);
        assertTrue(!loads.pnTSGraph.isAutoScale);
        // Closes the range dialog so it does not outlive the test.
        JButton ok = SwingTestUtil.waitFor(JButton.class, b -> "OK".equals(b.getText()));
        SwingUtilities.invokeAndWait(ok::doClick);
    }

    @Test
    void aSingleYearSeriesDraws() throws Exception {
        RiverLoadsPanel loads = card.getPanelRiverLoads();
        SwingUtilities.invokeAndWait(() -> {
            // GregorianCalendar months start at 0, so 0 is January and 11 is December.
            loads.getRequestPanel().getTimePeriod().setFromDate(new java.util.GregorianCalendar(1996, 0, 1).getTime());
            loads.getRequestPanel().getTimePeriod().setToDate(new java.util.GregorianCalendar(1996, 11, 31).getTime());
        });
        request();
        // A period inside one year gives a single annual column.
        assertEquals(1, loads.pnTS.tbTS.getColumnCount());
        SwingUtilities.invokeAndWait(() -> loads.pnTS.jb[0].chkDraw.doClick());
        // aftFinal being set shows the one-column series was drawn.
        assertTrue(loads.pnTSGraph.aftFinal != null);
    }

    @Test
    void yearLookUpsLeaveNoConnectionOpen() throws Exception {
        // a look-up left open keeps an idle backend until its connection is garbage collected (so
        // collect first, then count), and PostgreSQL refuses clients beyond max_connections (100);
        // look-ups of other runs may be in flight
        LoadsHandler handler = new LoadsHandler();
        System.gc();
        // Twenty look-ups, each expected to report the years 1970 to 2000.
        for (int i = 0; i < 20; i++) assertEquals(List.of(1970, 2000), handler.getMinMaxYears());
        double open = query("select count(*) from pg_stat_activity where state = 'idle'"
                + " and query like 'select min(YearBegin)%'");
        // Twenty left open would reach the limit; fewer than ten leaves room for look-ups from
        // other runs.
        assertTrue(open < 10, open + " look-ups left open");
    }

    private void enterAccount(String user, String password) throws Exception {
        // invokeLater, because the menu item opens a modal account dialog that would block
        // invokeAndWait.
        SwingUtilities.invokeLater(() -> card.getMenuBar().getMenuOptions().getItem(0).doClick());
        // The account dialog is recognised by the Account component inside it.
        JDialog dialog = SwingTestUtil.waitFor(JDialog.class, d -> SwingTestUtil.find(d, Account.class, a -> true) != null);
        SwingTestUtil.answer(SwingTestUtil.find(dialog, JOptionPane.class, p -> true), () -> {
            // JPasswordField extends JTextField, so it is excluded to find the user-name field.
            SwingTestUtil.find(dialog, JTextField.class, f -> !(f instanceof JPasswordField)).setText(user);
            SwingTestUtil.find(dialog, JPasswordField.class, f -> true).setText(password);
            SwingTestUtil.find(dialog, JButton.class, b -> "OK".equals(b.getText())).doClick();
        });
        SwingTestUtil.waitUntil(() -> !dialog.isShowing());
        // An empty task flushes events queued when the dialog closed, such as the period update
        // the caller checks.
        SwingUtilities.invokeAndWait(() -> { });
    }

    private void request() throws Exception {
        RiverLoadsPanel loads = card.getPanelRiverLoads();
        SwingUtilities.invokeAndWait(() -> SwingTestUtil.find(loads.getRequestPanel(), JButton.class,
                b -> "Request".equals(b.getText())).doClick());
        // the request's worker has ended (its progress bar hides) and the table is filled
        SwingTestUtil.waitUntil(() -> !loads.getRequestPanel().progressBar.isVisible()
                && loads.tree.getLastSelectedPathComponent() == loads.root && loads.pnTS.nCol > 0);
        // Flushes events the finished worker queued, so the table and tree are settled before
        // assertions.
        SwingUtilities.invokeAndWait(() -> { });
    }

    private static void select(RiverLoadsPanel loads, DefaultMutableTreeNode node) throws Exception {
        // The path runs from the root to the node, as setSelectionPath needs.
        SwingUtilities.invokeAndWait(() -> loads.tree.setSelectionPath(new javax.swing.tree.TreePath(node.getPath())));
    }

    /**
     * Matches by toString and returns the first child with that name.
     */
    private static DefaultMutableTreeNode child(DefaultMutableTreeNode node, String name) {
        for (int i = 0; i < node.getChildCount(); i++) {
            if (node.getChildAt(i).toString().equals(name)) return (DefaultMutableTreeNode) node.getChildAt(i);
        }
        throw new AssertionError("no node " + name + " under " + node);
    }

    private Color pixel(double lat, double lon) throws Exception {
        MapBean map = card.getPanelMap().getMapBean();
        Point2D p = map.getProjection().forward(lat, lon);
        // TYPE_INT_RGB has no alpha, so the pixel compares directly with an opaque Color.
        BufferedImage img = new BufferedImage(map.getWidth(), map.getHeight(), BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> map.paint(img.getGraphics()));
        // The projected point must lie inside the map, otherwise getRGB throws.
        return new Color(img.getRGB((int) p.getX(), (int) p.getY()));
    }

    /**
     * Reads the first column of the first row as a double, which suits the aggregate queries used
     * here.
     */
    private static double query(String sql) throws Exception {
        try (Connection con = DriverManager.getConnection("jdbc:postgresql://localhost:5432/loads", "loads_user", "DB_PASSWORD");
             ResultSet rs = con.createStatement().executeQuery(sql)) {
            // Aggregate queries without grouping return exactly one row.
            rs.next();
            return rs.getDouble(1);
        }
    }
}
