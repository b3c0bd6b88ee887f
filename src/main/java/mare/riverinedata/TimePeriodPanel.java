package mare.riverinedata;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A panel with spinner lists to select a time period.
 */
public class TimePeriodPanel extends JPanel {

	
	/**
	 * In the code shown, this flag only changes the layout of the period label.
	 */
	private boolean isAnnual			= false;
	
	private String month_daysFormat		= "";	// Month and day part of the date format
	private String dateFormat			= ""; 	// Date format of the spinners
	
	/** Spinner with start date */
	private JSpinner spinnerFromDate 	= null;
	/** Spinner with end date */
	private JSpinner spinnerToDate 		= null;

	/** Time period */
	private JLabel timePeriodLabel		= null;
	private boolean showDatePeriod		= true;
	
	
	/**
	 * Panel to select the time period, in years only.
	 */
	public TimePeriodPanel() {
		// The format shows only the year, for example " 2010 ". The period label is not added.
		month_daysFormat = "";
        dateFormat = month_daysFormat +" yyyy ";
		showDatePeriod = false;
		initPanel();
	}

	
	/**
	 * Panel to select the time period.
     * @param showDays 	True to select days, false to only select months and years
	 */
	public TimePeriodPanel(boolean showDays) {
		// With showDays true the format is "dd-MMM-yyyy", for example 05-Mar-2010. The period
		// label stays enabled.
		month_daysFormat = showDays ? "dd-MMM" : "MMM";
        dateFormat = month_daysFormat +"-yyyy";
		initPanel();
	}
	
	/**
	 * Panel to select the time period.
	 * 
     * @param showDays 	True to select days, false to only select months
	 * @param showYears	True to select years
	 */
	public TimePeriodPanel(boolean showDays, boolean showYears) {
		// A leading space is kept. For example, (true, false) gives " dd-MMM " with no year. The
		// period label is not added.
		month_daysFormat = showDays ? " dd-MMM" : " MMM";
        if(showYears){
        	dateFormat = month_daysFormat + "-yyyy ";
        } else {
        	dateFormat = month_daysFormat + " ";
        }
		showDatePeriod = false;
		initPanel();
	}
		
	private void initPanel() {
		this.setLayout(new BorderLayout());

		// Panel with start date and end date.
		JPanel pnDates = new JPanel(new FlowLayout(FlowLayout.CENTER));
		pnDates.add(getSpinnerFromDate());
		pnDates.add(new JLabel(" - "));
		pnDates.add(getSpinnerToDate());
		
		Box boxLeft = Box.createVerticalBox();
		boxLeft.add(pnDates);
		
		// Information label showing the time period
		if(showDatePeriod){
			// When the label is not added, showTimePeriod still sets the text of the unattached
			// label.
			JPanel pnTimePeriod = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
			pnTimePeriod.add(getTimePeriodLabel());
			boxLeft.add(pnTimePeriod);
		}

		this.add(boxLeft, BorderLayout.CENTER);
	}

	/**
	 * Spinner for the start date, using the panel's date format.
	 * @return
	 */
	private JSpinner getSpinnerFromDate(){
		
		if (spinnerFromDate == null) {	
			SpinnerDateModel spinModel = new SpinnerDateModel();
			spinnerFromDate = new JSpinner(spinModel);
			JSpinner.DateEditor editor = new JSpinner.DateEditor(spinnerFromDate, dateFormat);
			spinnerFromDate.setEditor(editor);
			spinnerFromDate.addChangeListener( new ChangeListener() {
				/** Listen to spinner changes */
				public void stateChanged(ChangeEvent e) {
					// The end date is corrected before the label is refreshed, so the label shows
					// the corrected range.
					validateToDate();
					showTimePeriod();
				}
			});

		}

		return spinnerFromDate;
	}
	private JSpinner getSpinnerToDate(){
		
		if (spinnerToDate == null) {	
			SpinnerDateModel spinModel = new SpinnerDateModel();
			spinnerToDate = new JSpinner(spinModel);
			JSpinner.DateEditor editor = new JSpinner.DateEditor(spinnerToDate, dateFormat);
			spinnerToDate.setEditor(editor);
			spinnerToDate.addChangeListener( new ChangeListener() {
				/** Listen to spinner changes */
				public void stateChanged(ChangeEvent e) {
					// The start date is corrected before the label is refreshed, so the label
					// shows the corrected range.
					validateFromDate();
					showTimePeriod();
				}
			});
		}

		return spinnerToDate;
	}

	private JLabel getTimePeriodLabel(){
		if (timePeriodLabel == null) {
			timePeriodLabel = new JLabel();
		}
		return timePeriodLabel;
	}
	
	/**
	 * Show the time period that is selected.
	 */
	private void showTimePeriod(){
		String str = "";
		// Example with showDays in an English locale: annual gives "01-Jan - 31-Dec  2010-11", and
		// otherwise "01-Jan 2010 - 31-Dec 2011".
		SimpleDateFormat dfMMM = new SimpleDateFormat(month_daysFormat);
		SimpleDateFormat dfYYYY = new SimpleDateFormat("yyyy");
		SimpleDateFormat dfYY = new SimpleDateFormat("yy");
		SimpleDateFormat dfMMMyyyy = new SimpleDateFormat(month_daysFormat + " yyyy");
		
		if(isAnnual()){
			str += dfMMM.format(this.getFromDate()) + " - " + dfMMM.format(this.getToDate());
			str += "  " + dfYYYY.format(this.getFromDate()) + "-" + dfYY.format(this.getToDate());
		} else {
			str += dfMMMyyyy.format(this.getFromDate()) + " - " + dfMMMyyyy.format(this.getToDate());
		}
		this.getTimePeriodLabel().setText(str);
	}
	
	public int getFromDay() {
		// The fields use the default time zone. MONTH is zero-based, so January is 0.
		Calendar cal = new GregorianCalendar();
		cal.setTime(this.getFromDate());
		return cal.get(Calendar.DAY_OF_MONTH);
	}
	public int getFromMonth() {
		Calendar cal = new GregorianCalendar();
		cal.setTime(this.getFromDate());
		return cal.get(Calendar.MONTH);
	}
	public int getFromYear() {
		Calendar cal = new GregorianCalendar();
		cal.setTime(this.getFromDate());
		return cal.get(Calendar.YEAR);
	}	
	public int getToDay() {
		Calendar cal = new GregorianCalendar();
		cal.setTime(this.getToDate());
		return cal.get(Calendar.DAY_OF_MONTH);
	}
	public int getToMonth() {
		Calendar cal = new GregorianCalendar();
		cal.setTime(this.getToDate());
		return cal.get(Calendar.MONTH);
	}
	public int getToYear() {
		Calendar cal = new GregorianCalendar();
		cal.setTime(this.getToDate());
		return cal.get(Calendar.YEAR);
	}	

	/**
	 * True if the data is annual.
	 */
	public boolean isAnnual() {
		return isAnnual;
	}
	
	/**
	 * Set annual to true if the data is annual.
	 */
	public void setAnnual(boolean isAnnual) {
		this.isAnnual = isAnnual;
		// Update the time period label
		showTimePeriod();
	}
	

	/**
	 * Get the spinner model for the specified spinner.
	 * @param spinner
	 * @return The spinner model for the specified spinner.
	 */
	private SpinnerDateModel getSpinnerModel(JSpinner spinner){
		return (SpinnerDateModel)spinner.getModel();
	}
	
	/**
	 * Set start date for the allowed dates
	 * @param startDate
	 */
	public void setStartDate(Date startDate){
		// Both spinners get the same bound, so start and end dates share one allowed range.
		getSpinnerModel(getSpinnerFromDate()).setStart(startDate);
		getSpinnerModel(getSpinnerToDate()).setStart(startDate);
	}

	/**
	 * Set end date for the allowed dates
	 * @param endDate
	 */
	public void setEndDate(Date endDate){
		getSpinnerModel(getSpinnerFromDate()).setEnd(endDate);
		getSpinnerModel(getSpinnerToDate()).setEnd(endDate);
	}

	/**
	 * Set selected start date.
	 * @param fromDate
	 */
	public void setFromDate(Date fromDate){
		getSpinnerModel(getSpinnerFromDate()).setValue(fromDate);
		// validateToDate may call setToDate, which calls validateFromDate. The recursion stops
		// because both dates are then equal. The spinner's change listener can run the same check
		// again, which has no further effect.
		this.validateToDate();
	}

	/**
	 * Set selected end date.
	 * @param toDate
	 */
	public void setToDate(Date toDate){
		getSpinnerModel(getSpinnerToDate()).setValue(toDate);
		this.validateFromDate();
	}    

	/**
	 * Move the to date up to the from date if it is earlier.
	 */
	private void validateToDate(){
		// The comparison is strict, so equal start and end dates are allowed.
		if(getToDate().before(getFromDate()))
			setToDate(getFromDate());
	}

	/**
	 * Move the from date back to the to date if it is later.
	 */
	private void validateFromDate(){
		if(getFromDate().after(getToDate()))
			setFromDate(getToDate());
	}
	
	/**
	 * Get selected start date.
	 */
	public Date getFromDate() {
		return getSpinnerModel(getSpinnerFromDate()).getDate();
	}

	/**
	 * Get selected end date.
	 */
	public Date getToDate() {
		return getSpinnerModel(getSpinnerToDate()).getDate();
	}
}
