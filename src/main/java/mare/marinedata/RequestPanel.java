/*
 * Builds the "Request" panel, which holds a year-range and averaging selector, a progress bar, an
 * area combo box and a Request button. Pressing the button starts a SwingWorker that asks the
 * server for hydrography of the selected area with the chosen period and the coastal and
 * questionable-data flags from DistDBAccounts. The result is published as a HYDROGRAPHY_CHANGED
 * property change carrying an AreaData. setAreas and setDistDBAccounts must be called before a
 * request, because the worker reads both the combo box and the accounts.
 */
package mare.marinedata;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import mare.Global;
import mare.MyJProgressBar;

import portal.Hydrography;

public class RequestPanel extends JPanel
{
	/**
	 * Initial year range shown by the time period panel; getTimePeriodPanel turns these into 1 Jan
	 * of the first year and 31 Dec of the last.
	 */
	private final int defaultYearBegin = 2000;
	private final int defaultYearEnd = 2019;

	private TimePeriodPanel pnTimePeriod = null;
	private JComboBox<NamedArea> cbAreas = null;
	private JButton requestButton = null;
	private AreaData areaData = null;
    /**
     * Created lazily by getProgressBar while the centre panel is built, so it exists before the
     * Request button can be pressed.
     */
    MyJProgressBar progressBar = null;
    
    /**
     * Supplies both the server connection and the coastal and questionable-data flags used in each
     * request.
     */
    private DistDBAccounts distDBAccounts = null;

    /**
     * Property name fired with the new AreaData as the value and null as the old value, so
     * listeners are notified even when the data is unchanged.
     */
    public static final String HYDROGRAPHY_CHANGED = "HydrographyChanged";
	private JPanel pnCenter;
	private JPanel pnRequest;

	public RequestPanel()
	{
		// Request panel
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createTitledBorder("Request"));
	    
	    // The centre part (progress bar, gap and area list) is aligned right, with the Request
	    // button at the east edge; the time period row sits above it in a vertical box.
	    JPanel pnButtons = new JPanel();
	    pnButtons.setLayout(new BorderLayout(0, 0));
	    pnButtons.add(getPnCenter());
	    pnButtons.add(getPnRequest(), BorderLayout.EAST);
        
        Box box = Box.createVerticalBox();
        box.add(getTimePeriodPanel());
        box.add(pnButtons);
        
        add(box, BorderLayout.CENTER);
	}
	
	public void setDistDBAccounts(DistDBAccounts distDBAccounts)
	{
		this.distDBAccounts = distDBAccounts;
	}

	private TimePeriodPanel getTimePeriodPanel()
	{
		if(pnTimePeriod == null)
		{
			pnTimePeriod = new TimePeriodPanel();
			// GregorianCalendar months are zero-based, so 0 is January and 11 is December, giving
			// 2000-01-01 to 2019-12-31.
			pnTimePeriod.setFromDate(new GregorianCalendar(defaultYearBegin, 0, 1).getTime());
			pnTimePeriod.setToDate(new GregorianCalendar(defaultYearEnd, 11, 31).getTime());
		}
		return pnTimePeriod;
	}

    private JButton getRequestButton()
    {
        if(requestButton == null)
        {
        	requestButton = new JButton("Request");
            requestButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                	// The server call runs on a worker thread so the UI stays responsive. done()
                	// runs on the event thread after doInBackground returns or throws, and stops
                	// the progress bar that was started just after execute().
                	SwingWorker<Object, Void> worker = new SwingWorker<Object, Void>()
                    {
                        @Override
                        protected Object doInBackground() throws Exception
                        {
                        	requestButton_actionPerformed();
                            return null;
                        }
        
                        //Overridden method
                        @Override
                        protected void done()
                        {
                        	progressBar.stop();
                        }
                     };
                     worker.execute();
                    progressBar.start();
                }
            }); 
        }
        return requestButton;
    }
    
	private JComboBox getComboBoxAreas()
	{
		if(cbAreas == null)
		{
			cbAreas = new JComboBox<NamedArea>();
		}
		return cbAreas;
	}
	
	/**
	 * If the named area is not already selected, searches the combo items in order, selects the
	 * first whose name matches, and leaves the selection unchanged when none matches.
	 */
	public void selectArea(String name)
	{
		NamedArea currentArea = getSelectedArea();
		if(!currentArea.getName().equals(name))
		{
			int i = 0;
			boolean isFound = false;
			NamedArea polygon = null;
			while(!isFound && i < cbAreas.getItemCount())
			{
				polygon = cbAreas.getItemAt(i++);
				isFound = polygon.getName().equals(name);
			}
			if(isFound)
			{
				cbAreas.setSelectedItem(polygon);
			}
		}
		else
		{
			if(areaData != null && areaData.getPolygon().getName().equals(name) &&
					areaData.getFromDate().equals(getTimePeriodPanel().getFromDate()) && 
					areaData.getToDate().equals(getTimePeriodPanel().getToDate()))
			{
				if(areaData.includeCoast() !=
						distDBAccounts.inclideCoastalStations())
				{
				}
			}
		}
	}
	
	/**
	 * The list is disabled while it is repopulated, and areaData is reset so that data for a
	 * previous area list is not carried over. Items keep the iteration order of the collection.
	 */
	public void setAreas(Collection<NamedArea> areas)
	{
		cbAreas.setEnabled(false);
		cbAreas.removeAllItems();
		areaData = null;
		Iterator<NamedArea> iter = areas.iterator();
		while(iter.hasNext())
		{
			NamedArea area = iter.next();
			cbAreas.addItem(area);
		}
		cbAreas.setEnabled(true);
	}

	/**
	 * Runs on the worker thread, not the event thread; areaData, the error dialog and the listeners
	 * are handled on the event thread, in this order. On a server error the exception text is
	 * shown only in test mode. In that case areaData keeps its previous value, or null after
	 * setAreas, and that value is still sent to listeners.
	 */
	private void requestButton_actionPerformed()
	{
		// --- Obtain data from server
		NamedArea requestedArea = getSelectedArea();
		if(requestedArea != null)
		{
			try
			{
				Hydrography hydro = DistDBServletAccess.getHydrography(distDBAccounts, requestedArea, getTimePeriodPanel().getFromDate(), getTimePeriodPanel().getToDate(), 
						getTimePeriodPanel().getAveragingPeriod(), distDBAccounts.inclideCoastalStations(), distDBAccounts.includeQuestionableData());
				SwingUtilities.invokeLater(() -> areaData = new AreaData(requestedArea, hydro));
			}
			catch(Exception e)
			{
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(Global.mainFrame,
					    "The requested data could not be retrieved \n" + (Global.isTestMode ? e.getMessage() : ""),
					    "Server error",
					    JOptionPane.ERROR_MESSAGE));
			}
			// --- Show the obtained data			
			SwingUtilities.invokeLater(() -> firePropertyChange(HYDROGRAPHY_CHANGED, null, areaData));
		}
	}
	
	private MyJProgressBar getProgressBar()
	{
		if(progressBar == null)
		{
			progressBar = new MyJProgressBar();
		}
		return progressBar;
	}

	/**
	 * Returns null when the combo box is empty.
	 */
	private NamedArea getSelectedArea()
	{
		return (NamedArea)cbAreas.getSelectedItem();
	}
	/**
	 * FlowLayout is the default layout of a new JPanel, which is why the cast succeeds.
	 */
	private JPanel getPnCenter()
	{
		if(pnCenter == null)
		{
			pnCenter = new JPanel();
			FlowLayout flowLayout = (FlowLayout) pnCenter.getLayout();
			flowLayout.setAlignment(FlowLayout.RIGHT);
			pnCenter.add(getProgressBar());
			Component horizontalStrut = Box.createHorizontalStrut(8);
			pnCenter.add(horizontalStrut);
			pnCenter.add(getComboBoxAreas());
		}
		return pnCenter;
	}
	private JPanel getPnRequest()
	{
		if(pnRequest == null)
		{
			pnRequest = new JPanel();
			pnRequest.add(getRequestButton());
		}
		return pnRequest;
	}
}
