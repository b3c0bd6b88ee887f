/*
 * List renderer for MyJComboBox that shows the tip of the highlighted row, either as text on a
 * status button or as the list's tooltip. It then renders the cell as BasicComboBoxRenderer does.
 */
package mare;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JToolTip;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

class MyComboBoxRenderer extends BasicComboBoxRenderer {
  ArrayList tips = null;
  JButton statusButton = null;

  public JToolTip createToolTip() {
    return new MyToolTip();
  }

  public MyComboBoxRenderer(ArrayList tips, JButton statusButton) {
    this.tips = tips;
    this.statusButton = statusButton;
  }

  public Component getListCellRendererComponent (JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    if (isSelected) {
      // Index -1 and rows past the end of tips are skipped, and a null tip becomes an empty
      // string.
      if ((index > -1) && (index < tips.size())) {
        String tip = (String) tips.get(index);
        if (statusButton != null) {
          statusButton.setText((tip != null) ? tip : "");
        }
        else {
          list.setToolTipText((tip != null) ? tip : "");
        }
      }
    }
    return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
  }
}
