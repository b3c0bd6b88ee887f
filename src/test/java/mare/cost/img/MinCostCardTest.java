/*
 * Exercises the cost minimisation card. Each test builds a new MinCostMainPanel, edits its target,
 * measure or parameter tables, calls the Calculate action directly, and reads the model's result
 * blocks, result tables and map. The server URL comes from CostServerTest. Actions that open an
 * option pane run on their own thread, so the test can find the pane, answer it and join the
 * thread. BudgetStuff's transparency settings are static, so the test that changes them resets
 * them.
 */
package mare.cost.img;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mare.SwingTestUtil;
import mare.cost.BudgetStuff;
import mare.cost.CostServerTest;

/** The "Cost minimisation model" card against the cost model stand-in. */
class MinCostCardTest extends CostServerTest {

    /**
     * Fresh for each test, so table edits don't carry over.
     */
    MinCostMainPanel card;
    MinCostTablesPanel tables;

    @BeforeEach
    void newCard() {
        card = new MinCostMainPanel();
        tables = card.pnMinCost;
    }

    /** Runs the action on another thread, answers the option pane that it opens and returns its message. */
    static String answer(Runnable action, Object value) throws Exception {
        // The action blocks on its modal pane, so it runs apart from this thread, which answers
        // the pane.
        Thread t = new Thread(action);
        t.start();
        JOptionPane pane = SwingTestUtil.waitFor(JOptionPane.class, p -> true);
        String message = String.valueOf(pane.getMessage());
        SwingTestUtil.answer(pane, () -> pane.setValue(value));
        t.join(20000);
        return message;
    }

    double result(String block, String key, int col) {
        // Row 0 of a result block is the header; later rows start with a key such as a country
        // code.
        for (Object[] row : tables.gamsModel.results.get(block)) {
            if (row[0].equals(key)) return (Double) row[col];
        }
        throw new AssertionError(key);
    }

    double totalCost() {
        double sum = 0;
        // Column 1 of the country results is summed as the total cost.
        for (int r = 0; r < tables.tbGamsResultModel.getRowCount(); r++) sum += (Double) tables.tbGamsResultModel.getValueAt(r, 1);
        return sum;
    }

    double table(String name, int row, int col) {
        return (Double) tables.gamsModel.tables.get(name).get(row)[col];
    }

    @Test
    void improvementInTargetsIsCalculatedIntoTablesAndMap() {
        // Raising the Baltic Proper's improvement updates the derived N reduction at once, before
        // any calculation.
        tables.tbTargetsModel.setValueAt(1.0, 2, 2);                        // Baltic Proper, Improvement [m]
        assertTrue(table("NflowPercentOfReduction", 3, 1) > 0);
        assertEquals(0.0, table("NflowPercentOfReduction", 1, 1));
        tables.btCalculate_actionPerformed();
        // One row per country, nine in all, with Poland in row 6.
        assertEquals(9, tables.tbGamsResultModel.getRowCount());
        assertEquals("Poland", tables.tbGamsResultModel.getValueAt(6, 0));
        assertTrue((Double) tables.tbGamsResultModel.getValueAt(6, 2) > 0);   // N reduction %
        assertEquals(0.0, (Double) tables.tbGamsResultModel.getValueAt(3, 2)); // Finland drains elsewhere
        // One row per sea region, seven in all.
        assertEquals(7, tables.tbGamsResultRegionsModel.getRowCount());
        assertTrue((Double) tables.tbGamsResultRegionsModel.getValueAt(2, 4) > 0.1);    // Baltic Proper improves
        assertEquals(0.0, (Double) tables.tbGamsResultRegionsModel.getValueAt(0, 4), 1e-9);
        assertEquals(6, card.map.getCost("Poland").length);
        assertNotNull(card.map.getReduction("Baltic Proper")[1]);
        double cost = totalCost();
        tables.tbTargetsModel.setValueAt(2.0, 2, 2);
        tables.btCalculate_actionPerformed();
        // A larger improvement needs larger reductions, so it costs more.
        assertTrue(totalCost() > cost);
    }

    @Test
    void measureSwitchedOffForACountryIsNotUsed() throws Exception {
        DefaultMutableTreeNode poland = null;
        // Measures are edited per country node, whose children are sub-area nodes.
        for (Object node : Collections.list(tables.countriesRoot.children())) {
            if (node.toString().equals("Poland")) poland = (DefaultMutableTreeNode) node;
        }
        tables.tbMeasuresModel.setData(poland);
        int fertilizer = 0;
        while (!tables.tbMeasuresModel.getValueAt(fertilizer, 1).equals("Fertilizer reduction")) fertilizer++;
        int row = fertilizer;
        // Unticking a measure at country level asks whether to copy the table to every sub-area,
        // and Yes does so.
        assertEquals("Apply whole current table values to all sub areas?",
                answer(() -> tables.tbMeasuresModel.setValueAt(false, row, 0), JOptionPane.YES_OPTION));
        assertEquals(false, ((MeasuresAreaNode) ((DefaultMutableTreeNode) poland.getFirstChild()).getUserObject()).measures[row].isSelected());
        tables.tbTargetsModel.setValueAt(2.0, 2, 2);
        tables.btCalculate_actionPerformed();
        List<Object> header = List.of(tables.gamsModel.results.get("ReductionCost").get(0));
        // With fertilizer reduction off in Poland, the model reaches the target with other
        // measures.
        assertEquals(0.0, result("ReductionCost", "PL", header.indexOf("Fertilizer reduction")));
        assertTrue(result("ReductionCost", "PL", header.indexOf("Livestock reduction")) > 0);
    }

    @Test
    void expertParametersReachTheModel() {
        // Expert mode adds the Parameters tab and the wider expert result table.
        card.setExpertMode(true);
        assertTrue(tables.tpData.indexOfTab("Parameters") >= 0);
        tables.cbDataParams.setSelectedItem("PriceFertilizer");
        assertEquals("Poland", tables.tbParams.getValueAt(6, 0));
        // A fertilizer price of 100 for Poland keeps the model from using that measure there.
        tables.tbParams.setValueAt(100.0, 6, 1);
        tables.tbTargetsModel.setValueAt(2.0, 2, 2);
        tables.btCalculate_actionPerformed();
        assertEquals(6, tables.tbGamsResultModel.getColumnCount());           // ExpertResults
        int col = List.of(tables.gamsModel.results.get("ReductionCost").get(0)).indexOf("Fertilizer reduction");
        assertEquals(0.0, result("ReductionCost", "PL", col));
        assertTrue(result("ReductionCost", "LT", col) > 0);
        tables.tbParams.setValueAt(1.0e8, 4, 1);                              // Lithuania: too long for a 15-character column
        tables.btCalculate_actionPerformed();
        // Lithuania then gets no fertilizer reduction either, like Poland.
        assertEquals(0.0, result("ReductionCost", "LT", col));
    }

    @Test
    void targetThatCantBeMetIsInfeasible() throws Exception {
        card.setExpertMode(true);
        // 70 % of the N load is more than the measures can cut (and more than the transparency rule allows)
        assertEquals("Transparency is out of bounds", answer(() -> tables.tbTargetsModel.setValueAt(70.0, 2, 3), JOptionPane.OK_OPTION));
        // The out-of-range value stays in the table after the warning.
        assertEquals(70.0, table("NflowPercentOfReduction", 3, 1));
        // The calculation reports an infeasible solution, and the status code read here is 4.
        assertEquals("Infeasible solution, sorry", answer(tables::btCalculate_actionPerformed, JOptionPane.OK_OPTION));
        assertEquals(4, tables.gamsModel.modelStatus);
    }

    @Test
    void reductionsFollowTheTransparencyRuleBothWays() {
        card.setExpertMode(true);
        // Improvement and N reduction are linked both ways: setting the reduction that 0.5 m
        // produced brings the improvement back near 0.5.
        tables.tbTargetsModel.setValueAt(0.5, 2, 2);
        double reduction = table("NflowPercentOfReduction", 3, 1);
        tables.tbTargetsModel.setValueAt(0.0, 2, 2);
        assertEquals(0.0, table("NflowPercentOfReduction", 3, 1));
        tables.tbTargetsModel.setValueAt(reduction, 2, 3);                    // N reduction [%] back to the same value
        assertEquals(0.5, (Double) tables.tbTargetsModel.getValueAt(2, 2), 0.1);
    }

    @Test
    void parametersAreSavedReadAndRestored(@TempDir File dir) {
        File file = new File(dir, "run.nest");
        // Saving, overwriting a price, then reading the file back must undo the overwrite.
        tables.saveGamsData(file);
        tables.gamsModel.tables.get("PriceFertilizer").get(1)[1] = 99.0;
        tables.readGamsData(file);
        assertEquals(2.0, table("PriceFertilizer", 1, 1));
        tables.gamsModel.tables.get("PriceFertilizer").get(1)[1] = 99.0;
        tables.restoreDefaultParameters();
        assertEquals(2.0, table("PriceFertilizer", 1, 1));
        // Restoring defaults resets the price and keeps all nine countries.
        assertEquals(9, tables.countriesRoot.getChildCount());
    }

    @Test
    void transparencyRuleChangesTheTargets() throws Exception {
        double byNitrogen = (Double) tables.tbTargetsModel.getValueAt(2, 1);
        Thread t = new Thread(() -> card.miTransparency_actionPerformed(null));
        t.start();
        JOptionPane pane = SwingTestUtil.waitFor(JOptionPane.class, p -> true);
        // The pane lists a nutrient choice per region, and this picks phosphorus for the Baltic
        // Proper.
        SwingTestUtil.find(pane, AbstractButton.class, b -> b.getText().equals("P   Baltic Proper")).doClick();
        SwingTestUtil.answer(pane, () -> pane.setValue(JOptionPane.OK_OPTION));
        t.join(20000);
        try {
            // Index 2 is the Baltic Proper, matching row 2 of the target table.
            assertEquals(1, BudgetStuff.transparencyNutrient[2]);
            assertNotEquals(byNitrogen, (Double) tables.tbTargetsModel.getValueAt(2, 1), 0.1);
        } finally {
            // The flag is static, so it is reset whatever the outcome.
            BudgetStuff.transparencyNutrient[2] = 0;
        }
    }

    @Test
    void equalPriceCopiesOneCountrysPrices() throws Exception {
        Thread t = new Thread(() -> card.miEqualPrice_actionPerformed(null));
        t.start();
        JOptionPane pane = SwingTestUtil.waitFor(JOptionPane.class, p -> true);
        List<JComboBox<?>> boxes = new ArrayList<JComboBox<?>>();
        // The predicate returns false after each add, so the search passes over, and collects,
        // every combo box.
        SwingTestUtil.find(pane, JComboBox.class, b -> !boxes.add(b));
        boxes.get(0).setSelectedItem("Sewage treatment");
        boxes.get(1).setSelectedItem("Estonia");
        SwingTestUtil.answer(pane, () -> pane.setValue(JOptionPane.OK_OPTION));
        t.join(20000);
        // Rows 1 to 9 are the nine countries, and each must now carry Estonia's sewage prices 4.0
        // and 30.0.
        for (Object[] row : tables.gamsModel.tables.get("PriceSewageReduction").subList(1, 10)) {
            assertEquals(List.of(4.0, 30.0), List.of(row[1], row[2]), (String) row[0]);
        }
    }
}
