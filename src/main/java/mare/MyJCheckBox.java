/*
 * Check box that creates its tooltips as MyToolTip; both constructors pass straight to JCheckBox.
 */
package mare;

import javax.swing.JCheckBox;
import javax.swing.JToolTip;

public class MyJCheckBox extends JCheckBox {
  public MyJCheckBox() {
    super();
  }

  public MyJCheckBox(String text) {
    super(text);
  }

  public JToolTip createToolTip() {
    return new MyToolTip();
  }
}
