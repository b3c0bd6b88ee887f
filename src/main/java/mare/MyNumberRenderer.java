/*
 * Renders Double cells right-aligned, formatted with the DecimalFormat pattern given at
 * construction; MyNumberEditor reads that same pattern when an edit starts.
 */
package mare;

import java.awt.Component;
import java.text.DecimalFormat;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Number renderer
 */
public class MyNumberRenderer extends DefaultTableCellRenderer {

    /**
     * Package-visible so MyNumberEditor can read the pattern.
     */
    String format = "";

    /**
     * Create renderer with given number format
     * @param format
     *          Format string
     */
    public MyNumberRenderer(String format) {
        super();
        this.format = format;

    }

    public Component getTableCellRendererComponent(JTable table, Object value,
                                            boolean isSelected, boolean hasFocus, int row, int col) {
        DecimalFormat df = new DecimalFormat(format);
        // The cell value must be a Double or the cast throws. With "0.0", 2.75 becomes "2.8" under
        // DecimalFormat's half-even rounding.
        String val = df.format(((Double) value).doubleValue());
        JLabel comp = (JLabel) super.getTableCellRendererComponent(table, val, isSelected, hasFocus, row, col);
        comp.setHorizontalAlignment(SwingConstants.RIGHT);
        return comp;
    }
}
