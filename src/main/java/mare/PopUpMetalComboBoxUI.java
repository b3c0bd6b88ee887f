package mare;

import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.plaf.metal.MetalComboBoxUI;

/**
 * Metal combo box UI whose popup list is as wide as its widest item, even when the combo box
 * itself is narrower.
 */
public class PopUpMetalComboBoxUI extends MetalComboBoxUI {

    protected ComboPopup createPopup() {
        return new BasicComboPopup(comboBox) {
            protected Rectangle computePopupBounds(int px, int py, int pw, int ph) {
                Insets insets = getInsets();
                int width = list.getPreferredSize().width + insets.left + insets.right
                        + scroller.getVerticalScrollBar().getPreferredSize().width;
                return super.computePopupBounds(px, py, Math.max(pw, width), ph);
            }
        };
    }
}
