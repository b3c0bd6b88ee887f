package mare;

import java.awt.Component;
import java.text.DecimalFormat;
import java.text.ParsePosition;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Number editor (to adjust format of numbers when editting)
 */
public class MyNumberEditor extends DefaultCellEditor {

    /**
     * Implement JTextField editor for Number
     */
    public MyNumberEditor() {
        super(new JTextField());
    }

    /**
     * Return JTextField content as Double
     * @return
     *          Text field content parsed as Double
     */
    public Object getCellEditorValue() {
        // stopCellEditing keeps the editor open until the text parses as a Double.
        return Double.valueOf(((JTextField) editorComponent).getText());
    }

    @Override
    public boolean stopCellEditing() {
        try {
            Double.valueOf(((JTextField) editorComponent).getText());
        } catch (NumberFormatException e) {
            return false;
        }
        return super.stopCellEditing();
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int column) {
        // The cell's renderer must be a MyNumberRenderer, or this cast throws.
        MyNumberRenderer renderer =
                (MyNumberRenderer) table.getCellRenderer(row, column);
        DecimalFormat df = new DecimalFormat(renderer.format);
        // Editing starts from the displayed precision. 3.14159 with "0.0" becomes "3.1" and then
        // 3.1.
        Double val = df.parse(df.format(value), new ParsePosition(0)).doubleValue();
        // The value is written into the text field so that editing begins with it.
        delegate.setValue(val); // to copy value too
        return editorComponent;
    }
}
