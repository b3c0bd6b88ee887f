/*
 * Runs the second cost card against the server set up by CostServerTest. One test sets a region,
 * reduction targets and ticked measures, calculates, and checks the result tabs and the map. The
 * other saves the parameters, alters one, and checks that both reading the file back and restoring
 * defaults bring it back.
 */
package mare.cost.jsc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mare.cost.CostServerTest;

/** The "Another cost minimisation model" card against the cost model stand-in. */
class CostCardTest extends CostServerTest {

    @Test
    void tickedMeasuresOfTheChosenRegionAreCalculatedIntoTabsAndMap() {
        MainPanel card = new MainPanel();
        MinCostTablesPanel tables = card.pnMinCost;
        InputPanel input = tables.getPanelInput();
        input.getComboBoxSeaRegion().setSelectedItem("Baltic Proper");
        // Targets of 20 % N and 10 % P for the chosen region.
        input.getSpinnerNReduction().setValue(20);
        input.getSpinnerPReduction().setValue(10);
        JTable measures = input.getTableMeasures();
        // Eight countries, one per row, with Poland in row 5.
        assertEquals(8, measures.getRowCount());
        assertEquals("Poland", measures.getValueAt(5, 1));
        // Measure columns follow two leading columns, so 2 + 5 is measure 5, counting from 0.
        measures.setValueAt(false, 5, 2 + 5);                                 // Poland: no fertilizer reduction
        tables.btCalculate_actionPerformed();
        // Countries: the total row, then the countries; N and P reductions in t
        assertEquals("Total", tables.tbGamsResultModel.getValueAt(0, 0));
        assertEquals("Poland", tables.tbGamsResultModel.getValueAt(7, 0));
        double total = 0;
        // The country rows after the total must add up to it.
        for (int r = 1; r < tables.tbGamsResultModel.getRowCount(); r++) total += (Double) tables.tbGamsResultModel.getValueAt(r, 2);
        assertEquals(total, (Double) tables.tbGamsResultModel.getValueAt(0, 2), 1e-6);
        assertEquals(0.2 * 425600, total, 1);                                 // 20 % of the Baltic Proper's land load
        assertEquals("Poland", tables.tbN_reductionResultModel.getValueAt(6, 0));
        assertEquals("Fertilizer", tables.tbN_reductionResultModel.getColumnName(3));
        // Poland's fertilizer N reduction is zero because that measure was unticked.
        assertEquals(0.0, (Double) tables.tbN_reductionResultModel.getValueAt(6, 3));
        assertTrue((Double) tables.tbN_reductionResultModel.getValueAt(4, 3) > 0);   // Lithuania
        assertTrue((Double) tables.tbP_reductionResultModel.getValueAt(6, 1) > 0);
        assertEquals(0.0, (Double) tables.tbP_reductionResultModel.getValueAt(3, 1)); // Finland drains elsewhere
        assertNotNull(card.map.getCost("Poland"));
        assertNotNull(card.map.getReduction("Baltic Proper")[0]);
    }

    @Test
    void parametersAreSavedReadAndRestored(@TempDir File dir) {
        MinCostTablesPanel tables = new MainPanel().pnMinCost;
        File file = new File(dir, "run.nest");
        tables.saveGamsData(file);
        tables.gamsModel.tables.get("PriceFertilizer").get(1)[1] = 99.0;
        tables.readGamsData(file);
        // Reading the saved file restores the price of 2.0.
        assertEquals(2.0, tables.gamsModel.tables.get("PriceFertilizer").get(1)[1]);
        tables.gamsModel.tables.get("PriceFertilizer").get(1)[1] = 99.0;
        tables.restoreDefaultParameters();
        assertEquals(2.0, tables.gamsModel.tables.get("PriceFertilizer").get(1)[1]);
    }
}
