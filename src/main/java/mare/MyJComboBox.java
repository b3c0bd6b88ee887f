/*
 * Combo box that keeps a tip string for each item, in a list shared with its MyComboBoxRenderer,
 * which shows the highlighted item's tip. With a status button, tips go to the button and are
 * cleared when the mouse leaves; without one they become list tooltips.
 */
package mare;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JToolTip;

public class MyJComboBox extends JComboBox {
  private ArrayList<String> tips = null;
  JButton statusButton = null;
  public MyJComboBox() {
    tips = new ArrayList<String>();
    // statusButton is still null here, so this renderer uses list tooltips.
    setRenderer(new MyComboBoxRenderer(tips, statusButton));
  }

  public MyJComboBox(final JButton statusButton) {
    tips = new ArrayList<String>();
    setRenderer(new MyComboBoxRenderer(tips, statusButton));
    this.statusButton = statusButton;

    this.addMouseListener(new MouseAdapter(){
      public void mouseClicked(MouseEvent e) {
      }

      public void mousePressed(MouseEvent e) {
      }

      public void mouseReleased(MouseEvent e) {
      }

      public void mouseEntered(MouseEvent e) {
      }

      public void mouseExited(MouseEvent e) {
        MyJComboBox.this.clearTipText();
      }      
    });
  }  
  
  void clearTipText() {
    statusButton.setText("");
  }

  /**
   * Tips are matched to items by position, so every item must be added here to keep the two lists
   * aligned; removeAllItems clears both.
   */
  public void addItem(Object anObject, String tipText) {
    super.addItem(anObject);
    tips.add(tipText);
  }

  public void removeAllItems() {
    super.removeAllItems();
    tips.clear();
  }

  public JToolTip createToolTip() {
    return new MyToolTip();
  }
}
