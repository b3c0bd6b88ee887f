/*
 * Tests two behaviours of MyJTable: the popup menu's CSV export and the number cell editor. For
 * the export, the test thread clicks the menu item on the event thread. It then waits for the file
 * chooser, names a file without an extension and approves it. Finally it reads the written lines.
 * The editor test runs the whole edit on the event thread and checks that an emptied number cell
 * is refused.
 */
package mare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MyJTableTest {

    @TempDir
    File dir;

    @Test
    void saveTableAsCsvWritesCellsAndAddsTheExtension() throws Exception {
        MyJTable table = new MyJTable();
        table.setModel(new DefaultTableModel(new Object[][]{{"Kattegat", 1.5}, {"Gulf of Riga", 2.0}},
                new Object[]{"Basin", "Load"}));
        JMenuItem save = SwingTestUtil.find(table.popupTableMenu, JMenuItem.class,
                mi -> mi.getText().equals("Save table as CSV"));
        // invokeLater, not invokeAndWait, leaves the test thread free to answer the chooser while
        // the click is still inside its handler.
        SwingUtilities.invokeLater(save::doClick);

        JFileChooser chooser = SwingTestUtil.waitFor(JFileChooser.class, c -> true);
        SwingUtilities.invokeAndWait(() -> {
            // The name has no extension, yet the file expected below is "loads.csv".
            chooser.setSelectedFile(new File(dir, "loads"));
            chooser.approveSelection();
        });
        File csv = new File(dir, "loads.csv");
        SwingTestUtil.waitUntil(csv::exists);
        // An existing file may still be in the middle of being written. An empty task on the event
        // thread returns only after the click handler running there has finished.
        SwingUtilities.invokeAndWait(() -> { });

        List<String> lines = Files.readAllLines(csv.toPath());
        // Only the header cells are quoted, and every line, header included, ends with a comma.
        assertEquals(List.of("\"Basin\",\"Load\",", "Kattegat,1.5,", "Gulf of Riga,2.0,"), lines);
    }

    @Test
    void clearedNumberCellStaysInEditingAndKeepsItsValue() throws Exception {
        MyJTable table = new MyJTable();
        table.setModel(new DefaultTableModel(new Object[][]{{"Kattegat", 1.5}}, new Object[]{"Basin", "Load"}) {
            @Override
            public Class<?> getColumnClass(int column) {
                // Declaring column 1 as Double lets the table choose its number editor for the
                // "Load" cell.
                return column == 1 ? Double.class : String.class;
            }
        });
        SwingUtilities.invokeAndWait(() -> {
            table.editCellAt(0, 1);
            ((JTextField) table.getEditorComponent()).setText("");
            // An empty number is refused, so editing does not stop and the model keeps 1.5.
            assertFalse(table.getCellEditor().stopCellEditing());
        });
        assertEquals(1.5, table.getValueAt(0, 1));
    }
}
