/*
 * Lays out a RequestPanel above a StationsPanel and a toggle that opens the time-series dialog,
 * and passes data between them. A "HydrographyChanged" event from the request panel stores the new
 * AreaData, loads it into the stations panel and the time-series dialog, and fires SHOW_STATIONS
 * and then DATA_CHANGED. A "StationShown" event from the stations panel is fired again as
 * SELECT_STATION. The toggle button and the lazily created time-series dialog keep each other's
 * state in step.
 */
package mare.marinedata;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import portal.Hydrography;
import portal.HydrographyMasterRecord;

public class HydrographyPanel extends JPanel {
	public static final String SHOW_STATIONS = "ShowStations";
	public static final String SELECT_STATION = "SelectStation";
	public static final String DATA_CHANGED = "DataChanged";
	private AreaData hydroResult = null;
	private FrameTimeSeries frameTimeSeries = null;
	private StationsPanel panelStations = null;
	private RequestPanel requestPanel = null;
	JToggleButton buttonShowTimeSeries  = null;
	
	
	public HydrographyPanel() {
		setLayout(new BorderLayout());
		add(getRequestPanel(), BorderLayout.NORTH);
		add(getPanelStations(), BorderLayout.CENTER);	
		JPanel pnSouth = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		pnSouth.add(getButtonShowTimeSeries());
		add(pnSouth, BorderLayout.SOUTH);
	}
	
	
	/**
	 * Both child panels receive the same accounts object, so server choices made in one apply to
	 * the other's queries.
	 */
	public void setDistDBAccounts(DistDBAccounts distDBAccounts) {
		getRequestPanel().setDistDBAccounts(distDBAccounts);
		getPanelStations().setDistDBAccounts(distDBAccounts);		
	}

	
	/**
	 * Create time-series plot only with demand
	 * @return Frame Time-series plot
	 */
	public FrameTimeSeries getFrameTimeSeries() {
		if (frameTimeSeries == null) {
			frameTimeSeries = new FrameTimeSeries();
			// Created hidden; the toggle button alone controls when it appears.
			frameTimeSeries.setVisible(false);
			frameTimeSeries.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					// Closing the window from its title bar unselects the toggle, so the next
					// click opens it again.
					getButtonShowTimeSeries().setSelected(false);
				}
			});
		}
		return frameTimeSeries;
	}	
	
	
	private StationsPanel getPanelStations() {
		if (panelStations == null) {
	        panelStations = new StationsPanel();
	        panelStations.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					String propName = evt.getPropertyName();
					if (propName == "StationShown")
						HydrographyPanel.this.firePropertyChange(HydrographyPanel.SELECT_STATION, evt.getOldValue(), evt.getNewValue());				
				}
	        });		
		}
		return panelStations;
	}


	/**
	 * @return Request panel
	 */
	public RequestPanel getRequestPanel() {
		if (requestPanel == null) {
			requestPanel = new RequestPanel();
			requestPanel.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					String propName = evt.getPropertyName();
					if (propName == "HydrographyChanged") {
						hydroResult = (AreaData)evt.getNewValue();
						dataChanged();
						// Old and new values are both null, and java.beans fires an event whenever
						// either value is null, so DATA_CHANGED is sent on every new result.
						HydrographyPanel.this.firePropertyChange(HydrographyPanel.DATA_CHANGED, null, null);
					}						
				}				
			});
		}
		return requestPanel;
	}

	
	/**
	 * Notify listeners that data changed
	 */
	private void dataChanged() {
		// A null result leaves the stations panel, the dialog and the button with their previous
		// state.
		if (hydroResult != null) {
			Hydrography hydro = hydroResult.getHydro();
			getPanelStations().setData(hydro);				
        	firePropertyChange(SHOW_STATIONS, null, hydro);
        	getFrameTimeSeries().setData(hydroResult);
        	// The time-series button stays disabled unless the result has layers below layer 0.
        	getButtonShowTimeSeries().setEnabled(hydro.lastLayer > 0);        	
		}
	}

	
	/**
	 * Show station data
	 * @param rec Hydro station
	 */
	public void showStation(HydrographyMasterRecord rec) {
		getPanelStations().showStationData(rec, false);
	}
	
	
	/**
	 * @return Button "Show Time-series..." 
	 */
	public JToggleButton getButtonShowTimeSeries() {
		if (buttonShowTimeSeries == null) {
			buttonShowTimeSeries = new JToggleButton("Time-series...", false);
			buttonShowTimeSeries.setSelected(false);
			// Starts disabled until dataChanged enables it for a result with more than one layer.
			buttonShowTimeSeries.setEnabled(false);
			buttonShowTimeSeries.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					// Visibility follows the selected state on every model change, so selecting
					// opens the dialog and unselecting hides it.
					getFrameTimeSeries().setVisible(buttonShowTimeSeries.isSelected());
				}
			});
		}
		return buttonShowTimeSeries;
	}
}
