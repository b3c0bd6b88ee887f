package mare;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Table cell editor for Color values: a click on the cell opens a colour chooser, and the chosen
 * colour (or the old one, on cancel) becomes the cell value.
 */
public class MyColorEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
    private Color currentColor = null;
    private JButton button = new JButton();

    public MyColorEditor() {
        button.setBorderPainted(false);
        button.addActionListener(this);
    }

    public void actionPerformed(ActionEvent e) {
        // The button is the cell's editor, so a click on the cell lands here.
        Color newColor = JColorChooser.showDialog(button, "Choose a colour", currentColor);
        if (newColor != null) currentColor = newColor;
        fireEditingStopped();
    }

    public Object getCellEditorValue() {
        return currentColor;
    }

    public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int column) {
        currentColor = value instanceof Color ? (Color) value : Color.white;
        button.setBackground(currentColor);
        return button;
    }
}
