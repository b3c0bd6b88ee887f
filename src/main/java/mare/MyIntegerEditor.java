/*
 * Table cell editor that edits integers with a spinner instead of DefaultCellEditor's text field.
 * Each edit sets the spinner's minimum and maximum from per-row or per-column arrays, then loads
 * the cell value.
 */
package mare;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class MyIntegerEditor extends DefaultCellEditor {
  JSpinner spinner = null;
  SpinnerNumberModel spinnerModel = null;
  private int[] minValues = null;
  private int[] maxValues = null;
  private boolean isLimitForRows = true;
  public MyIntegerEditor() {
    super(new JTextField());
    spinnerModel = new SpinnerNumberModel();
    spinner = new JSpinner(spinnerModel);
    // Makes the spinner the component that DefaultCellEditor works with.
    editorComponent = spinner;
  }

  public Object getCellEditorValue() {
    return spinner.getValue();
  }

  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
      int column) {
    int index = isLimitForRows ? row : column;
    // An index past an array's end keeps whatever limit the previous edit set; for example, with
    // two maxima, row 5 reuses the last maximum applied.
    if (minValues != null && index < minValues.length) {
      spinnerModel.setMinimum(minValues[index]);
    }
    if (maxValues != null && index < maxValues.length) {
      spinnerModel.setMaximum(maxValues[index]);
    }
    // SpinnerNumberModel rejects values that are not numbers.
    spinnerModel.setValue(value);
    
    return editorComponent;
  }
  
  public void setMaxValues(int[] maxValues) {
    this.maxValues = maxValues;
  }
  
  public void setMinValues(int[] minValues) {
    this.minValues = minValues;
  }
  
  public void setLimitForRows(boolean isLimitForRows){
    this.isLimitForRows=isLimitForRows;
  }
}
