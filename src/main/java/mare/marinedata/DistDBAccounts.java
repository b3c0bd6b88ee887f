/*
 * A modal dialog that collects settings for querying remote databases. It holds a table of server
 * accounts, options for coastal stations and questionable data, connect and read timeouts,
 * criteria for treating stations as duplicates, and a list of vertical layer boundaries. The
 * caller fills the table with setServers or addServer, shows the dialog, and reads the choices
 * through the getters once it is hidden. Closing only hides the window, so the values survive
 * between showings. The table model reads and writes straight into each ServerProperties props
 * map, finding rows by the map's iteration order and columns by name.
 */
package mare.marinedata;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

import mare.MyAbstractTableModel;
import mare.MyJTable;

public class DistDBAccounts extends JDialog {

    /**
     * Rows of the server table, in the map's iteration order; null gives an empty table.
     * setServers stores the caller's map object itself, so both sides see the same entries.
     */
    public Map<Integer, ServerProperties> servers = null;
    private JTable tableServers = null;
    /**
     * Twenty-one comma-separated values; the spaces around them are removed by trim when parsed.
     */
    private final String defaultVertBoundaries = " 0.0, 2.5, 7.5, 12.5, 17.5, 24.0, 35.0, 45.0, 55.0, 65.0, 75.0," +
            " 85.0, 95.0, 105.0, 137.5, 170.0, 225.0, 275.0, 325.0, 375.0, 9999.9 ";
    /**
     * Created on first use by getTableServersModel and reused after that.
     */
    MyAbstractTableModel tableServersModel = null;
    private JTextField txtVertBoundaries;
    private JSpinner spinnerConnectTimeout;
    private JSpinner spinnerReadTimeout;
    private JSpinner spinnerCoordDifference;
    private JSpinner spinnerTimeDifference;
    private JCheckBox chkSetTimeout;
    private JCheckBox chkRemoveDuplicates;
    private JCheckBox chkIncludeCoastalStations;
    private JCheckBox chkIncludeQuestionableData;

    public DistDBAccounts() {
        setModal(true);
        setAlwaysOnTop(true);
        setTitle("Remote databases");
        // Hiding rather than disposing keeps every field and control alive, so the getters still
        // work after the user closes the dialog.
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        Container content = getContentPane();
        BorderLayout borderLayout = new BorderLayout();
        borderLayout.setHgap(5);
        borderLayout.setVgap(5);
        content.setLayout(borderLayout);

        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setViewportView(getTableServers());
        scrollPane.getViewport().setBackground(Color.white);
        content.add(scrollPane, BorderLayout.CENTER);

        JPanel panelSouth = new JPanel();
        panelSouth.setBorder(new EmptyBorder(5, 5, 5, 5));
        getContentPane().add(panelSouth, BorderLayout.SOUTH);
        panelSouth.setLayout(new BoxLayout(panelSouth, BoxLayout.Y_AXIS));

        JPanel panelInclude = new JPanel();
        FlowLayout flowLayout = (FlowLayout) panelInclude.getLayout();
        flowLayout.setVgap(0);
        flowLayout.setHgap(0);
        flowLayout.setAlignment(FlowLayout.LEFT);
        panelSouth.add(panelInclude);

        chkIncludeCoastalStations = new JCheckBox("Include coastal stations");
        chkIncludeCoastalStations.setSelected(true);
        panelInclude.add(chkIncludeCoastalStations);

        chkIncludeQuestionableData = new JCheckBox("Include questionable data");
        chkIncludeQuestionableData.setSelected(false);
        panelInclude.add(chkIncludeQuestionableData);


        JPanel panelTimeout = new JPanel();
        panelSouth.add(panelTimeout);
        panelTimeout.setLayout(new BorderLayout(0, 0));

        chkSetTimeout = new JCheckBox("Set timeout     ");
        chkSetTimeout.setSelected(true);
        panelTimeout.add(chkSetTimeout, BorderLayout.WEST);

        Component verticalStrut_3 = Box.createVerticalStrut(5);
        panelTimeout.add(verticalStrut_3, BorderLayout.NORTH);

        JPanel pnTimeouts = new JPanel();
        panelTimeout.add(pnTimeouts, BorderLayout.CENTER);
        pnTimeouts.setBorder(new TitledBorder(null, "Connect and read timeout",
                TitledBorder.LEADING, TitledBorder.TOP, null, null));
        FlowLayout fl_pnTimeouts = (FlowLayout) pnTimeouts.getLayout();
        fl_pnTimeouts.setAlignment(FlowLayout.TRAILING);

        JLabel lbConnectTimeout = new JLabel("Connect timeout [s]");
        pnTimeouts.add(lbConnectTimeout);

        spinnerConnectTimeout = new JSpinner();
        spinnerConnectTimeout.setPreferredSize(new Dimension(42, 20));
        // Each spinner model has minimum 0, no maximum, step 1 and Integer values, which is what
        // makes the (Integer) casts in the getters hold.
        spinnerConnectTimeout.setModel(new SpinnerNumberModel(Integer.valueOf(30), Integer.valueOf(0), null, Integer.valueOf(1)));
        pnTimeouts.add(spinnerConnectTimeout);

        JLabel lbReadTimeout = new JLabel("Read timeout [s]");
        pnTimeouts.add(lbReadTimeout);

        spinnerReadTimeout = new JSpinner();
        spinnerReadTimeout.setPreferredSize(new Dimension(42, 20));
        spinnerReadTimeout.setModel(new SpinnerNumberModel(Integer.valueOf(300), Integer.valueOf(0), null, Integer.valueOf(1)));
        pnTimeouts.add(spinnerReadTimeout);

        Component verticalStrut_1 = Box.createVerticalStrut(5);
        panelSouth.add(verticalStrut_1);

        JPanel panelRemoveDuplicates = new JPanel();
        panelSouth.add(panelRemoveDuplicates);
        panelRemoveDuplicates.setLayout(new BorderLayout(0, 0));

        chkRemoveDuplicates = new JCheckBox("Remove duplicates     ");
        chkRemoveDuplicates.setSelected(true);
        panelRemoveDuplicates.add(chkRemoveDuplicates, BorderLayout.WEST);

        JPanel pnDuplicates = new JPanel();
        panelRemoveDuplicates.add(pnDuplicates, BorderLayout.CENTER);
        pnDuplicates.setBorder(new TitledBorder(new LineBorder(new Color(184, 207, 229)), "Criteria of station's similarity: maximal differences ", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(51, 51, 51)));
        FlowLayout fl_pnDuplicates = (FlowLayout) pnDuplicates.getLayout();
        fl_pnDuplicates.setAlignment(FlowLayout.TRAILING);

        JLabel lblCoordinatesminutes = new JLabel("Coordinates[']");
        pnDuplicates.add(lblCoordinatesminutes);

        spinnerCoordDifference = new JSpinner();
        spinnerCoordDifference.setPreferredSize(new Dimension(42, 20));
        spinnerCoordDifference.setModel(new SpinnerNumberModel(Integer.valueOf(1), Integer.valueOf(0), null, Integer.valueOf(1)));
        pnDuplicates.add(spinnerCoordDifference);

        JLabel lblTimeOfObservation = new JLabel("Time of observation [min]");
        pnDuplicates.add(lblTimeOfObservation);

        spinnerTimeDifference = new JSpinner();
        spinnerTimeDifference.setPreferredSize(new Dimension(42, 20));
        spinnerTimeDifference.setModel(new SpinnerNumberModel(Integer.valueOf(1), Integer.valueOf(0), null, Integer.valueOf(1)));
        pnDuplicates.add(spinnerTimeDifference);

        // Runs after pnDuplicates has all its children, so its preferred size is final and the two
        // titled panels come out the same size.
        pnTimeouts.setPreferredSize(pnDuplicates.getPreferredSize());

        Component verticalStrut_2 = Box.createVerticalStrut(5);
        panelSouth.add(verticalStrut_2);

        JPanel panelLayers = new JPanel();
        panelLayers.setBorder(new TitledBorder(null, "Vertical boundaries of the layers", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        panelSouth.add(panelLayers);
        panelLayers.setLayout(new BorderLayout(5, 5));

        txtVertBoundaries = new JTextField();
        // While the check fails, Swing keeps focus in the field, and each failed check shows an
        // error dialog.
        txtVertBoundaries.setInputVerifier(new InputVerifier() {
            @Override
            public boolean verify(JComponent input) {
                return checkVertBoundaries();
            }
        });
        txtVertBoundaries.setText(defaultVertBoundaries);
        panelLayers.add(txtVertBoundaries);
        txtVertBoundaries.setColumns(10);

        JButton btnDefault = new JButton("Restore");
        btnDefault.setToolTipText("");
        btnDefault.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                txtVertBoundaries.setText(defaultVertBoundaries);
            }
        });
        panelLayers.add(btnDefault, BorderLayout.EAST);

        Component verticalStrut = Box.createVerticalStrut(4);
        getContentPane().add(verticalStrut, BorderLayout.NORTH);

        Component horizontalStrut = Box.createHorizontalStrut(2);
        getContentPane().add(horizontalStrut, BorderLayout.WEST);

        Component horizontalStrut_1 = Box.createHorizontalStrut(2);
        getContentPane().add(horizontalStrut_1, BorderLayout.EAST);

        pack();
        // Replaces the packed size with a fixed 600 x 400.
        setSize(600, 400);
    }

    /**
     * Splits the text on commas and parses each trimmed token as a double; the first failure shows
     * an error naming that token. Empty text fails, because splitting "" gives one empty token. A
     * trailing comma passes, because split drops trailing empty tokens. For example, "1.0, x, 3"
     * fails on " x".
     */
    private boolean checkVertBoundaries() {
        boolean res = false;
        String[] tokens = txtVertBoundaries.getText().split(",");
        int i = 0;
        try {
            for (i = 0; i < tokens.length; i++) {
                Double.valueOf(tokens[i].trim());
            }
            res = true;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this,
                    String.format("Error in the vertical boundaries of the layers: \"%s\" is not a number", tokens[i]),
                    "Error", JOptionPane.ERROR_MESSAGE);
        }
        return res;
    }

    /**
     * Returns null when the check fails, after its error dialog has been shown. Otherwise it
     * returns the parsed values in text order: " 0.0, 2.5 " gives {0.0, 2.5}.
     */
    public double[] getVertBoundaries() {
        double[] res = null;
        if (checkVertBoundaries()) {
            List<Double> list = new ArrayList<Double>();
            String[] tokens = txtVertBoundaries.getText().split(",");
            for (String str : tokens) {
                list.add(Double.valueOf(str.trim()));
            }
            res = new double[list.size()];
            for (int i = 0; i < res.length; i++) {
                res[i] = list.get(i);
            }
        }
        return res;
    }

    /**
     * Does nothing when no map is set. Otherwise it empties the map in place, so a map handed over
     * through setServers is emptied for the caller too.
     */
    public void clearServersList() {
        if (servers != null)
            servers.clear();
    }

    /**
     * Tells the table to reread its rows from the new map.
     */
    public void setServers(Map<Integer, ServerProperties> servers) {
        this.servers = servers;
        ((AbstractTableModel) getTableServers().getModel()).fireTableDataChanged();
    }

    public void addServer(boolean isIncluded, Color color, int server_id, String serverName, String userName, String password) {
        if (servers == null)
            servers = new LinkedHashMap<Integer, ServerProperties>();
        // A new map is a LinkedHashMap, so rows keep insertion order. Putting an existing
        // server_id replaces its entry but keeps its original row position.
        servers.put(server_id, new ServerProperties(isIncluded, server_id, color, serverName, userName, password));
        ((AbstractTableModel) getTableServers().getModel()).fireTableDataChanged();
    }

    /**
     * Built on first call. getColumn looks columns up by identifier, which is the header name
     * returned by the model. The names used here must therefore appear among the model's column
     * names, or Swing throws IllegalArgumentException.
     */
    private JTable getTableServers() {
        if (tableServers == null) {
            tableServers = new MyJTable();
            tableServers.setModel(getTableServersModel());
            JPasswordField password = new JPasswordField();
            password.setBorder(new LineBorder(Color.BLACK));
            // The password editor is a JPasswordField, so typed characters are hidden while
            // editing.
            TableCellEditor editor = new DefaultCellEditor(password);
            tableServers.getColumn("Password").setCellEditor(editor);
            tableServers.getColumn("Include").setMaxWidth(20);
            tableServers.getColumn("ID").setMaxWidth(20);
            tableServers.getColumn("User name").setMaxWidth(100);
            tableServers.getColumn("Password").setMaxWidth(100);
            tableServers.getColumn("Colour").setMaxWidth(20);
        }
        return tableServers;
    }

    private AbstractTableModel getTableServersModel() {
        if (tableServersModel == null) {
            tableServersModel = new MyAbstractTableModel() {
                @Override
                public String getUnitAt(int row, int col) {
                    return "";
                }

                @Override
                public String getColumnName(int col) {
                    // With no servers, headers come from ServerProperties.colName. Otherwise they
                    // come from the key order of the first server's props map, which every other
                    // lookup then uses as the column name.
                    return servers == null || servers.isEmpty() ?
                            ServerProperties.colName[col] :
                            (String) ((ServerProperties) servers.values().toArray()[0]).props.keySet().toArray()[col];
                }

                @Override
                public int getColumnCount() {
                    // The count always comes from colName, even when the names come from a
                    // server's props.
                    return ServerProperties.colName.length;
                }

                @Override
                public int getRowCount() {
                    // Null and empty maps both give zero rows.
                    return servers == null ? 0 : servers.size();
                }

                @Override
                public Class getColumnClass(int col) {
                    if (getRowCount() == 0)
                        return Object.class;
                    // Uses the class of the value in row 0. The Password column therefore reports
                    // String, because getValueAt returns the masked text.
                    return getValueAt(0, col).getClass();
                }

                @Override
                public Object getValueAt(int row, int col) {
                    // Each call copies the map's values into an array and takes the row-th one, so
                    // row numbers follow the map's iteration order.
                    Object res = ((ServerProperties) servers.values().toArray()[row]).props.get(getColumnName(col));
                    // passwords are shown masked
                    if (getColumnName(col).equals("Password")) {
                        StringBuffer buf = new StringBuffer();
                        // One star per character: a stored "abc" shows as "***".
                        for (int i = 0; i< res.toString().length(); i++) {
                            buf.append("*");}
                        res = buf.toString();}
                    return res;
                }

                @Override
                public boolean isCellEditable(int row, int col) {
                    // Editability is decided for each server by whether its editable set contains
                    // the column's name.
                    return
                            ((ServerProperties) servers.values().toArray()[row]).editable.contains(getColumnName(col));
                }

                @Override
                public void setValueAt(Object value, int row, int col) {
                    Map<String, Object> props = ((ServerProperties) servers.values().toArray()[row]).props;
                    // the password editor starts from the masked text: its stars stand for the stored password
                    String mask = getColumnName(col).equals("Password") ? (String) getValueAt(row, col) : null;
                    if (mask != null) {
                        String text = value.toString();
                        int keep = 0;
                        while (keep < mask.length() && keep < text.length() && text.charAt(keep) == '*')
                            keep++;
                        // Leading stars, up to the mask's length, keep that many stored
                        // characters, and the rest of the text is taken literally. With "abc"
                        // stored, "***de" becomes "abcde" and "*x" becomes "ax". keep is never
                        // larger than the stored length, so the substring stays in range.
                        value = props.get("Password").toString().substring(0, keep) + text.substring(keep);
                    }
                    props.put(getColumnName(col), value);
                }
            };
        }
        return tableServersModel;
    }

    public int getCoordDifference() throws ParseException {
        // commitEdit moves text typed into the spinner into its model before the read, and throws
        // ParseException if that text isn't a valid value. The other three getters work the same
        // way.
        spinnerCoordDifference.commitEdit();
        return (Integer) spinnerCoordDifference.getValue();
    }

    public int getTimeDifference() throws ParseException {
        spinnerTimeDifference.commitEdit();
        return (Integer) spinnerTimeDifference.getValue();
    }

    public int getConnectTimeout() throws ParseException {
        spinnerConnectTimeout.commitEdit();
        return (Integer) spinnerConnectTimeout.getValue();
    }

    public int getReadTimeout() throws ParseException {
        spinnerReadTimeout.commitEdit();
        return (Integer) spinnerReadTimeout.getValue();
    }

    public boolean isSetTimeout() {
        // Reports only the checkbox; the timeout spinners are read separately whatever its state.
        return chkSetTimeout.isSelected();
    }

    public boolean isRemoveDuplicates() {
        // The coordinate and time difference spinners hold the criteria; this only reports whether
        // duplicate removal is ticked.
        return chkRemoveDuplicates.isSelected();
    }

    /**
     * True by default, since the checkbox starts selected.
     */
    public boolean inclideCoastalStations() {return chkIncludeCoastalStations.isSelected();}

    /**
     * False by default, since the checkbox starts unselected.
     */
    public boolean includeQuestionableData() {return chkIncludeQuestionableData.isSelected();}

}
