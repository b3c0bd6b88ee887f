/*
 * Shows the network budget for the current run in three shared tables (contribution, total input
 * and total output), nested inside a bottom tab strip that chooses nitrogen or phosphorus. Each
 * table keeps one model per nutrient. calculate fills all six models from a single
 * NetworkAnalysis, and the tab listener swaps which model each table shows. After either a data
 * change or a tab switch, the models currently attached are told to refresh.
 */
package mare.balts;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import mare.Global;
import mare.MyJTabbedPane;
import mare.MyJTable;
import mare.MyNumberRenderer;

public class NetworkAnalysisPanel extends JPanel {

    JTabbedPane tp = new MyJTabbedPane();
    JTabbedPane tpNutrients = new MyJTabbedPane();

    JScrollPane spContribution = new JScrollPane();
    JTable      tbContribution = new MyJTable();
    /**
     * One model per nutrient. The tables never copy data; they only point at whichever model is
     * active.
     */
    ContributionTableModel tbContribution_N_Model = new ContributionTableModel();
    ContributionTableModel tbContribution_P_Model = new ContributionTableModel();

    JScrollPane spInput = new JScrollPane();
    JTable      tbInput = new MyJTable();
    /**
     * The constructor argument is the nutrient index that this model's data belongs to.
     */
    TotalInputTableModel tbInput_N_Model = new TotalInputTableModel(0);
    TotalInputTableModel tbInput_P_Model = new TotalInputTableModel(1);

    JScrollPane spOutput = new JScrollPane();
    JTable      tbOutput = new MyJTable();
    TotalOutputTableModel tbOutput_N_Model = new TotalOutputTableModel(0);
    TotalOutputTableModel tbOutput_P_Model = new TotalOutputTableModel(1);


    public NetworkAnalysisPanel() {

        initPanel();
    }


    private void initPanel() {
        // A format pattern of "0" shows the numbers with no decimals.
        tbContribution.setDefaultRenderer(Double.class, new MyNumberRenderer("0"));
        spContribution.getViewport().setBackground(Color.white);
        spContribution.getViewport().add(tbContribution);
        tbInput.setDefaultRenderer(Double.class, new MyNumberRenderer("0"));
        spInput.getViewport().setBackground(Color.white);
        spInput.getViewport().add(tbInput);
        tbOutput.setDefaultRenderer(Double.class, new MyNumberRenderer("0"));
        spOutput.getViewport().setBackground(Color.white);
        spOutput.getViewport().add(tbOutput);

        tp.addTab("Contribution", null,spContribution,
                Global.getTip("balts.result.network.contributions"));
        tp.addTab("Total input", null,spInput,
                Global.getTip("balts.result.network.input"));
        tp.addTab("Total output", null,spOutput,
                Global.getTip("balts.result.network.output"));
        tpNutrients.setTabPlacement(JTabbedPane.BOTTOM);
        // The listener is registered before the tabs are added. When the first addTab selects
        // index 0, it fires this listener, which installs the nitrogen models that the casts in
        // calculate rely on.
        tpNutrients.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {

                // Index 0 is the "Total N" tab. Any other index selects the phosphorus models.
                if (((JTabbedPane)e.getSource()).getSelectedIndex() == 0) {
                    tbContribution.setModel(tbContribution_N_Model);
                    tbInput.setModel(tbInput_N_Model);
                    tbOutput.setModel(tbOutput_N_Model);
                } else {
                    tbContribution.setModel(tbContribution_P_Model);
                    tbInput.setModel(tbInput_P_Model);
                    tbOutput.setModel(tbOutput_P_Model);
                }
            // update all tables
            ((ContributionTableModel)tbContribution.getModel()).fireTableChanged(null);
            ((TotalInputTableModel)tbInput.getModel()).fireTableChanged(null);
            ((TotalOutputTableModel)tbOutput.getModel()).fireTableChanged(null);
            }
        });

        // The inner tab pane is attached only to the nitrogen tab. The phosphorus tab is added
        // with no component of its own.
        tpNutrients.addTab("Total N", null,tp,
                Global.getTip("balts.result.network.total_n"));
        tpNutrients.addTab("Total P", null,null,
                Global.getTip("balts.result.network.total_p"));

        setLayout(new BorderLayout());
        add(tpNutrients, BorderLayout.CENTER);
    }


    public void calculate(String forces, String results) {

        if (forces != null && results != null) {

            // Both nutrients are computed on every call, whatever tab is visible, so switching
            // tabs later needs no recalculation.
            NetworkAnalysis analyzer = new NetworkAnalysis(forces, results);
            // Contribution panel
            tbContribution_N_Model.setContribution(analyzer.getExternalContribution(0));
            tbContribution_P_Model.setContribution(analyzer.getExternalContribution(1));
            // Input panel
            tbInput_N_Model.setData(
                    analyzer.getLandLoadsAfterRetention(0),
                    analyzer.getAtmLoads(0),
                    analyzer.getInflow(0),
                    analyzer.getFlowFromSkagerrak(0),
                    analyzer.getNitrogenFixation(0));

            // The phosphorus input has no fixation array, and the phosphorus output below has no
            // denitrification array, so these models receive one argument fewer than the nitrogen
            // ones.
            tbInput_P_Model.setData(
                    analyzer.getLandLoadsAfterRetention(1),
                    analyzer.getAtmLoads(1),
                    analyzer.getInflow(1),
                    analyzer.getFlowFromSkagerrak(1));
            // Output panel
            tbOutput_N_Model.setData(
                    analyzer.getOutflow(0),
                    analyzer.getFlowToSkagerrak(0),
                    analyzer.getBurial(0),
                    analyzer.getDenitrification() );

            tbOutput_P_Model.setData(
                    analyzer.getOutflow(1),
                    analyzer.getFlowToSkagerrak(1),
                    analyzer.getBurial(1) );

        } else {
            // clear all tables
            tbContribution_N_Model.setContribution(null);
            // If either input is null, all six models are emptied rather than left showing the
            // previous run.
            tbContribution_P_Model.setContribution(null);

            tbInput_N_Model.clearData();
            tbInput_P_Model.clearData();

            tbOutput_N_Model.clearData();
            tbOutput_P_Model.clearData();
        }

        ((ContributionTableModel)tbContribution.getModel()).fireTableChanged(null);
        ((TotalInputTableModel)tbInput.getModel()).fireTableChanged(null);
        ((TotalOutputTableModel)tbOutput.getModel()).fireTableChanged(null);
    }
}
