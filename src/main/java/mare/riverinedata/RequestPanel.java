/*
 * Panel that lets the user pick a year range and request river loads for it. The Request button
 * runs the server call through LoadsServletAccess on a SwingWorker while a progress bar runs. It
 * then announces the resulting LoadsData as a RIVER_LOADS_CHANGED property change, or shows an
 * error dialog. The selectable range is 1970 to 2000 when loads are summed per year; otherwise
 * restrictTimePeriod asks the server for the permitted first and last years.
 */
package mare.riverinedata;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import mare.Global;
import mare.MyJProgressBar;

public class RequestPanel extends JPanel {

  public static final String RIVER_LOADS_CHANGED = "RiverLoadsChanged";

  TimePeriodPanel timePeriod = null;

  JButton btRequest = null;

  /**
   * Starts true, so building the time panel applies the fixed range without contacting the server.
   */
  private boolean isAnnuallySummed = true;

  MyJProgressBar progressBar = null;

  public RequestPanel() {
    initPanel();
  }

  private void initPanel() {
    setLayout(new FlowLayout(FlowLayout.RIGHT));
    setBorder(BorderFactory.createTitledBorder("Request"));
    add(getProgressBar());
    add(Box.createHorizontalStrut(8));
    add(getTimePeriod());
    add(getRequestButton());
  }

  public TimePeriodPanel getTimePeriod() {
    if (timePeriod == null) {
      timePeriod = new TimePeriodPanel();
      // GregorianCalendar months are zero-based: (1970, 0, 1) is 1 January 1970 and (2000, 11, 31)
      // is 31 December 2000.
      timePeriod.setFromDate(new GregorianCalendar(1970, 0, 1).getTime());
      timePeriod.setToDate(new GregorianCalendar(2000, 11, 31).getTime());
      timePeriod.setStartDate(new GregorianCalendar(1970, 0, 1).getTime());
      timePeriod.setEndDate(new GregorianCalendar(2000, 11, 31).getTime());
      // timePeriod is assigned before this call because restrictTimePeriod writes to the field
      // directly.
      restrictTimePeriod();
    }
    return timePeriod;
  }

  private JButton getRequestButton() {
    if (btRequest == null) {
      btRequest = new JButton();
      btRequest.setText("Request");
      btRequest.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          SwingWorker<Object, Void> worker = new SwingWorker<Object, Void>() {
            @Override
            protected Object doInBackground() throws Exception {
              btRequest_actionPerformed();
              return null;
            }

            @Override
            protected void done() {
              // Runs on the event thread once the request has returned or thrown.
              progressBar.stop();
            }
          };
          worker.execute();
          progressBar.start();
        }
      });
    }
    return btRequest;
  }

  private void btRequest_actionPerformed() {
    int fromYear = getTimePeriod().getFromYear();
    int toYear = getTimePeriod().getToYear();

    try {
      LoadsData loadsData = LoadsServletAccess.getLoads(fromYear, toYear,
          isAnnuallySummed);
      if (Global.isTestMode) {
        System.out.println(loadsData);
      }
      // Listeners are notified on the event thread. The null old value makes the event fire on
      // every request.
      SwingUtilities.invokeLater(() -> firePropertyChange(RIVER_LOADS_CHANGED, null, loadsData));
    } catch (Exception e) {
      System.err.println("Something wrong ...");
      e.printStackTrace();
      SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(Global.mainFrame, e.getMessage(),
          "Server error", JOptionPane.ERROR_MESSAGE));
    }

  }

  private MyJProgressBar getProgressBar() {
    if (progressBar == null) {
      progressBar = new MyJProgressBar();
    }
    return progressBar;
  }

  /**
   * Changing the mode resets the range at once, which may contact the server on the calling
   * thread.
   */
  public void setAnnuallySummed(boolean isAnnuallySummed) {
    this.isAnnuallySummed = isAnnuallySummed;
    restrictTimePeriod();
  }

  public void restrictTimePeriod() {
    GregorianCalendar calBegin = new GregorianCalendar(1970, 0, 1);
    GregorianCalendar calEnd = new GregorianCalendar(2000, 11, 31);
    // Example: a reply of [1985, 1995] narrows the range to 1 January 1985 through 31 December
    // 1995. A failed call, which first shows the account message, or a reply without exactly two
    // entries keeps 1970 to 2000.
    if (!this.isAnnuallySummed) {
      Vector years = null;
      try {
        years = LoadsServletAccess.getMinMaxYears();
      } catch (Exception e) {
        JOptionPane.showMessageDialog(Global.mainFrame,
            "It seems your account is unknown.");
        e.printStackTrace();
      }
      if ((years != null) && (years.size() == 2)) {
        int yearBegin = (Integer) years.get(0);
        int yearEnd = (Integer) years.get(1);
        calBegin = new GregorianCalendar(yearBegin, 0, 1);
        calEnd = new GregorianCalendar(yearEnd, 11, 31);
      }
    }
    restrictTimePeriod(calBegin.getTime(), calEnd.getTime());
  }

  private void restrictTimePeriod(Date startDate, Date endDate) {
    timePeriod.setFromDate(startDate);
    timePeriod.setToDate(endDate);
    timePeriod.setStartDate(startDate);
    timePeriod.setEndDate(endDate);
  }

}
