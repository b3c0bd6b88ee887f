/*
 * Extends JTable so Ctrl+C, Ctrl+V and Ctrl+S copy, paste and save the table as CSV, and offers
 * the same three commands plus Select All in a popup menu. The key bindings and the popup items
 * fire the same Action objects: mi_ActionPerformed finds the item's text in miText and calls
 * SwingUtilities.notifyAction. Copy writes the selected block to the system clipboard as
 * tab-separated rows. Paste reads clipboard text back into cells, starting at the selection, and
 * converts each value through a PropertyEditor. Moving the mouse asks the model, cast to
 * MyAbstractTableModel, for a cell unit and shows it on the global status line. The constructor
 * also installs renderers and editors for Double, Color and Integer columns, and sets thisTable,
 * which the motion listener reads.
 */
package mare;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.IOException;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * JTable class that supports tooltips, copy&paste, in-place editing and some debugging
 */

public class MyJTable extends JTable {

    /**
     * Row labels handed to the CSV export; null until setRowLabels is called.
     */
    String rowHeaders[] = null;
    /**
     * Popup item texts. The three arrays below are parallel to this one, and mi_ActionPerformed
     * maps a command back to its index here: 0 select all, 1 copy, 2 paste, 3 save.
     */
    String miText[] = new String[]{"Select All", "Copy", "Paste", "Save table as CSV"};
    char miMnemonic[] = new char[]{'l', 'C', 'P', 'S'};
    Icon miIcon[] = new Icon[]{Global.selectAllIcon, Global.copyIcon, Global.pasteIcon, Global.saveIcon};
    /**
     * These only label the popup items; the constructor binds Ctrl+C, Ctrl+V and Ctrl+S separately
     * in the table's input map.
     */
    KeyStroke miAccelerator[] = new KeyStroke[]{
                KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK, false),
                KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK, false),
                KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK, false),
                KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK, false)};
    JPopupMenu popupTableMenu = new JPopupMenu();
    /**
     * Sized from miText, so every parallel array must have at least this many entries or the
     * constructor loop fails.
     */
    JMenuItem mi[] = new JMenuItem[miText.length];
    /**
     * Assigned at the end of the constructor and read by the mouse motion listener.
     */
    MyJTable thisTable = null;

    /**
     * Used for the input-map bindings and for the synthetic key events built when a popup item
     * fires an action.
     */
    KeyStroke copyKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK, false);
    KeyStroke pasteKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK, false);
    KeyStroke saveKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK, false);

    /**
     * Copy cells to clipboard
     */
    Action copyAction = new AbstractAction("COPY") {

        /**
         * Do copying
         * @param evt
         *          Action event
         */
        public void actionPerformed(ActionEvent evt) {
            // Key bindings deliver this table as the source, and mi_ActionPerformed passes this
            // table as the sender.
            JTable table = (JTable) evt.getSource();
            StringBuffer sb = new StringBuffer();
            int numRows = table.getSelectedRowCount();
            int numCols = table.getSelectedColumnCount();
            int rowIndices[] = table.getSelectedRows();
            int colIndices[] = table.getSelectedColumns();

            // Rejects an empty selection and any selection with gaps. For example, selected rows
            // 2, 3 and 5 give numRows 3 but last minus first is 3, not 2, so nothing is copied.
            if (
                    rowIndices.length == 0 || colIndices.length == 0 ||
                    (numRows - 1 != rowIndices[rowIndices.length - 1] - rowIndices[0]) ||
                    (numRows != rowIndices.length) ||

                    (numCols - 1 != colIndices[colIndices.length - 1] - colIndices[0]) ||
                    (numCols != colIndices.length)
                    ) {
                // Only a non-empty contiguous selection is copied
                return;
            }

            // Cells are joined by tabs and every row ends with a newline. A 2x2 block holding 1, 2
            // / 3, 4 becomes "1\t2\n3\t4\n"; a null cell is appended as "null".
            for (int rowCtr = 0; rowCtr < numRows; rowCtr++) {
                for (int colCtr = 0; colCtr < numCols; colCtr++) {
                    sb.append(table.getValueAt(rowIndices[rowCtr], colIndices[colCtr]));
                    if (colCtr < numCols - 1) {
                        sb.append("\t");
                    }
                }
                sb.append("\n");
            }
            StringSelection strSel = new StringSelection(sb.toString());
            // The StringSelection serves as both the content and its clipboard owner.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(strSel, strSel);
        }
    };

    /**
     * Paste cells to table
     */
    Action pasteAction = new AbstractAction("PASTE") {

        /**
         * Do pasting
         * @param evt
         *          Action event
         */
        public void actionPerformed(ActionEvent evt) {
            JTable table = (JTable) evt.getSource();
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            // The first selected row and first selected column mark the top-left cell of the
            // paste. With no selection both are -1 and nothing happens.
            int startRow = table.getSelectedRow();
            int startCol = table.getSelectedColumn();
            if (startRow >= 0 && startCol >= 0) {
                // Stays empty when the clipboard content cannot be read as text; the exception is
                // only printed.
                String cbContents = "";
                try {
                    cbContents = (String) clipboard.getContents(this).getTransferData(DataFlavor.stringFlavor);
                } catch (UnsupportedFlavorException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Windows and lone-CR line endings become \n so the split gives one entry per row,
                // with no stray \r left in the last cell. split also drops trailing empty strings,
                // so the final newline written by copy adds no extra row.
                cbContents = cbContents.replace("\r\n", "\n");
                cbContents = cbContents.replace("\r", "\n");
                String cbRows[] = cbContents.split("\n");

                int numberOfCells = 0;
                int numberOfSuccesses = 0;
                for (int i = 0; i < cbRows.length; i++) {
                    int row = startRow + i;
                    // Clipboard cell (i, j) goes to table cell (startRow+i, startCol+j). For
                    // example, a 2x3 block pasted at (4, 1) fills rows 4–5 and columns 1–3.
                    String rowValues[] = cbRows[i].split("\t");
                    for (int j = 0; j < rowValues.length; j++) {
                        numberOfCells++;
                        int column = startCol + j;
                        // Cells that fall outside the table are still counted in numberOfCells, so
                        // they appear in the warning total.
                        if (row < table.getRowCount() && column < table.getColumnCount()) {
                            // Text is converted by the PropertyEditor registered for the column's
                            // class. A conversion failure, such as "abc" in a numeric column, is
                            // swallowed here and only shows up in the count.
                            PropertyEditor editor = PropertyEditorManager.findEditor(table.getColumnClass(column));
                            if (table.isCellEditable(row, column) && editor != null) {
                                try {
                                    editor.setAsText(rowValues[j]);
                                    table.setValueAt(editor.getValue(), row, column);
                                    numberOfSuccesses++;
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }

                // For example, 4 of 6 values accepted gives "2 out of 6".
                if (numberOfSuccesses < numberOfCells) {
                    JOptionPane.showMessageDialog(null,
                            " " + (numberOfCells - numberOfSuccesses) + " out of " + numberOfCells + " values have not been pasted due to various reasons\n(incompatibility of types, cell is not editable, etc)",
                            "Warning",
                            JOptionPane.WARNING_MESSAGE);
                }
            }
        }
    };
    /**
     * Save table as CSV
     */
    Action saveAction = new AbstractAction("SAVE") {

        /**
         * Do saving
         * @param evt
         *          Action event
         */
        public void actionPerformed(ActionEvent evt) {
            // Passes the model and rowHeaders to the CSV writer; rowHeaders is null unless
            // setRowLabels was called.
            Utilities.saveTableAsCSV(getModel(), rowHeaders);
        }
    };
    /**
     * Mouse listener to popup for and clear status legend
     */
    MouseListener mouseListener = new MouseAdapter() {

        /**
         * Clear status line on mouse exit
         * @param e
         *          Mouse event
         */
        public void mouseExited(MouseEvent e) {
            // Clears the unit text written by mouseMoved so it does not linger after the pointer
            // leaves the table.
            Global.setStatusLine(" ");
        }

        /**
         * Check popup trigger
         * @param e
         *          Mouse event
         */
        public void mousePressed(MouseEvent e) {
            // The popup trigger is checked on both press and release because platforms differ on
            // which of the two events carries it.
            maybeShowPopup(e);
        }

        /**
         * Check popup trigger
         * @param e
         *          Mouse event
         */
        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }

        /**
         * Cheks popup trigger
         * @param e
         *          Mouse event
         */
        void maybeShowPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                // Uses the menu's current laid-out size to decide whether it fits on screen.
                Dimension dimMenu = popupTableMenu.getSize();
                Dimension dimScreen = Toolkit.getDefaultToolkit().getScreenSize();
                Point screenPoint = e.getPoint();
                SwingUtilities.convertPointToScreen(screenPoint, e.getComponent());
                int x = e.getX();
                int y = e.getY();
                // Opens the menu to the left of (or above) the pointer when it would run off the
                // screen. For example, with a 1920-pixel-wide screen, the pointer at screen x 1850
                // and a 150-pixel menu, 2000 > 1920, so the menu opens at x − 150.
                x -= ((screenPoint.x + dimMenu.width) > dimScreen.width ? dimMenu.width : 0);
                y -= ((screenPoint.y + dimMenu.height) > dimScreen.height ? dimMenu.height : 0);
                popupTableMenu.show(e.getComponent(), x, y);
            }
        }
    };
    MouseMotionListener mouseMotionListener = new MouseMotionAdapter() {

        /**
         * Show unit of table cell in status bar
         * @param e
         *          Mouse event
         */
        public void mouseMoved(MouseEvent e) {

            // The row goes to the model as is, while the view column is converted to a model index
            // before the lookup.
            int row = thisTable.rowAtPoint(e.getPoint());
            int col = thisTable.columnAtPoint(e.getPoint());
            int colModel = thisTable.getColumnModel().getColumn(col).getModelIndex();

            // Unit is provided by the model's getUnitAt implementation
            String unit = ((MyAbstractTableModel) thisTable.getModel()).getUnitAt(row, colModel);
            // A null unit is replaced by a message naming the model class, so the status line is
            // never set to null.
            if (unit == null) {
                unit = thisTable.getModel().getClass().getName() + " has no getUnitAt(" + row + "," + col + ") implementation";
            }
            Global.setStatusLine(unit);
        }
    };
    /**
     * Table's popup menu listener
     */
    ActionListener miActionListener = new ActionListener() {

        /**
         * Call mi_ActionPerformed
         * @param e
         *          Action event
         */
        public void actionPerformed(ActionEvent e) {
            mi_ActionPerformed(e);
        }
    };

    /**
     * Perform action triggered by popup menu
     * @param e
     *          Action event
     */
    void mi_ActionPerformed(ActionEvent e) {
        // A JMenuItem's action command defaults to its text, so the command is matched against
        // miText.
        String s = e.getActionCommand();
        int i = 0;
        // A linear search whose resulting index selects the switch case below.
        for (; (miText[i].compareTo(s) != 0) && (i < miText.length); i++) {
        }
        switch (i) {
            case 0:
                selectAll();
                break;
            case 1:
                // Runs copyAction as if Ctrl+C had been pressed on this table, so the action's
                // event source is this table.
                SwingUtilities.notifyAction(
                        copyAction,
                        copyKeyStroke,
                        new KeyEvent(this, 0, (new Date()).getTime(),
                        copyKeyStroke.getModifiers(),
                        copyKeyStroke.getKeyCode(),
                        copyKeyStroke.getKeyChar()),
                        this,
                        copyKeyStroke.getModifiers());


                break;
            case 2:
                SwingUtilities.notifyAction(
                        pasteAction,
                        pasteKeyStroke,
                        new KeyEvent(this, 0, (new Date()).getTime(),
                        pasteKeyStroke.getModifiers(),
                        pasteKeyStroke.getKeyCode(),
                        pasteKeyStroke.getKeyChar()),
                        this,
                        pasteKeyStroke.getModifiers());
                break;
            case 3:
                SwingUtilities.notifyAction(
                        saveAction,
                        saveKeyStroke,
                        new KeyEvent(this, 0, (new Date()).getTime(),
                        saveKeyStroke.getModifiers(),
                        saveKeyStroke.getKeyCode(),
                        saveKeyStroke.getKeyChar()),
                        this,
                        saveKeyStroke.getModifiers());
                break;
            default:
                break;
        }
    }

    /**
     * MyJTable constructor
     * Add listeners, editors and renderers for Double and Color
     */
    public MyJTable() {


        // Each action is stored in the action map under its NAME (COPY, PASTE, SAVE), and its
        // keystroke maps to that name in the focused input map, so the keys work while the table
        // has focus.
        getActionMap().put(copyAction.getValue(Action.NAME), copyAction);
        getInputMap().put(copyKeyStroke, copyAction.getValue(Action.NAME));

        getActionMap().put(pasteAction.getValue(Action.NAME), pasteAction);
        getInputMap().put(pasteKeyStroke, pasteAction.getValue(Action.NAME));

        getActionMap().put(saveAction.getValue(Action.NAME), saveAction);
        getInputMap().put(saveKeyStroke, saveAction.getValue(Action.NAME));

        // Cell selection allows rectangular blocks, which is the shape the copy action accepts.
        setCellSelectionEnabled(true);

        addMouseListener(mouseListener);
        addMouseMotionListener(mouseMotionListener);

        // Double cells show one decimal place, so 3.14159 displays as "3.1". MyNumberEditor casts
        // the cell renderer to MyNumberRenderer to read this pattern.
        setDefaultRenderer(Double.class, new MyNumberRenderer("0.0"));
        setDefaultEditor(Double.class, new MyNumberEditor());

        setDefaultRenderer(Color.class, new MyColorRenderer());
        setDefaultEditor(Color.class, new MyColorEditor());

        setDefaultEditor(Integer.class, new MyIntegerEditor());



        // Builds the popup items in miText order, each routed to miActionListener.
        for (int i = 0; i < mi.length; i++) {
            mi[i] = new JMenuItem(miText[i], miMnemonic[i]);
            mi[i].setIcon(miIcon[i]);
            mi[i].setAccelerator(miAccelerator[i]);
            mi[i].addActionListener(miActionListener);
            popupTableMenu.add(mi[i]);
        }


        // Must be assigned before any mouse motion reaches mouseMoved.
        thisTable = this;

    }

    /**
     * Tooltips are MyToolTip instances, which send their text to the status line.
     */
    public JToolTip createToolTip() {
        return new MyToolTip();
    }

    /**
     * Keeps the array reference; the save action reads it when it runs.
     */
    public void setRowLabels(String headers[]) {
        rowHeaders = headers;
    }
}
