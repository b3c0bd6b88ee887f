/*
 * Shows one time-depth data set as a table on the left and two graph panels as tabs on the right,
 * inside a split pane. The three child panels are made lazily by their getters, so the
 * constructor, setData and GraphRefresh all reach the same instances. setData sends the same data
 * and variable index to all three, and GraphRefresh redraws only the graph in the selected tab.
 */
package mare.baltsem;

import java.awt.BorderLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ProfilePanel extends JPanel {

	JSplitPane splitPane = null;
	JTabbedPane tabbedPane = null;
	private ProfileTablePanel tableData = null;
	private ProfileGraphPanel graphPanel = null;
	private ProfileGraphPanel graphExpPanel = null;

	public ProfilePanel() {
		super();
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				// the divider is placed only once the panel is shown and laid out
				splitPane.setDividerLocation(0.5);
			}
		});

		setLayout(new BorderLayout(0, 0));
		splitPane = new JSplitPane();
		
		// A resize weight of 0.5 gives each side half of any added or removed width, so the even
		// split set on show is kept as the panel resizes.
		splitPane.setResizeWeight(0.5);
		add(splitPane, BorderLayout.CENTER);
		splitPane.setLeftComponent(getTablePanel());
		tabbedPane = new JTabbedPane(SwingConstants.RIGHT);
		splitPane.setRightComponent(tabbedPane);
		// Both tabs have empty titles, so they are told apart only by their position on the right
		// edge.
		tabbedPane.addTab("", null, getGraphPanel(), null);
		tabbedPane.addTab("", null, getGraphExpPanel(), null);
		
		tabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
			}
		});
	}
	

	/**
	 * The same variable index is applied to the table and to both graphs, so they always show the
	 * same variable.
	 */
	void setData(TimeDepthData tdData, int variable){
			getTablePanel().setData(tdData, variable);
			getGraphPanel().setData(tdData, variable);
			getGraphExpPanel().setData(tdData, variable);
	}
	
	private ProfileTablePanel getTablePanel(){
		if (tableData==null)
			tableData = new ProfileTablePanel();
		return tableData;
	}
	
	/**
	 * The graph panels differ only by the boolean passed on creation.
	 */
	ProfileGraphPanel getGraphPanel(){
		if (graphPanel==null){
			graphPanel = new ProfileGraphPanel(true);
		}
		return graphPanel;
	}
	ProfileGraphPanel getGraphExpPanel(){
		if (graphExpPanel==null){
			graphExpPanel = new ProfileGraphPanel(false);
		}
		return graphExpPanel;
	}
	
	/**
	 * The table and the graph in the hidden tab are not touched; only the graph in the selected
	 * tab is redrawn.
	 */
	void GraphRefresh(){
		// update graphPanel if it's in focus
		if (tabbedPane.getSelectedComponent() instanceof ProfileGraphPanel)
		((ProfileGraphPanel)tabbedPane.getSelectedComponent()).refresh();
	}
	
}
