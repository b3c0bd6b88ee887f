/*
 * Shows one time series in a tabbed pane with tabs at the bottom: a "Plot" tab holding the graph
 * with its slider beside it, and a "Data" tab holding the table. Graph and table are created once,
 * on first request. setData feeds the graph first and then gives the table the graph's own data
 * array, so both tabs show the same points.
 */
package mare.marinedata;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class TimeSeriesPanel extends JPanel {
    TimeSeriesGraph tsGraph = null;
    TimeSeriesTable tsTable = null;
    JTabbedPane tabPane = null;

    public TimeSeriesPanel() {
        setLayout(new BorderLayout());
        add(getTabPane(), BorderLayout.CENTER);
    }

    private JTabbedPane getTabPane() {
        if (tabPane == null) {
            tabPane = new JTabbedPane(JTabbedPane.BOTTOM);
            // Create box with the slider beside the time series graph
            Box box = Box.createHorizontalBox();
            Box boxSlider = Box.createVerticalBox();
            // Each strut is a graph margin less half the slider thumb, so the slider's travel
            // lines up with the plotted area of the graph.
            boxSlider.add(Box.createVerticalStrut(TimeSeriesGraph.topMargin - TimeSeriesGraph.halfThumbHeight));
            boxSlider.add(getTimeSeriesGraph().getSliderTS());
            boxSlider.add(Box.createVerticalStrut(TimeSeriesGraph.bottomMargin - TimeSeriesGraph.halfThumbHeight));
            box.add(boxSlider);
            box.add(getTimeSeriesGraph());
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(box, BorderLayout.CENTER);
            tabPane.add("Plot", panel);
            tabPane.add("Data", getTimeSeriesTable());
        }
        return tabPane;
    }

    public TimeSeriesGraph getTimeSeriesGraph() {
        if (tsGraph == null) {
            tsGraph = new TimeSeriesGraph();
        }
        return tsGraph;
    }

    public TimeSeriesTable getTimeSeriesTable() {
        if (tsTable == null) {
            tsTable = new TimeSeriesTable();
        }
        return tsTable;
    }

    public void setData(AreaData data, int iVar, int typeOfData) {
        getTimeSeriesGraph().setData(data.getHydro(), iVar, typeOfData);
        // Must follow the graph's setData, because the table is given the graph's data field that
        // call fills.
        getTimeSeriesTable().setData(getTimeSeriesGraph().data, typeOfData);
    }

    /**
     * Index 0 is "Plot", the first tab added in getTabPane().
     */
    public boolean isPlotTabSelected() {
        return getTabPane().getSelectedIndex() == 0;
    }
    
    public void selectPlotTab() {
        getTabPane().setSelectedIndex(0);
    }
}
