package mare.atmosphere;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows an encoded year (Integer) of the year combos as its label, e.g. 20059 as "2005",
 * 20058 as "2005a" and 200506 as "2005-06". Other items are shown as they are.
 */
public class YearComboBoxRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;

    public Component getListCellRendererComponent(JList<?> list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        Object text = (value instanceof Integer) ? EMEPUtils.getStrYear((Integer) value, true) : value;
        return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
    }
}
