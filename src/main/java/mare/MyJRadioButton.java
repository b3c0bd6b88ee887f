/*
 * Radio button that creates its tooltips as MyToolTip; both constructors pass straight to
 * JRadioButton.
 */
package mare;

import javax.swing.JRadioButton;
import javax.swing.JToolTip;

public class MyJRadioButton extends JRadioButton {
  public MyJRadioButton() {
    super();
  }

  public MyJRadioButton(String text) {
    super(text);
  }

  public JToolTip createToolTip() {
    return new MyToolTip();
  }
}
