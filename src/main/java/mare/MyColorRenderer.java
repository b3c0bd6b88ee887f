/*
 * Paints a table cell as a solid swatch of its Color value and shows the RGB numbers as a tooltip;
 * any other value gets the table background and no tooltip.
 */
package mare;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Table cell renderer that fills the cell with the cell's Color value.
 */
public class MyColorRenderer extends JLabel implements TableCellRenderer {

    public MyColorRenderer() {
        setOpaque(true);
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int col) {
        Color color = value instanceof Color ? (Color) value : table.getBackground();
        setBackground(color);
        // The matte border takes the selection colour to mark a selected row, while the swatch
        // itself keeps the cell's colour.
        Color borderColor = isSelected ? table.getSelectionBackground() : table.getBackground();
        setBorder(BorderFactory.createMatteBorder(2, 5, 2, 5, borderColor));
        if (value instanceof Color) {
            setToolTipText("RGB: " + color.getRed() + ", " + color.getGreen() + ", " + color.getBlue());
        } else {
            setToolTipText(null);
        }
        return this;
    }
}
