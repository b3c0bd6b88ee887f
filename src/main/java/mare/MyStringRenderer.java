/*
 * Right-aligned cell renderer that can color each cell from [row][col] color arrays and otherwise
 * uses the colors last given to setBackground and setForeground.
 */
package mare;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * String renderer
 */
public class MyStringRenderer extends DefaultTableCellRenderer {

    /**
     * Indexed by view row and column. Cells beyond the array bounds keep the default colors, and
     * the column bound is checked only against row 0.
     */
    Color[][] background = null;
    Color[][] foreground = null;

    /**
     * Default colors set through setBackground and setForeground
     */
    private Color defaultBackground;
    private Color defaultForeground;

    /**
     * Also records the color as the default that is restored before each cell is rendered.
     */
    public void setBackground(Color c) {
        super.setBackground(c);
        defaultBackground = c;
    }

    public void setForeground(Color c) {
        super.setForeground(c);
        defaultForeground = c;
    }

    /**
     * MyStringRenderer with background and foreground colors
     * @param background
     *          Background colors
     * @param foreground
     *          Foreground colors
     */
    public MyStringRenderer(Color[][] background, Color[][] foreground) {
        super();
        this.background = background;
        this.foreground = foreground;

    }

    /**
     * MyStringRenderer with default background and foreground colors
     */
    public MyStringRenderer() {
        super();
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int col) {
        // The renderer component is reused for every cell, so the defaults are restored first;
        // otherwise a color set for one cell would carry over to the next.
        super.setBackground(defaultBackground);
        super.setForeground(defaultForeground);
        JLabel comp = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
        comp.setHorizontalAlignment(SwingConstants.RIGHT);
        // Applied after the superclass call, so per-cell colors take precedence over selection
        // colors. A 3x2 array colors rows 0–2 and columns 0–1; cell (3, 0) keeps the defaults.
        if (background != null && row < background.length && col < background[0].length) {
            super.setBackground(background[row][col]);
        }
        if (foreground != null && row < foreground.length && col < foreground[0].length) {
            super.setForeground(foreground[row][col]);
        }

        return comp;
    }
}
