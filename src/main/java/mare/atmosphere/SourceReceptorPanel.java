/*
 * Builds a Swing panel where the user picks a country, a variable and a year, then requests the
 * matching source-receptor data. setMetaData loads a table of contents into a MetaDatabase and
 * fills the variable box. Choosing a variable picks one of two bundled country lists, reloads the
 * country and year boxes, and fires SELECTION_CHANGED. The panel listens to its own
 * SELECTION_CHANGED events to show the data comment for the chosen variable and year. Pressing
 * Request fires REQUEST_CLICKED carrying a MetaDataRow whose script command has the chosen country
 * code filled in.
 */
package mare.atmosphere;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import mare.Global;
import mare.MyJProgressBar;
import mare.Nest;

public class SourceReceptorPanel extends JPanel {
    /**
     * Fired when Request is pressed; its new value is the MetaDataRow from getMetaDataRow, or null
     * when the selection is incomplete.
     */
    public static final String REQUEST_CLICKED = "srRequestClicked";
    public static final String BLAMEMATRIX_CLICKED = "BlameMatrixClicked";
    /**
     * Internal signal fired with null old and new values; PropertyChangeSupport still delivers
     * such events, so it works as a plain notice that some box changed.
     */
    private static final String SELECTION_CHANGED = "srSelectionChanged";

    /**
     * Stays null until setMetaData is called; the box fillers and the comment listener check it
     * and fall back to placeholder items or do nothing.
     */
    private MetaDatabase metaData = null;

    private JPanel panelComboBoxes = null;
    private JComboBox comboVariable = null;
    private JComboBox comboYear = null;
    private JComboBox comboCountry = null;
    private JLabel labelComment = null;

    private JPanel requestPanel = null;
    private JButton buttonRequest = null;
    private MyJProgressBar progressBar = null;
    private JPanel panelHeader = null;
    private JLabel labelHeader = null;

    /**
     * Chooses which country list setComboCountryItems reads; the variable listener sets it from
     * whether the variable name contains "BSAP".
     */
    private boolean isHelcomCompilation = false;

    public SourceReceptorPanel() {
        super();

        GridBagLayout layout = new GridBagLayout();
        this.setLayout(layout);

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        // REMAINDER ends each row after its component, so the four parts stack top to bottom in
        // the order they are added.
        c.gridwidth = GridBagConstraints.REMAINDER;

        // The getters create their components on first call; getPanelComboBoxes builds the
        // variable box before the year box, which fills itself from the variable selection.
        this.add(getPanelHeader(), c);
        this.add(getPanelComboBoxes(), c);
        this.add(getLabelComment(), c);
        this.add(getRequestPanel(), c);

        // Keeps the comment label in step with the selection by reacting to the panel's own
        // SELECTION_CHANGED signal.
        this.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals(SourceReceptorPanel.SELECTION_CHANGED)) {
                    Object objVar = comboVariable.getSelectedItem();
                    Object objYear = comboYear.getSelectedItem();

                    // No comment is looked up before metadata is loaded or while either box has no
                    // selection.
                    if (metaData != null && objVar != null && objYear != null) {
                        int yyyy;
                        try {
                            // Year items are printed and parsed back; a non-numeric entry such as
                            // a blank placeholder becomes -1.
                            yyyy = Integer.parseInt(objYear.toString());
                        } catch (NumberFormatException e) {
                            yyyy = -1;
                        }
                        String comment = metaData.getDataComment(objVar.toString(), yyyy, -1);
                        labelComment.setText(comment);
                    }
                }

            }
        });

    }

    private MetaDatabase getMetaData() {
        if (metaData == null) {
            metaData = new MetaDatabase();
        }

        return (metaData);
    }

    /**
     * Loads the table of contents from filename and refills the variable box, which must already
     * exist; the constructor creates it. A changed selection then triggers the variable listener's
     * reload of countries and years.
     */
    public void setMetaData(String filename) {
        if (metaData == null) {
            getMetaData();
        }
        metaData.setTOC(filename, false);

        setComboVariableItems();
    }

    private JComboBox getComboCountry() {

        if (comboCountry == null) {
            comboCountry = new JComboBox<CountryItem>();
            // The popup shows at most nine rows before it scrolls.
            comboCountry.setMaximumRowCount(9);
            setComboCountryItems();

            comboCountry.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    SourceReceptorPanel.this.firePropertyChange(SELECTION_CHANGED, null, null);
                }
            });
        }
        return comboCountry;
    }

    /**
     * Rebuilds the country list from a classpath resource chosen by isHelcomCompilation. Lines
     * whose trimmed text starts with '#' are skipped; every other line needs at least two
     * comma-separated fields, code first then name, so " DE , Germany" becomes code "DE" and name
     * "Germany". A line with fewer fields, a blank line, or a missing resource throws, and the
     * handler appends a placeholder string after any countries already added.
     */
    private void setComboCountryItems() {
        // Disabled while the items are replaced.
        comboCountry.setEnabled(false);
        comboCountry.removeAllItems();

        Reader inp = null;
        try {
            InputStream stream;
            if (isHelcomCompilation) {
                stream = Nest.class.getResourceAsStream(Global.emepHelcomCountryList);
            } else {
                stream = Nest.class.getResourceAsStream(Global.emepCountryList);
            }
            inp = new InputStreamReader(stream);
            BufferedReader in = new BufferedReader(inp);
            String str = "";
            do {
                str = in.readLine();
                if (str != null && !str.trim().startsWith("#")) {
                    String[] pieces = str.split(",");
                    comboCountry.addItem(
                            new CountryItem(pieces[0].trim(),
                                            pieces[1].trim()));
                }
            } while (str != null);
            inp.close();
        }

        catch (Exception e) {
            // The placeholder is a String, not a CountryItem, so getMetaDataRow treats it as no
            // country and Request yields null.
            comboCountry.addItem("Set something meaningful...");
            (e).printStackTrace();
        }
        finally {
            if (inp != null) {
                try {
                    inp.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Rebuilding resets the choice to the first country, so each variable change with a
        // selection also resets the country.
        comboCountry.setSelectedIndex(0);
        comboCountry.setEnabled(true);
    }

    /**
     * Pairs a country code with its display name; toString returns the name, so the box shows
     * names while the code is what Request substitutes into the script command.
     */
    class CountryItem {
        String name = null;
        String code = null;

        public CountryItem(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }

        public String toString() {
            return getName();
        }
    }

    private JPanel getPanelComboBoxes() {

        if (panelComboBoxes == null) {
            panelComboBoxes = new JPanel();
            // Order matters: the year box reads the variable box's selection while filling, so the
            // variable box is created first.
            panelComboBoxes.add(getComboCountry(), null);
            panelComboBoxes.add(getComboVariable(), null);
            panelComboBoxes.add(getComboYear(), null);

        }
        return panelComboBoxes;
    }

    /**
     * Items are added before the listener is attached, so the first fill does not trigger a reload
     * of countries and years.
     */
    public JComboBox getComboVariable() {

        if (comboVariable == null) {
            comboVariable = new JComboBox<Object>();
            setComboVariableItems();

            comboVariable.addActionListener(new java.awt.event.ActionListener() {

                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // The selection is null while the list is being cleared; the country list is
                    // then left as it is.
                    if (comboVariable.getSelectedItem() != null) {
                        // A variable name containing "BSAP" selects Global.emepHelcomCountryList,
                        // any other name Global.emepCountryList.
                        isHelcomCompilation = (comboVariable.getSelectedItem().toString().contains("BSAP"));
                        setComboCountryItems();
                    }
                    setComboYearItems();
                    SourceReceptorPanel.this.firePropertyChange(SELECTION_CHANGED, null, null);
                }
            });
        }
        return comboVariable;
    }

    /**
     * Fills the variable box from the metadata's variable names, or with one placeholder before
     * metadata exists; comboVariable must already be created.
     */
    private void setComboVariableItems() {

        comboVariable.setEnabled(false);
        comboVariable.removeAllItems();

        if (metaData != null) {
            Object[] items = metaData.getVarNames(false);
            for (int i = 0; i < items.length; i++) {
                comboVariable.addItem(items[i]);
            }

        } else {
            comboVariable.addItem("Set something meaningful...");
        }

        comboVariable.setEnabled(true);
    }

    public JComboBox getComboYear() {

        if (comboYear == null) {
            comboYear = new JComboBox<Object>();

            YearComboBoxRenderer renderer = new YearComboBoxRenderer();
            comboYear.setRenderer(renderer);

            setComboYearItems();

            comboYear.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    SourceReceptorPanel.this.firePropertyChange(SELECTION_CHANGED, null, null);
                }
            });
        }
        return comboYear;
    }

    /**
     * Replaces the years with those available for the selected variable. With metadata but no
     * selected variable the list stays unchanged; without metadata a blank entry is appended so
     * the box has an item to select.
     */
    private void setComboYearItems() {

        comboYear.setEnabled(false);

        if (metaData != null) {
            Object selItem = comboVariable.getSelectedItem();
            if (selItem != null) {
                Object[] items = metaData.getYearsForVariable(comboVariable.getSelectedItem().toString());
                comboYear.removeAllItems();
                for (int i = 0; i < items.length; i++) {
                    comboYear.addItem(items[i]);
                }
            }
        } else {
            comboYear.addItem("     ");
        }

        // The list must hold at least one item, since setSelectedIndex rejects an index past the
        // end.
        comboYear.setSelectedIndex(0);
        comboYear.setEnabled(true);
    }

    private JLabel getLabelComment() {
        if (labelComment == null) {
            labelComment = new JLabel();
            // Non-empty text gives the label a line of height before any comment arrives, so the
            // layout keeps its size.
            labelComment.setText("   ");
            labelComment.setHorizontalAlignment(SwingConstants.CENTER);
        }
        return labelComment;

    }

    public JPanel getRequestPanel() {
        if (requestPanel == null) {
            requestPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            requestPanel.add(getProgressBar());
            requestPanel.add(getButtonRequest());
        }
        return requestPanel;
    }

    public JButton getButtonRequest() {
        if (buttonRequest == null) {
            buttonRequest = new JButton();
            buttonRequest.setText("Request");

            buttonRequest.addActionListener(new java.awt.event.ActionListener() {

                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // The old value is null, so listeners are notified even when the row is null.
                    SourceReceptorPanel.this.firePropertyChange(REQUEST_CLICKED, null, getMetaDataRow());

                }
            });
        }

        return buttonRequest;
    }

    private MetaDataRow getMetaDataRow() {
        Object selCountry = comboCountry.getSelectedItem();
        // Anything other than a CountryItem, such as the placeholder string, is passed on as null.
        return (getMetaDataRow((selCountry instanceof CountryItem) ? (CountryItem) selCountry : null));
    }

    /**
     * Returns null unless a variable, a year and a real country are selected. The year item is
     * cast to Integer, so year items must be Integer objects.
     */
    private MetaDataRow getMetaDataRow(CountryItem itemCountry) {

        MetaDataRow res = null;

        Object objVar = comboVariable.getSelectedItem();
        Object objYear = comboYear.getSelectedItem();

        if (objVar != null && objYear != null && itemCountry != null) {
            // The stored row for the variable and year is wrapped in a new MetaDataRow before its
            // fields are edited below.
            res = new MetaDataRow(metaData.getMetaDataRow(objVar.toString(), ((Integer) objYear).intValue(), -1));

            // replaceAll reads the country code as a replacement string, so codes must not contain
            // '$' or '\', which it treats specially.
            res.scriptCmd = res.scriptCmd.replaceAll("UNSPECIFIED", itemCountry.getCode());
            // The label is the country code, or "All" for a country whose name starts with "All",
            // then the variable and the formatted year; for code "DE", variable "V" and year 2000
            // it reads "DE: V, " followed by getStrYear(2000, true).
            res.setDataName(
                    ((itemCountry.getName().startsWith("All")) ? "All" : itemCountry.getCode())
                            + ": "
                            + objVar.toString()
                            + ", "
                            + EMEPUtils.getStrYear(((Integer) objYear).intValue(), true));

        }

        return res;
    }

    public MyJProgressBar getProgressBar() {
        if (progressBar == null) {
            progressBar = new MyJProgressBar();
        }
        return progressBar;
    }

    private JPanel getPanelHeader() {
        if (panelHeader == null) {
            panelHeader = new JPanel();
            FlowLayout layout = new FlowLayout(FlowLayout.CENTER);
            panelHeader.setLayout(layout);
            panelHeader.add(getLabelHeader());
        }
        return panelHeader;
    }

    private JLabel getLabelHeader() {
        if (labelHeader == null) {
            labelHeader = new JLabel();
            labelHeader.setText(" ");
        }
        return labelHeader;
    }

    public void setHeader(String header) {
        // Needs labelHeader, which the constructor creates through getPanelHeader.
        labelHeader.setText(header);
    }

    /**
     * Standalone launcher that shows the panel in a frame with the default source-receptor
     * metadata loaded.
     */
    public static void main(String args[]) {
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        SourceReceptorPanel panel = new SourceReceptorPanel();
        panel.setMetaData(Global.emepSourceReceptorMetadata);
        frame.setTitle("Query source-receptor data");
        frame.getContentPane().add(panel);
        frame.pack();
        frame.setVisible(true);
    }

}
