/*
 * Builds a three-tab options panel (Draw, Data, Profile) that lets a caller choose the depth
 * range, the year range, the averaging interval, a composite alpha text and palette settings, then
 * read them back through getters. Each component is created once by its getter and cached in a
 * field. Paired spinners (begin/end year, min/max depth) keep each other ordered through change
 * listeners. Apply fires DATES_CHANGED with null old and new values, so listeners must read the
 * new dates and interval from the getters. Palette reads and writes are passed straight to the
 * embedded PalettePanel.
 */
package mare.baltsem;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import mare.MyJTabbedPane;
import mare.Palette;
import mare.PalettePanel;

/**This class is the panel containing the TimeSeries options*/
public class TimeSeriesOptions extends JPanel {
	/**
	 * Property name fired by the Apply button; the event carries no values, so it only signals
	 * that the Data tab settings should be read again.
	 */
	public static final String DATES_CHANGED = "dates_changed";
	//components
	JSpinner spinnerMinDepth = null;
	JSpinner spinnerMaxDepth = null;
	private JPanel panelData = null;
	JSpinner spinnerYearBegin = null;
	JSpinner spinnerYearEnd = null;
	JSpinner spinnerAveragingPeriod = null;
	JButton buttonApply = null;
	JTextField textFieldCompositeAlpha = null;
	/**
	 * Read directly by useRealDepthBoundary, so it stays null until getChkUseRealDepth has run;
	 * the constructor calls it while building the Draw tab.
	 */
	private JCheckBox chkUseRealDepth = null;
	private PalettePanel palettePanel = null;
	public TimeSeriesOptions() {
		
		setLayout(new BorderLayout() );
		MyJTabbedPane tabPane = new MyJTabbedPane(); 
		add(tabPane, BorderLayout.CENTER);
		palettePanel = new PalettePanel(false, true);
		JPanel pnDraw = new JPanel();
		pnDraw.setLayout(new BoxLayout(pnDraw, BoxLayout.X_AXIS));
		pnDraw.add(palettePanel);
		JPanel boxDepth = new JPanel(); 
		boxDepth.setLayout(new BorderLayout());
		boxDepth.setBorder(BorderFactory.createTitledBorder("Depth range"));
		JPanel pnDepthRange = new JPanel(new FlowLayout(FlowLayout.CENTER) );
		pnDepthRange.add(getSpinnerMinDepth() );
		pnDepthRange.add(new JLabel(" - ") );
		pnDepthRange.add(getSpinnerMaxDepth() );
		boxDepth.add(pnDepthRange, BorderLayout.NORTH);
		JPanel pnChk = new JPanel(new FlowLayout(FlowLayout.LEFT) );
		pnChk.add(getChkUseRealDepth());
		boxDepth.add(pnChk, BorderLayout.SOUTH);
		pnDraw.add(boxDepth);
		JPanel pnProfile = new JPanel(new BorderLayout());
		JPanel pnWarning = new JPanel();
		pnWarning.add(new JLabel("  ") );
		pnProfile.add(pnWarning, BorderLayout.NORTH);
		JPanel pnAlpha = new JPanel(new FlowLayout(FlowLayout.RIGHT) );
		pnAlpha.setBorder(BorderFactory.createTitledBorder("Composite"));
		pnAlpha.add(new JLabel("Alpha [0.0, 1.0] ") );
		pnAlpha.add(getTextFieldCompositeAlpha() );
		Box boxProfile = Box.createVerticalBox();
		boxProfile.add(Box.createVerticalGlue() );
		boxProfile.add(pnAlpha);
		boxProfile.add(Box.createVerticalGlue() );
		pnProfile.add(boxProfile, BorderLayout.CENTER);
		
		tabPane.addTab("Draw", pnDraw);
		tabPane.addTab("Data", getPanelData() );
		tabPane.addTab("Profile", pnProfile);
		// The checkbox starts selected, so the depth spinners start disabled and only become
		// editable once the user unticks it.
		setMinMaxEnabled(!useRealDepthBoundary() );
	}
	private JPanel getPanelData(){
		if ( panelData == null ){
			panelData = new JPanel( new BorderLayout() );
			JPanel pnDateRange = new JPanel(new FlowLayout(FlowLayout.RIGHT) );
			pnDateRange.setBorder(BorderFactory.createTitledBorder("Time period"));
			pnDateRange.add(new JLabel("Time period for drawing") );
			pnDateRange.add(getSpinnerYearBegin() );
			pnDateRange.add(new JLabel(" - ") );
			pnDateRange.add(getSpinnerYearEnd() );
			JPanel pnAveraging = new JPanel( new FlowLayout(FlowLayout.RIGHT) );
			pnAveraging.setBorder(BorderFactory.createTitledBorder("Averaging interval"));
			pnAveraging.add(new JLabel(" Averaging interval (days)") );
			pnAveraging.add(getSpinnerAveragingPeriod() );
			Box boxCenter = Box.createVerticalBox();
			boxCenter.add( Box.createVerticalGlue() );
			boxCenter.add(pnDateRange);
			boxCenter.add(pnAveraging);
			boxCenter.add( Box.createVerticalGlue() );
			panelData.add(boxCenter, BorderLayout.CENTER);
			JPanel pnButton = new JPanel(new FlowLayout(FlowLayout.RIGHT) );
			pnButton.add(getButtonApply() );
			panelData.add(pnButton, BorderLayout.SOUTH);
		}
		return panelData;
	}
	  private JSpinner getSpinnerYearBegin() {
	    if (spinnerYearBegin == null) {
	      // A default SpinnerNumberModel starts at 0 with no minimum or maximum and a step of 1,
	      // so the year spinners are unbounded until setMinMaxYears is called.
	      spinnerYearBegin = new JSpinner(new SpinnerNumberModel() );
	      spinnerYearBegin.setEditor( new JSpinner.NumberEditor( spinnerYearBegin,"#"));
	      ((JSpinner.NumberEditor)spinnerYearBegin.getEditor()).getTextField().setColumns(3);
	      // Keeps begin no later than end: typing begin 2000 while end is 1995 sets end to 2000;
	      // end's own listener then sees 2000 is not below 2000 and stops, so the two listeners do
	      // not loop.
	      spinnerYearBegin.addChangeListener(new ChangeListener() {
	            public void stateChanged(ChangeEvent e) {
	            	int year = getSpinnerValue(getSpinnerYearBegin() );
	            	if ( year > getSpinnerValue(getSpinnerYearEnd() ) )
	            		getSpinnerYearEnd().setValue(year);
	            }
	          });
	    }
	    return spinnerYearBegin;
	  }	
	  private JSpinner getSpinnerYearEnd() {
		    if (spinnerYearEnd == null) {
		      spinnerYearEnd = new JSpinner(new SpinnerNumberModel() );
		      spinnerYearEnd.setEditor( new JSpinner.NumberEditor( spinnerYearEnd,"#"));
		      ((JSpinner.NumberEditor)spinnerYearEnd.getEditor()).getTextField().setColumns(3);
		      // Mirror of the begin listener: lowering end below begin pulls begin down to the
		      // same year.
		      spinnerYearEnd.addChangeListener(new ChangeListener() {
		            public void stateChanged(ChangeEvent e) {
		            	int year = getSpinnerValue(getSpinnerYearEnd() );
		            	if ( year < getSpinnerValue(getSpinnerYearBegin() ) )
		            		getSpinnerYearBegin().setValue(year);
		            }
		          });
		    }
		    return spinnerYearEnd;
	  }
	  private JSpinner getSpinnerAveragingPeriod() {
		    if (spinnerAveragingPeriod == null) {
		      // Starts at 30 days, limited to 5 through 120 in steps of 5.
		      spinnerAveragingPeriod = new JSpinner(new SpinnerNumberModel(30, 5, 120, 5) );
		      spinnerAveragingPeriod.setEditor( new JSpinner.NumberEditor( spinnerAveragingPeriod,"#"));
		      ((JSpinner.NumberEditor)spinnerAveragingPeriod.getEditor()).getTextField().setColumns(3);
		    }
		    return spinnerAveragingPeriod;
	  }
	  /**
	   * The spinner's value is truncated to an int by getSpinnerValue before being widened to
	   * double.
	   */
	  public double getAveragingPeriod(){
		  return getSpinnerValue(getSpinnerAveragingPeriod() );
	  }
	  JTextField getTextFieldCompositeAlpha(){
		  if ( textFieldCompositeAlpha == null ){
			  textFieldCompositeAlpha = new JTextField(); 
			  textFieldCompositeAlpha.setColumns(5);
			  // Default alpha; the text is not parsed or range-checked here, so readers of this
			  // field must handle non-numeric text themselves.
			  textFieldCompositeAlpha.setText("0.2");
		  }
		  return textFieldCompositeAlpha;
	  }
	  private JButton getButtonApply(){
		  if ( buttonApply == null ){
			  buttonApply = new JButton("Apply");
			  buttonApply.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Component.firePropertyChange only skips firing when both values are non-null
					// and equal, so null, null always reaches listeners.
					firePropertyChange(DATES_CHANGED, null, null);
				}
			  });
		  }
		  return buttonApply;
	  }
	public JCheckBox getChkUseRealDepth() {
		if ( chkUseRealDepth == null ){
			chkUseRealDepth = new JCheckBox("Use real Min/Max values");
			chkUseRealDepth.setSelected(true);
			chkUseRealDepth.addActionListener(new ActionListener() {
				  public void actionPerformed(ActionEvent event) {
					  setMinMaxEnabled(!useRealDepthBoundary() );  
				   }
				}
			);
		}
		return chkUseRealDepth;
	}
	public boolean useRealDepthBoundary(){
		return chkUseRealDepth.isSelected();
	}
	/**
	 * Enabled is the opposite of the checkbox state, as both callers pass the negated
	 * useRealDepthBoundary.
	 */
	public void setMinMaxEnabled(boolean isEnabled){
		spinnerMinDepth.setEnabled(isEnabled);
		spinnerMaxDepth.setEnabled(isEnabled);
	}
	  private JSpinner getSpinnerMinDepth() {
		    if (spinnerMinDepth == null) {
		      spinnerMinDepth = new JSpinner(new SpinnerNumberModel() );
		      spinnerMinDepth.setEditor( new JSpinner.NumberEditor( spinnerMinDepth,"#"));
		      ((JSpinner.NumberEditor)spinnerMinDepth.getEditor()).getTextField().setColumns(3);
		      // Raising the minimum above the maximum pushes the maximum up to match, keeping min
		      // no greater than max.
		      spinnerMinDepth.addChangeListener(new ChangeListener() {
		            public void stateChanged(ChangeEvent e) {
		              	int h = getSpinnerValue(getSpinnerMinDepth());
		              	if ( h > getSpinnerValue(getSpinnerMaxDepth()))
		              		getSpinnerMaxDepth().setValue(h);
		            }
		          });
		      // Together with the 9999 set on the max spinner, the starting depth range is 0 to
		      // 9999.
		      spinnerMinDepth.setValue( 0 );
		    }
		    return spinnerMinDepth;
		  }
		  private JSpinner getSpinnerMaxDepth() {
			    if (spinnerMaxDepth == null) {
			      spinnerMaxDepth = new JSpinner(new SpinnerNumberModel() );
			      spinnerMaxDepth.setEditor( new JSpinner.NumberEditor( spinnerMaxDepth,"#"));
			      ((JSpinner.NumberEditor)spinnerMaxDepth.getEditor()).getTextField().setColumns(3);
			      // Lowering the maximum below the minimum pulls the minimum down to match.
			      spinnerMaxDepth.addChangeListener(new ChangeListener() {
			            public void stateChanged(ChangeEvent e) {
			              	int h = getSpinnerValue(getSpinnerMaxDepth());
			              	if ( h < getSpinnerValue(getSpinnerMinDepth()))
			              		getSpinnerMinDepth().setValue(h);
			            }
			          });
			      spinnerMaxDepth.setValue( 9999 );
			    }
			    return spinnerMaxDepth;
	  }
	  
	  public Palette getPalette(){
		  return palettePanel.getPalette();
	  }
	  public boolean useRealMinMaxPaletteValues(){
		  return palettePanel.useRealMinMaxValues();
	  }
	  public void setMinPalette( double val ){
		  palettePanel.setMinPalette(val);
	  }
	  public double getMinPalette(){
		  return palettePanel.getMinPalette();
	  }
	  /**
	   * Rounds the palette minimum down to a whole number of steps: minimum 3.7 with step 0.5
	   * gives floor(7.4) = 7, so 3.5.
	   */
	  public double getMinPaletteAligned(){
		  double fStep = palettePanel.getStepPalette(); 
		  return Math.floor( getMinPalette() / fStep ) * fStep ; 
		  
	  }
	  public void setMaxPalette( double val ){
		  palettePanel.setMaxPalette(val);
	  }
	  public double getMaxPalette(){
		  return palettePanel.getMaxPalette();
	  }
	  /**
	   * Rounds the palette maximum up to a whole number of steps: maximum 12.2 with step 5 gives
	   * ceil(2.44) = 3, so 15.
	   */
	  public double getMaxPaletteAligned(){
		  double fStep = palettePanel.getStepPalette(); 
		  return Math.ceil( getMaxPalette() / fStep ) * fStep ; 
		  
	  }
	  public void setStepPalette( double val ){
		  palettePanel.setStepPalette(val);
	  }

	  /**
	   * Commits any text typed but not yet committed so the value matches what the user sees; if
	   * the text does not parse, the editor is reset to the last valid value instead. The result
	   * is truncated to an int, so a value set as 2.7 reads back as 2.
	   */
	  private int getSpinnerValue(JSpinner spinner) {
		    try {
		      spinner.commitEdit();
		    } catch (ParseException pe) {
		      JComponent editor = spinner.getEditor();
		      if (editor instanceof JSpinner.DefaultEditor) {
		        ((JSpinner.DefaultEditor)editor).getTextField().setValue(spinner.getValue());
		      }
		    }
		    return ((Number)spinner.getValue()).intValue();
	  }
	  /**
	   * Midnight in the default time zone at the start of January 1 of the begin year.
	   */
	  public Date getDateBegin(){
		  int year = getSpinnerValue(getSpinnerYearBegin() );
		  return new GregorianCalendar(year, Calendar.JANUARY, 1).getTime();
	  }
	  /**
	   * Midnight at the start of December 31 of the end year in the default time zone, not the end
	   * of that day.
	   */
	  public Date getDateEnd(){
		  int year = getSpinnerValue(getSpinnerYearEnd() );
		  return new GregorianCalendar(year, Calendar.DECEMBER, 31).getTime();
	  }
	  /**
	   * Sets only the bounds; SpinnerNumberModel does not move an existing value that already lies
	   * outside them.
	   */
	  public void setMinMaxYears( int minYear, int maxYear ){
		  ((SpinnerNumberModel)getSpinnerYearBegin().getModel()).setMinimum(minYear);
		  ((SpinnerNumberModel)getSpinnerYearEnd().getModel()).setMinimum(minYear);
		  ((SpinnerNumberModel)getSpinnerYearBegin().getModel()).setMaximum(maxYear);
		  ((SpinnerNumberModel)getSpinnerYearEnd().getModel()).setMaximum(maxYear);
	  }
	  public void setDateBegin( int year ){
		  getSpinnerYearBegin().setValue(year);
	  }
	  public void setDateEnd( int year ){
		  getSpinnerYearEnd().setValue(year);
	  }
	  /**Return step of palette*/
	  public double getStepPalette(){
		  return palettePanel.getStepPalette();
	  }
	  /**
	   * Setting the minimum goes through the change listener, so a value above the current maximum
	   * also raises the maximum.
	   */
	  public void setMinDepth( double val ){
		  getSpinnerMinDepth().setValue( val );
		  
	  }
	  public void setMaxDepth( double val ){
		  getSpinnerMaxDepth().setValue( val );
	  }
	  public double getMinDepth( ){
		  return  getSpinnerValue(getSpinnerMinDepth());
	  }
	  public double getMaxDepth( ){
		  return  getSpinnerValue(getSpinnerMaxDepth());
	  }  
	  
		/**
		 * Shows the panel alone in a window with the cross-platform look and feel; if that look
		 * and feel cannot be set, the error is printed and the default one is used.
		 */
		public static void main(String[] args   ){
			JFrame frame = new JFrame();
			frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
			try{
				UIManager.setLookAndFeel( UIManager.getCrossPlatformLookAndFeelClassName());
			}
			catch(Exception e ) {
				e.printStackTrace();
			}
			TimeSeriesOptions  tsOption = new TimeSeriesOptions();
			frame.setTitle("Test");
			frame.getContentPane().add(tsOption);
			frame.pack();
			frame.setLocation( 200, 200);
			frame.setVisible( true);
	  } 		  
}
