package mare.baltsem;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * This class is panel with graph and data of time series
 */
public class TimeSeriesPanel extends JPanel {
	TimeSeriesGraph tsGraph = null;
	TimeSeriesTable tsTable = null;
	JTabbedPane tabPane = null;
	/**
	 * Two tabs, Plot and Data, with the tab strip at the bottom.
	 */
	public TimeSeriesPanel() {
		setLayout( new BorderLayout() );
		add(getTabPane(), BorderLayout.CENTER);
	}
	/**This method return the tabPane containing 
	 * the time series and data
	 * @return JTabbedPane
	 */
	private JTabbedPane getTabPane(){
		if ( tabPane == null ){
			tabPane = new JTabbedPane(JTabbedPane.BOTTOM);
			Box box = Box.createHorizontalBox();
			Box boxSlider = Box.createVerticalBox();
			// The struts of the graph's top and bottom margins are each shortened by its half thumb
			// height, so the slider extends that much further toward the top and bottom.
			boxSlider.add( Box.createVerticalStrut(TimeSeriesGraph.topMargin - TimeSeriesGraph.halfThumbHeight) );
			boxSlider.add( getTimeSeriesGraph().getSliderTS() );
			boxSlider.add( Box.createVerticalStrut(TimeSeriesGraph.bottomMargin - TimeSeriesGraph.halfThumbHeight) );
			box.add(boxSlider);
			box.add(getTimeSeriesGraph());
			JPanel panel = new JPanel(new BorderLayout());
			panel.add(box, BorderLayout.CENTER);
			tabPane.add( "Plot", panel);
			tabPane.add("Data", getTimeSeriesTable() );

		}
		return tabPane;
	}
	public TimeSeriesGraph getTimeSeriesGraph(){
		if ( tsGraph == null )
			tsGraph = new TimeSeriesGraph();
		return tsGraph;
	}
	public TimeSeriesTable getTimeSeriesTable(){
		if ( tsTable == null ){
			
			tsTable = new TimeSeriesTable();
			
		}
		return tsTable;
	}
	/**
	 * A null data set is ignored and the previous display remains. The graph must be updated
	 * first, because the table reads the array the graph stored.
	 */
	public void setData( TimeDepthData data, int iVar, int typeOfData ){
		if ( data != null ){
			getTimeSeriesGraph().setData(data, iVar, typeOfData);
			getTimeSeriesTable().setData(getTimeSeriesGraph().data, typeOfData);
		}
	}
	public boolean isPlotTabSelected(){
		// Index 0 is the Plot tab because it is added first.
		return getTabPane().getSelectedIndex() == 0;
	}
	public void selectPlotTab(){
		getTabPane().setSelectedIndex(0);
	}
}
