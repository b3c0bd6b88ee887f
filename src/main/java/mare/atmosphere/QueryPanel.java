/*
 * Provides a Swing query form where the user picks a variable, then a year, then a month from a
 * MetaDatabase table of contents. Choices cascade: a new variable refills the years, and a new
 * year refills the months. Each combo change fires the internal SELECTION_CHANGED property, which
 * the panel's own listener turns into an HTML comment shown below the combos. Pressing Request
 * fires REQUEST_CLICKED, and its new value is the MetaDataRow for the current choice, or null when
 * any choice is missing. The year and month fills read the combos built before them, so the combo
 * getters must run in variable, year, month order, as initialize does.
 */
package mare.atmosphere;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

import mare.BrowserLauncher;
import mare.Global;
import mare.MyJProgressBar;
import mare.Utilities;

public class QueryPanel extends JPanel{

	/** 
	 * Event fire by this panel when the request button is clicked.
	 */
	public static final String REQUEST_CLICKED = "RequestClicked";
	/**
	 * Private event name used only between the combo listeners and the panel's own property
	 * listener to refresh the comment text.
	 */
	private static final String SELECTION_CHANGED = "selectionChanged";
	
	private MetaDatabase metaData = null;
	
	private JPanel panelComboBoxes = null;
	private JComboBox comboVariable = null;
	private JComboBox comboYear = null;
	private JComboBox comboMonth = null;
	
	private JTextPane commentLines = null;
	
	private JPanel requestPanel = null;
	private JButton buttonRequest = null;
	private MyJProgressBar progressBar = null;
	
	private JPanel panelHeader = null;
	private JLabel labelHeader = null;

	
	/**
	 * This is the default constructor
	 */
	public QueryPanel() {
		super();
		initialize();
	}

	/**
	 * Creates the metadata store lazily on first use. The setters call it before loading a table
	 * of contents into it.
	 */
	private MetaDatabase getMetaData() {
		if (metaData == null) {
			metaData = new MetaDatabase();
		}
		return metaData;
	}

	/**
	 * Sets the actual table of content on EMEP/MSC-W Gridded Emissions Web Site
	 */
	public void setMetaData(String filename, boolean isEmission) {
		if (this.metaData == null) {
			getMetaData();
		}
		// The table of contents is loaded first, because refilling the variable combo reads it
		// straight away.
		metaData.setTOC(filename, isEmission);
		setComboVariableItems();
	}

	/**
	 * Sets the table of content for DEHM results
	 */
	public void setDEHM_MetaData(String strMetaData) {
		if (metaData == null) {
			getMetaData();
		} 
		// Same order as setMetaData: load the table of contents, then rebuild the variable list,
		// which cascades into years and months.
		metaData.setDEHM_TOC(strMetaData);
		setComboVariableItems();
	}

	public MyJProgressBar getProgressBar() {
		if (progressBar == null) {
			progressBar = new MyJProgressBar();			
		}
		return progressBar;
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
        GridBagLayout layout = new GridBagLayout();
        setLayout (layout);
        // A REMAINDER gridwidth puts each added part on its own row, so header, combos, comment
        // and request controls stack vertically and fill the width.
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        add(getPanelHeader(),c);
        add(getPanelComboBoxes(),c);
        add(getCommentLines(),c);
        add(getRequestPanel(),c);
        
        // The panel listens to its own property events, so any combo listener can refresh the
        // comment by firing SELECTION_CHANGED.
        this.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getPropertyName().equals(QueryPanel.SELECTION_CHANGED)) {
					Object objVar = comboVariable.getSelectedItem();
					Object objYear = comboYear.getSelectedItem();
					Object objMonth = comboMonth.getSelectedItem();
					
					// The comment is only looked up once metadata is loaded and all three combos
					// have a selection, which is not the case while the lists are being rebuilt.
					if (metaData != null && objVar != null && objYear!= null && objMonth != null) {
						String comment = metaData.getDataComment(objVar.toString(), 
									 (Integer) objYear, ((MonthItem)objMonth).month);
						setCommentLines(comment);
					}
				}
			}
		});
	}

	/**
	 * @return MetaDataRow object for DataHandler class
	 */
	private MetaDataRow getMetaDataRow() {
		MetaDataRow res = null;

		Object objVar = comboVariable.getSelectedItem();
		// The year combo may hold a blank placeholder string instead of an Integer, so a
		// non-Integer selection counts as no year.
		Integer year = comboYear.getSelectedItem() instanceof Integer ? (Integer) comboYear.getSelectedItem() : null;
		Object objMonth = comboMonth.getSelectedItem();
		
		if (objVar != null && year!= null && objMonth != null) {
			res = this.metaData.getMetaDataRow(objVar.toString(), year, ((MonthItem)objMonth).month);
			// The display name joins variable, formatted year and month text, for example "var,
			// year, Annual" when the month index is negative.
			res.setDataName(objVar.toString() + ", " + EMEPUtils.getStrYear(year.intValue(),true) + ", "+objMonth.toString());
		}
		
		return res;
	}

	/**
	 * This method initializes panelComboBoxes	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPanelComboBoxes() {
		if(panelComboBoxes == null) {
			panelComboBoxes = new JPanel();
			panelComboBoxes.add(getComboVariable(), null);
			panelComboBoxes.add(getComboYear(), null);
			panelComboBoxes.add(getComboMonth(), null);
		}
		return panelComboBoxes;
	}

	/**
	 * This method initializes comboVariable	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox getComboVariable() {
		if(comboVariable == null) {
			comboVariable = new JComboBox();
			comboVariable.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					setComboYearItems();
					// firePropertyChange with null old and new values still reaches listeners,
					// because equal-value suppression only applies to non-null values.
					firePropertyChange(SELECTION_CHANGED, null, null);
				}
			});
		}
		return comboVariable;
	}
	
	/**
	 * When removeAllItems has emptied the list, adding the first item makes it the selection. That
	 * fires this combo's action listener, which refills the years and then the months.
	 */
	private void setComboVariableItems(){
		comboVariable.setEnabled(false);
		comboVariable.removeAllItems();
		if (metaData != null) {
			Object[] items = metaData.getVarNames(false);
			for (int i=0;i<items.length; i++)
				comboVariable.addItem(items[i]);
		}	else {	
			comboVariable.addItem("Set something meaningful...");
		}
		// The combo is disabled while its items are replaced and enabled again once the list is
		// rebuilt.
		comboVariable.setEnabled(true);
	}

	/**
	 * This method initializes comboYear	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox getComboYear() {
		if(comboYear == null) {
			comboYear = new JComboBox();
			// The custom renderer controls how year values are shown in the list.
			YearComboBoxRenderer renderer = new YearComboBoxRenderer();
			comboYear.setRenderer(renderer);
			// The first fill runs before the action listener is attached, so building the combo
			// does not trigger a month refill while comboMonth is still null.
			setComboYearItems();
			comboYear.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					setComboMonthItems();
					firePropertyChange(SELECTION_CHANGED, null, null);
				}
			});
		}
		return comboYear;
	}
	
	/**
	 * Refills the years available for the selected variable, or adds a blank placeholder when no
	 * metadata is loaded.
	 */
	private void setComboYearItems(){
		comboYear.setEnabled(false);	
		if (metaData != null) {
			Object selItem = comboVariable.getSelectedItem();
			if (selItem != null) {
				Object[] items = metaData.getYearsForVariable((comboVariable.getSelectedItem()).toString());
				comboYear.removeAllItems();
				for (int i=0;i<items.length; i++)
					comboYear.addItem(items[i]);
			}
		} else{	
			comboYear.addItem("     ");
		}
		// setSelectedIndex fires an action event even when index 0 was already selected, so the
		// month list is always rebuilt after the years change.
		comboYear.setSelectedIndex(0);
		comboYear.setEnabled(true);
	}
	

	/**
	 * This method initializes comboMonth	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox getComboMonth() {
		if(comboMonth == null) {
			comboMonth = new JComboBox();
			comboMonth.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					firePropertyChange(SELECTION_CHANGED, null, null);
				}
			});
			setComboMonthItems();
		}
		return comboMonth;
	}

	private void setComboMonthItems(){
		// Guarded because the year combo's listener can run before the month combo exists.
		if (comboMonth != null) {
			comboMonth.setEnabled(false);
			comboMonth.removeAllItems();
			if (metaData != null) {
				Object varObj = comboVariable.getSelectedItem();
				Object yearObj = comboYear.getSelectedItem();
				if (varObj != null && yearObj != null) {
					Object[] items = metaData.getMonthsYearAndVariable(varObj.toString(),
							     (Integer)yearObj);
					for (int i=0;i<items.length; i++)
						comboMonth.addItem(new MonthItem((Integer) items[i]));
				}
			} else {	
				comboMonth.addItem("          ");
			}
			comboMonth.setEnabled(true);
		}
 	}
	
	
	/**
	 * Pairs a month index with its display text for the month combo. A negative index stands for a
	 * whole-year selection.
	 */
	class MonthItem
	{
		/**
		 * Month index, or negative for annual 
		 */
		int month;
		MonthItem(int month)
		{
			this.month = month;
		}
		
		@Override
		public String toString()
		{
			// Month name or Annual
			return this.month >= 0 ? Utilities.getMonthName(month) : "Annual";
		}
	}	
	
	/**
	 * This method initializes commentLines	
	 * 	
	 * @return javax.swing.JTextPane	
	 */
	private JTextPane getCommentLines() {
		if(commentLines == null) {
			commentLines = new JTextPane();
            commentLines.setContentType("text/html");
            commentLines.setEditable(false);
            // Two sample lines are set so the pane measures the height of a two-line comment. That
            // size is fixed as preferred and the text is cleared, which stops the layout from
            // resizing as comments change.
            commentLines.setText("<html>MMM<br>MMMMM</html>");
            commentLines.setPreferredSize(commentLines.getPreferredSize());
            commentLines.setText("");
 
           // Set style sheet
	            Font font = UIManager.getFont("Label.font");
	            // The body rule copies the look-and-feel label font and centres the text, so the
	            // HTML comment matches the panel's labels.
	            String bodyRule = "body { text-align: center; " +
	                "font-family: " + font.getFamily() + "; " +
			    "font-size: " + font.getSize() + "pt; }" ;
	            ( (HTMLDocument)commentLines.getDocument()).getStyleSheet().addRule(bodyRule);
	        commentLines.setFocusable(false);
	        // Takes the background of a plain label so the read-only pane does not look like an
	        // input field.
	        commentLines.setBackground(new JLabel("ttt").getBackground());
	        commentLines.addHyperlinkListener(new HyperlinkListener()
	        {
	            public void hyperlinkUpdate(HyperlinkEvent e) {
	            	if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
	               	  final JTextPane pane = (JTextPane)e.getSource();
	                  // Frame link events are handled inside the document. Any other activated
	                  // link is handed to the external browser, and an error dialog is shown if
	                  // launching fails.
	                  if (e instanceof HTMLFrameHyperlinkEvent) {
	                	 final HTMLFrameHyperlinkEvent evt = (HTMLFrameHyperlinkEvent)e;
	                	 final HTMLDocument doc = (HTMLDocument)pane.getDocument();
	                     doc.processHTMLFrameHyperlinkEvent(evt);
	                  } else {
	                     // The following should check if the protocol is file://
	                     // or for URLs outisde the local file system not pointing to 
	                     // an html file,
	                     try {
	                    	 BrowserLauncher.openURL(e.getURL().toString());
	                     } catch (Exception ex) {	                    	 
	                    	 JOptionPane.showMessageDialog(Global.mainFrame, "Unable to locate browser. \n" + 
	                    			 e.getURL().toString(), "", JOptionPane.ERROR_MESSAGE);
	            		}
	            	}
	            }
	        }
	    });			   
		}
		return commentLines;
	}
	
	/**
	 * Replaces the comment pane's content with the given HTML text.
	 */
	private void setCommentLines(String text) {
		this.getCommentLines().setText(text);
	}



	/**
	 * main method for testing
	 * @param args
	 */
	public static void main(String[] args) {
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		QueryPanel panel = new QueryPanel();

		DataHandler dh = new DataHandler();
        String str = dh.requestDEHMmetaData("http://dehm.example/DEHMData/GetDEHMData.aspx");
        panel.setDEHM_MetaData(str);
        System.out.println(str);

		frame.setTitle("Query emission data");
		frame.getContentPane().add(panel);
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * This method initializes jPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getRequestPanel() {
		if(requestPanel == null) {
			// Right-aligned flow layout puts the progress bar just left of the Request button.
			requestPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			requestPanel.add(getProgressBar(),null);		
			requestPanel.add(getButtonRequest(), null);
		}
		return requestPanel;
	}

	/**
	 * This method initializes buttonRequest	
	 * 	
	 * @return javax.swing.JButton	
	 */
	public JButton getButtonRequest() {
		if(buttonRequest == null) {
			buttonRequest = new JButton();
			buttonRequest.setText("Request");
			buttonRequest.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// getMetaDataRow is evaluated at click time, so listeners receive the row for
					// the current selection, or null.
					firePropertyChange(REQUEST_CLICKED,null,getMetaDataRow());
				}
			});
		}
		return buttonRequest;
	}



	/**
	 * This method initializes panelHeader	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPanelHeader() {
		if(panelHeader == null) {
			panelHeader = new JPanel();
			final FlowLayout layout = new FlowLayout(FlowLayout.CENTER);
			panelHeader.setLayout(layout);
			panelHeader.add(getLabelHeader(), null);
		}
		return panelHeader;
	}
	/**
	 * This method initializes labelHeader	
	 * 	
	 * @return javax.swing.JLabel	
	 */
	private JLabel getLabelHeader() {
		if(labelHeader == null) {
			labelHeader = new JLabel();
			labelHeader.setText(" ");
		}
		return labelHeader;
	}
	
	/**
	 * labelHeader is already built, because the constructor creates the header panel.
	 */
	public void setHeader(String header) {
		this.labelHeader.setText(header);
	}
}
