/*
 * Draws a table cell as a horizontal gradient bar showing how far a transparency value lies from
 * its target. The target is printed on the left and the value right-aligned on top.
 * getTableCellRendererComponent stores the state for the cell in fields (scale, target, colors,
 * font), and paintComponent draws from them, so the two must run in that order for the same cell.
 * The transparency rules choose plain or bold text per row.
 */
package mare.balts;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.text.DecimalFormat;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import mare.cost.BudgetStuff;

public class TransparencyCellRenderer extends DefaultTableCellRenderer {

    /**
     * Example: target 8 and value 9.6 give diff 1.6 and scale 1.6 / (8 * 0.2) = 1.0, a full bar in
     * goodColor; value 7.2 gives scale 0.5 in badColor.
     */
    final double badness = 0.2; // +/- 1/5 of target value fills the whole bar

    final Color goodColor = new Color(74, 153, 231);
    final Color badColor = new Color(244, 130, 29);
    final Color plainColor = Color.white;

    Font font = null;
    Color selectedColor = Color.gray;
    Color gradientColor;

    Color backgroundColor;

    boolean[] transparencyRules;

    double scale;
    double target;

    DecimalFormat df = new DecimalFormat("0.0");

    public TransparencyCellRenderer(boolean[] transparencyRules) {
        this.transparencyRules = transparencyRules;
    }

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int col) {

        JLabel comp = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
        comp.setHorizontalAlignment(JLabel.RIGHT);

        // Do not add a bar on the last row
        if(row < table.getRowCount() - 1) {   
            // The value arrives as the formatted string from the variables table and is parsed
            // back to a number.
            double secchi = Double.valueOf(value.toString());
            target = BudgetStuff.getTargetTransparency(row);
            double diff = secchi - target;
            scale = Math.abs( diff /(target * badness) );
            // Transparency value is plain or bold according to the transparency rule of the row
            font = comp.getFont().deriveFont(transparencyRules[row] ? Font.PLAIN : Font.BOLD);
            // Values at or below the target use badColor; a value equal to the target has scale 0
            // and gets a zero-width bar.
            gradientColor = (diff > 0) ? goodColor : badColor;
            backgroundColor = (isSelected) ? selectedColor : plainColor;
        } else target = -99.9; // nothing is drawn for this row
        return comp;

    }

    @Override
    public void paintComponent(final Graphics g) {
        // Non-opaque, so the label's own painting does not fill its background over the gradient.
        setOpaque(false);
        final Graphics2D g2d = (Graphics2D)g;
        g2d.setColor(backgroundColor);
        g2d.drawRect(0, 0, getWidth(), getHeight());
        if(target > 0) {
            final GradientPaint gradient = new GradientPaint(1, 1, gradientColor, (int)Math.floor(scale * (getWidth() - 2)), getHeight() - 2, plainColor);
            g2d.setPaint(gradient);
            // A scale above 1 asks for a bar wider than the cell.
            g2d.fillRect(1, 1, (int)Math.floor(scale * (getWidth() - 2)), getHeight() - 2);
            g2d.setColor(Color.black);
            final FontMetrics fm = g2d.getFontMetrics();
            // Centres the baseline vertically: height 16 and ascent 12 give y = 16 - 2 - 2 = 12.
            g2d.drawString(df.format(target), 2, getHeight() - (getHeight() - fm.getAscent()) / 2 - 2);
            g.setFont(font);
            super.paintComponent( g );
        }
    }

}
