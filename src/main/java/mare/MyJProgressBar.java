/*
 * Progress bar that starts hidden and, between start and stop, shows an indeterminate animation
 * with the elapsed rounded seconds as its text. A Swing timer ticks once a second and redraws the
 * text from startTime.
 */
package mare;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;

import javax.swing.JProgressBar;
import javax.swing.Timer;

public class MyJProgressBar extends JProgressBar {
  private long startTime;
  private DecimalFormat df = new DecimalFormat("0sec");
  final Timer timer = new Timer(1000, new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      timer_actionPerformed(e);
    }
  });
  
  private void timer_actionPerformed(ActionEvent e) {
    // For example, 3400 ms elapsed gives 3.4 and the text "3sec"; the text stays empty until the
    // first tick.
    setString(df.format((System.currentTimeMillis() - startTime) * 0.001));
  }

  public MyJProgressBar() {
    Dimension d = getPreferredSize();
    d.setSize(0.5 * d.getWidth(), d.getHeight());
    setPreferredSize(d);
    setStringPainted(true);
    setString("");
    setVisible(false);
  }

  public void start() {
    startTime = System.currentTimeMillis();
    timer.start();
    setString("");
    setVisible(true);
    setIndeterminate(true);
  }

  public void stop() {
    setVisible(false);
    setIndeterminate(false);
    timer.stop();
  }
}
