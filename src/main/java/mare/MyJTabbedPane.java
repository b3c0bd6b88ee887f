/*
 * Tabbed pane that creates its tooltips as MyToolTip; its constructors pass tab placement straight
 * to JTabbedPane.
 */
package mare;

import javax.swing.JTabbedPane;
import javax.swing.JToolTip;

public class MyJTabbedPane extends JTabbedPane {
  public MyJTabbedPane() {
    super();
  }

  public MyJTabbedPane(int tabPlacement) {
    super(tabPlacement);
  }

  public JToolTip createToolTip() {
    return new MyToolTip();
  }
}
