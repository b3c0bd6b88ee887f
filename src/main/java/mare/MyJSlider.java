/*
 * Slider whose tooltips are created as MyToolTip instead of the default.
 */
package mare;

import javax.swing.JSlider;
import javax.swing.JToolTip;

public class MyJSlider extends JSlider {
  public JToolTip createToolTip() {
    return new MyToolTip();
  }
}
