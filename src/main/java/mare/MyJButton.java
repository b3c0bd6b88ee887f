/*
 * Button that creates its tooltips as MyToolTip; both constructors pass straight to JButton.
 */
package mare;

import javax.swing.JButton;
import javax.swing.JToolTip;

public class MyJButton extends JButton {
  public MyJButton() {
    super();
  }

  public MyJButton(String text) {
    super(text);
  }

  public JToolTip createToolTip() {
    return new MyToolTip();
  }
}
