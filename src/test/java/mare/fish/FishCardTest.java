/*
 * Drives the fish results card, opened from the program's main menu, against a local HTTP server
 * passed in the fishServer argument. Runs are added by typing a comment and pressing Request, then
 * drawn from the results panel; the tests read the run table, the data panel's selections and
 * table, and the graphic panel's fields directly. All tests share one card, so a BeforeEach
 * removes every run and resets the variable ticks, and tests that switch absolute values, view or
 * scale switch them back before they end.
 */
package mare.fish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import mare.Global;
import mare.SwingTestUtil;
import standins.Launcher;

/**
 * The fish modelling results card, opened from the program's menu, against the fish result stand-in.
 */
class FishCardTest {

    static HttpServer standIns;
    static MainPanel card;

    @BeforeAll
    static void openCard() throws Exception {
        standIns = Launcher.start(0);
        // The server's port is known only after it starts, so it goes into the program argument.
        SwingTestUtil.startProgram("fishServer=http://localhost:" + standIns.getAddress().getPort() + "/fish");
        SwingTestUtil.clickMenuItem("Fish modelling results");
        // Waits until the card is on screen, since the menu click may show it only later.
        card = SwingTestUtil.waitFor(MainPanel.class, p -> p.isShowing());
    }

    @AfterAll
    static void stopStandIns() {
        standIns.stop(0);
    }

    @BeforeEach
    void removeRunsAndIncludeNineVariables() throws Exception {
        // Each test starts with no runs and only the first nine variables ticked, whatever an
        // earlier test left.
        VariablesPanel variables = card.pnResult.pnVariables;
        SwingUtilities.invokeAndWait(() -> {
            button(card.pnResult.pnRuns, "Remove All").doClick();
            // Column 0 holds the include flag: true for rows 0 to 8, false for any row beyond.
            for (int i = 0; i < variables.table.getRowCount(); i++) variables.table.setValueAt(i < 9, i, 0);
        });
    }

    @Test
    void scenarioTabsAndRequestAddRunsWithTheirVariables() throws Exception {
        RequestPanel request = card.pnRequest;
        SwingUtilities.invokeAndWait(() -> {
            // The by-catch button is pressed on top of the chosen approach, giving scenario 5;
            // pressing it again below turns it off and gives 2.
            button(request.pnSprat, "Precautionary approach").doClick();
            button(request.pnSprat, "Juvenile by-catch").doClick();
            button(request.pnNutrientSpring, "Early 1900 level").doClick();
            button(request.pnSeal, "Continued population increase").doClick();
        });
        assertEquals(5, request.pnSprat.getScenario());
        assertEquals(2, request.pnNutrientSpring.getScenario());
        request("with by-catch");
        SwingUtilities.invokeAndWait(() -> button(request.pnSprat, "Juvenile by-catch").doClick());
        assertEquals(2, request.pnSprat.getScenario());
        request("without");

        ModelRunsPanel runs = card.pnResult.pnRuns;
        // Two requests give two rows, and the different sprat scenarios must give different data
        // arrays.
        assertEquals(2, runs.table.getRowCount());
        assertEquals("with by-catch", runs.getComment(0));
        // The start year 1974 is the base of the relative values, as the status line test also
        // shows.
        assertEquals(1974, runs.getStartYear());
        assertFalse(Arrays.deepEquals((double[][]) runs.data.get(0), (double[][]) runs.data.get(1)));
        VariablesPanel variables = card.pnResult.pnVariables;
        assertEquals(9, variables.table.getRowCount());
        assertEquals("Cod biomass", variables.table.getValueAt(0, 2));
    }

    @Test
    void drawShowsIncludedRunsAndVariablesWithCalibrationPoints() throws Exception {
        request("a");
        request("b");
        draw();
        DataPanel data = card.pnData;
        // Both runs are included after a request, so both indices are selected and two colours are
        // used.
        assertEquals(List.of(0, 1), data.runSelected);
        assertEquals(9, data.varSelected.size());
        assertEquals(2, card.pnGraphic.colors.size());
        assertTrue(card.pnGraphic.getHeight() > 2 * card.pnData.getHeight()); // the plot takes three quarters

        // absolute values of a variable: the observed values of the calibration file are drawn too
        SwingUtilities.invokeAndWait(data.btAbsRelValues::doClick);
        // In absolute values 27 observed points from the calibration file are drawn, the first
        // being 399510.
        assertEquals(27, card.pnGraphic.calibrationData.size());
        assertEquals(399510.0, card.pnGraphic.calibrationData.get(0));

        ModelRunsPanel runs = card.pnResult.pnRuns;
        SwingUtilities.invokeAndWait(() -> {
            // Column 1 is the run's include flag and column 2 its colour: run 0 is dropped and run
            // 1 turns red, which the next draw must follow.
            runs.table.setValueAt(Boolean.FALSE, 0, 1);
            runs.table.setValueAt(Color.red, 1, 2);
        });
        draw();
        assertEquals(List.of(1), data.runSelected);
        assertEquals(List.of(Color.red), card.pnGraphic.colors);

        // After clearing, a draw must leave no run selected rather than keep the previous
        // selection.
        SwingUtilities.invokeAndWait(() -> button(runs, "Clear selection").doClick());
        draw();
        assertTrue(data.runSelected.isEmpty());
        // Switches back to relative values for the other tests.
        SwingUtilities.invokeAndWait(data.btAbsRelValues::doClick);
    }

    @Test
    void drawAgainAfterTheSelectionShrinks() throws Exception {
        request("a");
        request("b");
        request("c");
        draw();
        DataPanel data = card.pnData;
        ModelRunsPanel runs = card.pnResult.pnRuns;
        SwingUtilities.invokeAndWait(() -> {
            data.btChangeView.doClick();          // runs view: a tab per run, the last one open
            // Tab 2 is the last of three runs; after runs 1 and 2 are dropped the next draw must
            // cope with an open tab index beyond the one tab left.
            data.tpData.setSelectedIndex(2);
            runs.table.setValueAt(Boolean.FALSE, 1, 1);
            runs.table.setValueAt(Boolean.FALSE, 2, 1);
        });
        draw();
        assertEquals(List.of(0), data.runSelected);
        assertEquals(1, data.tpData.getTabCount());

        // absolute values in the variables view, no variable selected
        SwingUtilities.invokeAndWait(() -> {
            // Back to the variables view with absolute values on and no variable chosen, in which
            // case no calibration data are drawn.
            data.btChangeView.doClick();
            data.btAbsRelValues.doClick();
            button(card.pnResult.pnVariables, "Clear selection").doClick();
        });
        draw();
        assertTrue(data.varSelected.isEmpty());
        assertNull(card.pnGraphic.calibrationData);
        // Restores relative values.
        SwingUtilities.invokeAndWait(data.btAbsRelValues::doClick);
    }

    @Test
    void dataTableShowsRunsOrVariablesAsAbsoluteOrRelativeValues() throws Exception {
        request("a");
        draw();
        DataPanel data = card.pnData;
        double[][] run = (double[][]) card.pnResult.pnRuns.data.get(0);
        assertEquals("# 0", data.table.getValueAt(0, 0));   // variables view: a row per run
        assertEquals("1975", data.table.getColumnName(2));
        // Relative values are percent of the first year: column 2 is 1975, so the cell is 100 ×
        // run[0][1] / run[0][0].
        assertEquals(100 * run[0][1] / run[0][0], (Double) data.table.getValueAt(0, 2), 1e-9);
        SwingUtilities.invokeAndWait(data.btAbsRelValues::doClick);
        assertEquals(run[0][1], (Double) data.table.getValueAt(0, 2), 1e-9);
        assertEquals(1.66 * Global.fishModelArea, run[0][0], 1e-6);  // per km2 times the model area

        SwingUtilities.invokeAndWait(data.btChangeView::doClick);     // runs view: a row per variable
        assertEquals(9, data.table.getRowCount());
        // Row 1 is the second variable; its absolute value is run[1][1], as the data are laid out
        // as run[variable][year].
        assertEquals("Herring biomass", data.table.getValueAt(1, 0));
        assertEquals(run[1][1], (Double) data.table.getValueAt(1, 2), 1e-9);
        // Switching view also opens the second result tab.
        assertEquals(1, card.pnResult.tpResult.getSelectedIndex());
        SwingUtilities.invokeAndWait(() -> {
            // Back to the variables view and relative values for the other tests.
            data.btChangeView.doClick();
            data.btAbsRelValues.doClick();
        });
    }

    @Test
    void verticalScaleSchemeBackgroundAndStatusLine() throws Exception {
        request("a");
        draw();
        // The Options menu is found by text once showing; item 0 opens the vertical axis dialog.
        JMenu options = SwingTestUtil.waitFor(JMenu.class, m -> "Options".equals(m.getText()) && m.isShowing());
        // invokeLater because the dialog opened by the item would block an invokeAndWait call.
        SwingUtilities.invokeLater(() -> options.getItem(0).doClick());
        VerticalAxisRangePanel range = SwingTestUtil.waitFor(VerticalAxisRangePanel.class, p -> p.isShowing());
        SwingUtilities.invokeAndWait(() -> {
            button(range, "Manual").doClick();
            range.spinMax.setValue(500.0);
            // Apply sets maxY at once, before OK closes the dialog.
            range.btApply.doClick();
        });
        assertEquals(500.0, card.pnGraphic.maxY);
        SwingUtilities.invokeAndWait(() -> {
            button(SwingUtilities.getWindowAncestor(range), "OK").doClick();
            // Auto scale is set back directly so later draws scale themselves.
            range.setAutoScale(true);
        });

        GraphicPanel graph = card.pnGraphic;
        // A mouse move to the middle of the plot writes the year with one decimal and the value as
        // percent of 1974 into the status line.
        SwingUtilities.invokeAndWait(() -> graph.dispatchEvent(new MouseEvent(graph, MouseEvent.MOUSE_MOVED,
                System.currentTimeMillis(), 0, graph.getWidth() / 2, graph.getHeight() / 2, 0, false)));
        String status = ((JLabel) Global.getStatusLine()).getText();
        assertTrue(status.matches("<html> Year= 20[0-9][0-9]\\.[0-9]  f= [0-9]+ \\[% of initial value \\(1974\\)\\]</html>"), status);

        AbstractButton scheme = (AbstractButton) options.getItem(1);
        // The field is private, so it is read by reflection; item 1 toggles it, and two clicks
        // must bring it back to true.
        java.lang.reflect.Field use = GraphicPanel.class.getDeclaredField("useSchemeAsBackground");
        use.setAccessible(true);
        SwingUtilities.invokeAndWait(scheme::doClick);
        assertEquals(false, use.get(graph));
        SwingUtilities.invokeAndWait(scheme::doClick);
        assertEquals(true, use.get(graph));
    }

    @Test
    void expertModeShowsAllVariables() throws Exception {
        request("a");
        SwingTestUtil.clickMenuItem("Expert mode");
        // Expert mode lists 12 variables instead of 9; the second click turns it off.
        assertEquals(12, card.pnResult.pnVariables.table.getRowCount());
        SwingTestUtil.clickMenuItem("Expert mode");
        assertEquals(9, card.pnResult.pnVariables.table.getRowCount());
    }

    /** Types the comment, presses Request and waits for the new run. */
    static void request(String comment) throws Exception {
        // The run count before the request, so the wait below can see the new row.
        int runs = card.pnResult.pnRuns.table.getRowCount();
        SwingUtilities.invokeAndWait(() -> {
            card.pnRequest.tfComment.setText(comment);
            card.pnRequest.btRequest.doClick();
        });
        // Waits for any change, then checks it is exactly one more run.
        SwingTestUtil.waitUntil(() -> card.pnResult.pnRuns.table.getRowCount() != runs);
        assertEquals(runs + 1, card.pnResult.pnRuns.table.getRowCount());
    }

    static void draw() throws Exception {
        SwingUtilities.invokeAndWait(() -> button(card.pnResult, "Draw").doClick());
    }

    static AbstractButton button(java.awt.Component parent, String text) {
        // The first button under parent with exactly this text; the assertion names the text when
        // none is found.
        AbstractButton b = SwingTestUtil.find(parent, AbstractButton.class, x -> text.equals(x.getText()));
        assertNotNull(b, text);
        return b;
    }
}

