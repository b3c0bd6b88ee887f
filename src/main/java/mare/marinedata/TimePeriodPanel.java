/*
 * Lets the user choose a whole-year period and an averaging interval in days. Two year-only date
 * spinners are kept consistent: a change to either one calls the check that moves the other
 * spinner when the start year would come after the end year. Dates read back are widened to 1
 * January of the start year and 31 December of the end year. getAveragingPeriod adjusts the chosen
 * interval so that a whole number of intervals fits in a year.
 */
package mare.marinedata;

import java.awt.Component;
import java.awt.FlowLayout;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TimePeriodPanel extends JPanel
{
	private JSpinner spinnerFrom = null;
	private JSpinner spinnerTo = null;
	private JSpinner spinnerAvaragingInterval = null;
	
	
	public TimePeriodPanel()
	{
        setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));

        JLabel lbTimePeriod = new JLabel("Time period:");
		add(lbTimePeriod);
		
		// The spinner steps by whole years and shows only the year.
		spinnerFrom = new JSpinner(new SpinnerDateModel());
        ((SpinnerDateModel) spinnerFrom.getModel()).setCalendarField(Calendar.YEAR);
        spinnerFrom.setEditor(new JSpinner.DateEditor(spinnerFrom, "yyyy"));
        spinnerFrom.addChangeListener(new ChangeListener() {
        	public void stateChanged(ChangeEvent e)
        	{
        		validateToDate();
        	}});
        add(spinnerFrom);
        
        add(new JLabel("-"));
        
        spinnerTo = new JSpinner(new SpinnerDateModel());
        ((SpinnerDateModel) spinnerTo.getModel()).setCalendarField(Calendar.YEAR);
        spinnerTo.setEditor(new JSpinner.DateEditor(spinnerTo, "yyyy"));
        spinnerTo.addChangeListener(new ChangeListener() {
        	public void stateChanged(ChangeEvent e)
        	{
        		validateFromDate();
        	}});
        add(spinnerTo);
        
        Component horizontalStrut = Box.createHorizontalStrut(10);
        add(horizontalStrut);
        
        JLabel label = new JLabel("Averaging interval (days):");
        add(label);
        
        // Starts at 30 days; values can range from 7 to 90 in steps of 1.
        spinnerAvaragingInterval = new JSpinner(new SpinnerNumberModel(30, 7, 90, 1));
        add(spinnerAvaragingInterval);
	}
	
	/**
	 * Rounds the number of intervals per mean Gregorian year and divides the year evenly among
	 * them. For example 30 gives 365.2425/30 = 12.17, rounded to 12, so 30.436875 days; 7 gives 52
	 * intervals, about 7.024 days; 90 gives 4, about 91.31 days.
	 */
	public double getAveragingPeriod()
	{
		double days = 365.2425;
		int averagingPeriod = (Integer)spinnerAvaragingInterval.getValue();
		int nIntervals = (int)Math.round(days / averagingPeriod);
		return days / nIntervals;
	}
	
	/**
	 * Sets the same lower bound on both spinners so that they share one allowed range.
	 */
	public void setStartDate(Date startDate)
	{
        ((SpinnerDateModel) spinnerFrom.getModel()).setStart(startDate);
        ((SpinnerDateModel) spinnerTo.getModel()).setStart(startDate);
	}
	
	public void setEndDate(Date endDate)
	{
        ((SpinnerDateModel) spinnerFrom.getModel()).setEnd(endDate);
        ((SpinnerDateModel) spinnerTo.getModel()).setEnd(endDate);
	}
	
	public void setFromDate(Date fromDate)
	{
		((SpinnerDateModel) spinnerFrom.getModel()).setValue(fromDate);
		validateToDate();
	}
	
	public void setToDate(Date toDate)
	{
		((SpinnerDateModel) spinnerTo.getModel()).setValue(toDate);
		validateFromDate();
	}
	
	/**
	 * Because the dates are widened to 1 Jan and 31 Dec, this is true only when the start year is
	 * later than the end year. The start is then set to the end date, which reads back as 1
	 * January of that year. Each setter checks only the other spinner, so the calls between the
	 * two spinners end after one correction.
	 */
	private void validateFromDate()
	{
		if(getFromDate().after(getToDate()))
			setFromDate(getToDate());
	}
	
	private void validateToDate()
	{
		if(getToDate().before(getFromDate()))
			setToDate(getFromDate());
	}
	
	/**
	 * Only the year of the spinner value is kept; the month and day are forced to January 1st,
	 * while the time of day stays as it was.
	 */
	public Date getFromDate()
	{
		Calendar cal = new GregorianCalendar();
		cal.setTime(((SpinnerDateModel) spinnerFrom.getModel()).getDate());
		cal.set(Calendar.MONTH, 0);
		cal.set(Calendar.DATE, 1);
		return cal.getTime();
	}
	
	/**
	 * Forced to December 31st of the selected year, so the period includes the whole final year.
	 */
	public Date getToDate()
	{
		Calendar cal = new GregorianCalendar();
		cal.setTime(((SpinnerDateModel) spinnerTo.getModel()).getDate());
		cal.set(Calendar.MONTH, 11);
		cal.set(Calendar.DATE, 31);
		return cal.getTime();
	}

}
