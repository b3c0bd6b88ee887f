/*
 * Drives the SANBALTS card through its own UI against a local HTTP server, and checks what reaches
 * the model and what comes back. One MainPanel in one frame is built once for the class and shared
 * by every test, so a BeforeEach clears the run history and restores default loads first. Helpers
 * perform Swing actions on the event thread. After a calculation they wait for the progress bar to
 * hide, then flush the event queue, so tables, the status line and the forces string are current
 * before assertions read them.
 */
package mare.balts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.bbn.openmap.MapBean;
import com.sun.net.httpserver.HttpServer;

import mare.Global;
import mare.MyJProgressBar;
import mare.SwingTestUtil;
import standins.Launcher;

/** The SANBALTS card as the program builds it, against the model stand-in on a free port. */
class SanbaltsCardTest {

    /**
     * These fields are static because BeforeAll and AfterAll run once for the class, so the server
     * and the card outlive single tests.
     */
    static HttpServer server;
    static MainPanel card;
    static JFrame frame;
    static JComboBox<?> runs;
    static ResultsPanel results;
    static ResultGraphicPanel graphic;

    @BeforeAll
    static void start() throws Exception {
        // The UK locale formats decimals with a dot, which Double.parseDouble on table text and
        // literal strings such as 1.000 rely on.
        Locale.setDefault(Locale.UK);
        // Port 0 lets the system pick a free port, which is read back to build the servlet URL.
        server = Launcher.start(0);
        Global.BALTSservletServerURLpattern = "http://localhost:" + server.getAddress().getPort() + "/balts";
        SwingUtilities.invokeAndWait(() -> {
            card = new MainPanel();
            frame = new JFrame();
            frame.add(card);
            frame.setSize(1400, 900);
            frame.setVisible(true);
        });
        // Each predicate accepts any component, so these lookups rely on find returning the run
        // selector, results panel and graphic panel as the first match.
        runs = SwingTestUtil.find(card, JComboBox.class, c -> true);
        results = SwingTestUtil.find(card, ResultsPanel.class, c -> true);
        graphic = SwingTestUtil.find(card, ResultGraphicPanel.class, c -> true);
    }

    @AfterAll
    static void stop() {
        frame.dispose();
        server.stop(0);
    }

    @BeforeEach
    void clearHistoryAndRestoreDefaults() throws Exception {
        // The card is shared, so without this the runs and edited loads of an earlier test would
        // change the next test's run counts and forces string.
        click(SwingTestUtil.find(card, JButton.class, b -> "Clear history".equals(b.getText())));
        menu("Restore default loads");
    }

    static void click(JButton b) throws Exception {
        SwingUtilities.invokeAndWait(b::doClick);
    }

    static JMenuItem item(String text) {
        // Menu 0 of the menu bar is the File menu. Items are matched by exact text, and a missing
        // item fails with its text as the message.
        JMenu file = card.menuBar.getMenu(0);
        for (int i = 0; i < file.getItemCount(); i++)
            if (file.getItem(i).getText().equals(text)) return file.getItem(i);
        throw new AssertionError(text);
    }

    static void menu(String text) throws Exception {
        SwingUtilities.invokeAndWait(item(text)::doClick);
    }

    /** A File item that opens a file chooser, answered with the file. */
    static void menu(String text, File file) throws Exception {
        // This uses invokeLater rather than invokeAndWait because the chooser's dialog keeps
        // doClick from returning until it closes, which would stop this thread from answering it.
        SwingUtilities.invokeLater(item(text)::doClick);
        JFileChooser chooser = SwingTestUtil.waitFor(JFileChooser.class, c -> true);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        // The empty task runs only after the events queued by the approval, so the read or save
        // has been handled on return.
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** Sends the mouse event to the map at the point. */
    static void mouse(double lat, double lon, int... ids) throws Exception {
        MapBean map = graphic.getMapPanel().getMapBean();
        // The projection turns latitude and longitude into pixel coordinates, which are truncated
        // to int for the events.
        Point2D p = map.getProjection().forward(lat, lon);
        SwingUtilities.invokeAndWait(() -> {
            for (int id : ids)
                map.dispatchEvent(new MouseEvent(map, id, System.currentTimeMillis(), 0, (int) p.getX(), (int) p.getY(), 1, false, MouseEvent.BUTTON1));
        });
    }

    static String status() {
        return ((JLabel) Global.getStatusLine()).getText();
    }

    /** Calculate as the user presses it; returns when the run is shown. */
    static void calculate(String comment) throws Exception {
        // The first text field found gets the run comment, which later appears in the selector
        // label as #n: comment.
        SwingTestUtil.find(card, JTextField.class, t -> true).setText(comment);
        click(card.getBtCalculate());
        calculateDone();
    }

    static void calculateDone() throws Exception {
        MyJProgressBar bar = SwingTestUtil.find(card, MyJProgressBar.class, b -> true);
        SwingTestUtil.waitUntil(() -> !bar.isVisible());
        SwingUtilities.invokeAndWait(() -> { });
    }

    static double value(JTable table, int row, int col) {
        return Double.parseDouble(table.getValueAt(row, col).toString());
    }

    static String[] forces() {
        // The string is trimmed and then split on any run of whitespace, so the token count equals
        // the number of values, 179 in these tests.
        return card.getPnForces().getForcesAsString().trim().split("\\s+");
    }

    @Test
    void editedLoadsGoToTheModel() throws Exception {
        ForcesPanel forces = card.getPnForces();
        String[] before = forces();
        JTree rivers = SwingTestUtil.find(forces.pnForcesLandLoads_rivers, JTree.class, t -> true);
        SwingUtilities.invokeAndWait(() -> {
            rivers.setSelectionRow(1); // Bothnian Bay: its countries go, the typed value stays
            forces.pnForcesLandLoads_rivers.tableModel.setValueAt(1000.0, 0, 1);
        });
        DefaultMutableTreeNode root = forces.pnForcesLandLoads_rivers.getRoot();
        // Editing the selected river basin's row drops that basin's country children (child 0
        // here), while the next basin keeps its own.
        assertEquals(0, root.getChildAt(0).getChildCount());
        assertTrue(root.getChildAt(1).getChildCount() > 0);
        JTree points = SwingTestUtil.find(forces.pnForcesLandLoads_points, JTree.class, t -> true);
        SwingUtilities.invokeAndWait(() -> {
            points.setSelectionRow(0); // root table: row Baltic Proper, column Inorganic N
            forces.pnForcesLandLoads_points.tableRootModel.setValueAt(500.0, 2, 3);
        });
        assertEquals(0, forces.pnForcesLandLoads_points.getRoot().getChildAt(2).getChildCount());
        forces.pnForcesAtmLoads.tableModel.setValueAt(7.0, 1, 2);
        forces.pnForcesSkagerrak.tableModel.setValueAt(9.0, 5, 1);
        forces.pnForcesFisheryRate.tableModel.setValueAt(100, 2, 1);
        String[] after = forces();
        double[][] riverSums = forces.pnForcesLandLoads_rivers.getLandRootLoads();
        double[][] pointSums = forces.pnForcesLandLoads_points.getLandRootLoads();
        assertEquals(179, after.length);
        // The first token sums river and point loads: the 1000 typed into the river table plus the
        // point root value at [0][0].
        assertEquals(1000.0 + pointSums[0][0], Double.parseDouble(after[0]), 0.1);
        // Token 14 likewise is the river sum at [2][2] plus the 500 typed into row 2, column 3 of
        // the point root table.
        assertEquals(riverSums[2][2] + 500.0, Double.parseDouble(after[14]), 0.1);
        assertEquals(before[1], after[1]);
        // The expected positions add section offsets: 42+4+1 = 47 for the atmospheric cell,
        // 42+28+49+2+5 = 126 for the Skagerrak cell, and 42+28+49+2+6+2+14 = 143 for the fishery
        // rate, where the typed 100 comes back as 1.000.
        assertEquals("7.0", after[42 + 4 + 1]);
        assertEquals("9.0", after[42 + 28 + 49 + 2 + 5]);
        assertEquals("1.000", after[42 + 28 + 49 + 2 + 6 + 2 + 14]);

        calculate("edited");
        // the fishery rate of 100 % leaves no adult cod in the Baltic Proper
        assertEquals(0.0, value(results.pnResultFish.table, 2, 1));
        // A nonzero value in row 3 shows the fish table was filled, so the zero in row 2 is not
        // just an empty result.
        assertTrue(value(results.pnResultFish.table, 3, 1) > 0);
    }

    @Test
    void fileItemsSetTheirLoadsAndSavedLoadsReadBack(@TempDir Path dir) throws Exception {
        Set<String> loads = new HashSet<String>();
        // Each item must yield all 179 values and a first token unlike every earlier item's;
        // HashSet.add returns false on a repeat.
        for (String item : new String[]{"Restore default loads", "Set loads for about 1900", "Set loads according to BSAP",
                "Set mean loads for 2013-2017", "Set mean loads for 2008-2012", "Set loads based on PLC-5",
                "Set loads based on PLC-4", "Set loads based on PLC-3"}) {
            menu(item);
            assertEquals(179, forces().length, item);
            assertTrue(loads.add(forces()[0]), item);
        }
        String plc3 = card.getPnForces().getForcesAsString();
        // Saving under the name mine creates mine.balts, so the save action adds the extension.
        menu("Save loads...", dir.resolve("mine").toFile());
        assertTrue(Files.exists(dir.resolve("mine.balts")));
        menu("Restore default loads");
        assertNotEquals(plc3, card.getPnForces().getForcesAsString());
        // Reading the saved file back after restoring defaults must reproduce the PLC-3 string
        // exactly.
        menu("Read loads...", dir.resolve("mine").toFile());
        assertEquals(plc3, card.getPnForces().getForcesAsString());
    }

    @Test
    void calculateAddsRunsToPickAndClear() throws Exception {
        calculate("default");
        // Runs are numbered from 0 in the order they are calculated, and the newest one is
        // selected.
        assertEquals("#0: default", runs.getSelectedItem().toString());
        JTable variables = results.pnResultVariables.table;
        assertEquals(8, variables.getRowCount());
        assertEquals(4, variables.getColumnCount());
        for (JTable table : new JTable[]{results.pnResultIntFluxes.table, results.pnResultTransport.table,
                results.pnResultDeepWater.table, results.pnResultToSK.table, results.pnNetworkAnalysis.tbContribution,
                results.pnResultFish.table})
            assertTrue(table.getRowCount() > 0 && table.getColumnCount() > 1);
        // Row 2 values in columns 1 and 3 are kept for comparison with the PLC-3 run: the first
        // must rise and the second must fall.
        double totalN = value(variables, 2, 1), secchi = value(variables, 2, 3);

        menu("Set loads based on PLC-3"); // higher loads than the default
        calculate("PLC-3");
        assertEquals(2, runs.getItemCount());
        assertEquals("#1: PLC-3", runs.getSelectedItem().toString());
        assertTrue(value(variables, 2, 1) > totalN);
        assertTrue(value(variables, 2, 3) < secchi);
        SwingUtilities.invokeAndWait(() -> runs.setSelectedIndex(0));
        // Picking run 0 again refills the table with that run's values, equal to the number read
        // earlier.
        assertEquals(totalN, value(variables, 2, 1));

        click(SwingTestUtil.find(card, JButton.class, b -> "Clear history".equals(b.getText())));
        assertEquals(0, runs.getItemCount());
        assertEquals(0, variables.getRowCount());
    }

    @Test
    void mapShowsOneRunOrTheDifferenceWithStatusStickerAndHypoxicArea() throws Exception {
        calculate("default");
        menu("Set loads for about 1900");
        calculate("1900");
        ControlPanel control = graphic.getControlPanel();
        MapPanel map = graphic.getMapPanel();
        SwingUtilities.invokeAndWait(() -> {
            // With both selectors on run 0, the map shows a single run, so the status holds one
            // value and no difference.
            control.getCbFirstRun().setSelectedIndex(0);
            control.getCbSecondRun().setSelectedIndex(0);
            control.btDraw.doClick();
        });
        mouse(59.6, 19.8, MouseEvent.MOUSE_MOVED); // Baltic Proper, 47 m deep
        assertTrue(status().startsWith("<html>Total nitrogen: #0 = ") && !status().contains("Difference"), status());
        SwingUtilities.invokeAndWait(() -> {
            control.getCbSecondRun().setSelectedIndex(1);
            control.btDraw.doClick();
        });
        // Moving off the sea and back makes the next move over the Baltic Proper a new position on
        // the redrawn map.
        mouse(62.0, 14.0, MouseEvent.MOUSE_MOVED); // off the sea
        mouse(59.6, 19.8, MouseEvent.MOUSE_MOVED);
        // With runs 0 and 1 selected, the status names both values and a difference that starts
        // with a plus sign.
        assertTrue(status().matches("<html>Total nitrogen: #0 = [0-9.]+, #1 = [0-9.]+ Difference = \\+.*"), status());
        // Hovering sets no sticker; only the full press, release and click sequence leaves one in
        // lastStickie.
        assertNull(map.networkLayer.lastStickie);
        mouse(59.6, 19.8, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED);
        assertNotNull(map.networkLayer.lastStickie);

        mouse(58.8, 20.0, MouseEvent.MOUSE_MOVED); // 127 m deep
        DecimalFormat km2 = new DecimalFormat("0");
        String[] area = new String[2];
        for (int i = 0; i < 2; i++) {
            // Each run's bottom oxygen is parsed from its raw result, so the expected hypoxic area
            // is computed independently of the map.
            double o2 = new ParseResults(((ModelResultItem) runs.getItemAt(i)).getResult()).getBottomOxygen();
            // The area is 95803 minus 10660 times the oxygen, floored at zero and rounded to a
            // whole number. For example, an oxygen of 5 gives 42503, and one of 9 gives a negative
            // value, so 0.
            area[i] = km2.format(Math.max(0, 95803 - 10660 * o2));
        }
        assertTrue(status().startsWith("<html>Hypoxic area: #0 = " + area[0] + ", #1 = " + area[1] + " Difference"), status());
    }

    @Test
    void expertModeAddsColumnsVariablesAndTheDeepBalticProperRow() throws Exception {
        calculate("default");
        JTable fluxes = results.pnResultIntFluxes.table;
        // The plain view has 7 flux rows; expert mode adds an eighth, row 7, which is summed below
        // with row 2.
        assertEquals(7, fluxes.getRowCount());
        double denitrification = value(fluxes, 2, 4);
        SwingUtilities.invokeAndWait(() -> card.setExpertMode(true));
        try {
            assertEquals(12, results.pnResultVariables.table.getColumnCount());
            assertEquals(30, graphic.getControlPanel().getCbVariable().getItemCount());
            assertEquals(8, fluxes.getRowCount());
            // the plain view sums water and benthic denitrification of both Baltic Proper layers
            assertEquals(denitrification, value(fluxes, 2, 10) + value(fluxes, 2, 12) + value(fluxes, 7, 10) + value(fluxes, 7, 12), 1e-9);
        } finally {
            // Expert mode is switched off in finally, so a failed assertion cannot leave expert
            // columns for the other tests sharing the card.
            SwingUtilities.invokeAndWait(() -> card.setExpertMode(false));
        }
    }

    @Test
    void contributionsAddUpToEachRegionsTotalInput() throws Exception {
        calculate("default");
        NetworkAnalysisPanel network = results.pnNetworkAnalysis;
        for (int n = 0; n < 2; n++) {
            // Pass 0 checks the nitrogen models and pass 1 the phosphorus models, each over region
            // columns 1 to 7.
            ContributionTableModel contribution = n == 0 ? network.tbContribution_N_Model : network.tbContribution_P_Model;
            TotalInputTableModel input = n == 0 ? network.tbInput_N_Model : network.tbInput_P_Model;
            for (int region = 1; region <= 7; region++) {
                // The input table's last row holds each region's total, and contribution row 7
                // must match it within one millionth of that total; the tolerance becomes zero
                // when the total is zero.
                double total = (Double) input.getValueAt(input.getRowCount() - 1, region);
                assertEquals(total, (Double) contribution.getValueAt(7, region), 1e-6 * total);
            }
        }
    }

    @Test
    void anUnreachableServerShowsAnErrorAndAddsNoRun() throws Exception {
        String url = Global.BALTSservletServerURLpattern;
        // Nothing answers on port 1 of localhost here, so the request fails and the card must show
        // its error dialog.
        Global.BALTSservletServerURLpattern = "http://localhost:1/balts";
        try {
            click(card.getBtCalculate());
            JOptionPane pane = SwingTestUtil.waitFor(JOptionPane.class, p -> true);
            Window dialog = SwingUtilities.getWindowAncestor(pane);
            assertEquals("Server error", ((JDialog) dialog).getTitle());
            // The dialog is closed through its pane, then calculateDone waits for the progress bar
            // to hide before the run count is checked.
            SwingTestUtil.answer(pane, dialog::dispose);
            calculateDone();
            assertEquals(0, runs.getItemCount());
        } finally {
            // The URL is a static setting shared by all tests, so it is restored even when an
            // assertion fails.
            Global.BALTSservletServerURLpattern = url;
        }
    }
}
