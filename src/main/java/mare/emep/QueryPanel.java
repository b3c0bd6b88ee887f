/*
 * Builds the Swing form for choosing an EMEP report, compound group, variable, time resolution and
 * date, and turns the choice into a request. Choosing a report builds a MetaDatabase from its
 * catalog URL, and the year and variable lists are refilled from it. Compound and period changes
 * refill the variables, a period change also refills the years, and a year or month change
 * rebuilds the day list. The panel reports to outside code only through property change events,
 * the last one carrying a MetaDataRow. Components are made lazily by their getters, and because
 * the header combos are built before the others, the refill methods check for combos and metadata
 * that may not exist yet.
 */
package mare.emep;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.time.Month;
import java.time.Year;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

import mare.BrowserLauncher;
import mare.Global;
import mare.MyJProgressBar;

import ucar.nc2.Variable;

/**
 * A panel for selecting EMEP data and issuing a request for it.
 */
public class QueryPanel extends JPanel {

    /**
     * Property names passed to firePropertyChange; outside code registers listeners for them on
     * this panel.
     */
    public static final String REQUEST_CLICKED = "RequestClicked";
    public static final String VALIDATE_IS_NEEDED = "ValidateIsNeeded";
    public static final String COMPAUNDS_CHANGED = "CompaundsChanged";

    /**
     * Stays null until a report is chosen or setMetaData is called; every refill step checks it
     * and its isEmpty flag first.
     */
    private MetaDatabase metaData = null;

    private JPanel panelComboBoxes = null;
    private JComboBox<String> comboReport = null;
    private JComboBox<String> comboCompaunds = null;
    private JComboBox<String> comboVariable = null;
    private JComboBox<String> comboTimePeriod = null;
    private JComboBox<Integer> comboYear = null;
    private JComboBox<String> comboMonth = null;
    private JComboBox<Integer> comboDay = null;

    private JTextPane commentLines = null;

    private JPanel requestPanel = null;
    private JButton buttonRequest = null;
    private MyJProgressBar progressBar = null;

    private JPanel panelHeader=null;

    public QueryPanel() {
        GridBagLayout layout = new GridBagLayout();
        this.setLayout(layout);
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;

        this.add(getPanelHeader(), c);
        this.add(getPanelComboBoxes(), c);
        this.add(getCommentLines(), c);
        this.add(getRequestPanel(), c);
    }

    /**
     * Replaces the metadata with a fresh MetaDatabase built from the catalog URL. The combos are
     * refilled only once comboYear exists and the database has content; otherwise they keep their
     * current items. A call made before comboYear exists only stores the database.
     */
    public void setMetaData(String catalog_url) {
        metaData = new MetaDatabase(catalog_url);

        if (comboYear != null && metaData != null && !metaData.isEmpty) {
            setComboYearItems();
            setComboVariableItems();
        }
    }

    /**
     * Created lazily and exposed so the code that handles a request can show progress in this
     * panel.
     */
    public MyJProgressBar getProgressBar() {
        if (progressBar == null) {
            progressBar = new MyJProgressBar();
        }
        return progressBar;
    }

    /**
     * getComboVariable runs before getComboTimePeriod here, so setComboVariableItems can run while
     * comboTimePeriod is still null and must treat that as the first period.
     */
    private JPanel getPanelComboBoxes() {
        if (panelComboBoxes == null) {
            panelComboBoxes = new JPanel();
            panelComboBoxes.add(getComboVariable(), null);
            panelComboBoxes.add(getComboTimePeriod(), null);
            panelComboBoxes.add(getComboYear(), null);
            panelComboBoxes.add(getComboMonth(), null);
            panelComboBoxes.add(getComboDay(), null);
        }

        return panelComboBoxes;
    }

    /**
     * Lists the report labels in emepReporting order. Selecting a report looks up its catalog URL
     * and loads it through setMetaData.
     */
    JComboBox getComboReport() {
        if (comboReport == null) {
            comboReport = new JComboBox<>();
            for (String report : Opendap_emep.emepReporting.keySet()) {
                comboReport.addItem(report);
            }
            comboReport.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        String report = (String) (e.getItem());
                        String catalog_url = Opendap_emep.emepReporting.get(report);
                        setMetaData(catalog_url);
                    }
                }
            });
            comboReport.setSelectedIndex(0);
        }

        return comboReport;
    }

    /**
     * The listener is attached before the items are added, so the first addItem, which selects the
     * first entry, already runs it. At that point comboVariable is still null, and
     * setComboVariableItems returns without work.
     */
    private JComboBox getComboCompaunds() {
        if (comboCompaunds == null) {
            comboCompaunds = new JComboBox<>();

            comboCompaunds.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        setComboVariableItems();
                        // The new value is the MetaDatabase.compaunds entry at the same index as
                        // the selected label, so the three labels must stay in the same order as
                        // that array.
                        firePropertyChange(COMPAUNDS_CHANGED, null, MetaDatabase.compaunds[comboCompaunds.getSelectedIndex()]);
                    }
                }
            });
            comboCompaunds.setEnabled(false);
            comboCompaunds.addItem("Gases and Aerosols in Air");
            comboCompaunds.addItem("Ground Level Ozone");
            comboCompaunds.addItem("Deposition");
            comboCompaunds.setEnabled(true);
        }

        return comboCompaunds;
    }

    private JComboBox getComboVariable() {
        if (comboVariable == null) {
            comboVariable = new JComboBox<>();
            setComboVariableItems();
        }

        return comboVariable;
    }

    /**
     * The item order (annual, monthly, daily) matches the MetaDatabase.typeOfData indexes used by
     * the refill methods and the request button.
     */
    private JComboBox getComboTimePeriod() {
        if (comboTimePeriod == null) {
            comboTimePeriod = new JComboBox<>();
            comboTimePeriod.addItem("annual");
            comboTimePeriod.addItem("monthly");
            comboTimePeriod.addItem("daily");
            comboTimePeriod.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    int selectedIndex = comboTimePeriod.getSelectedIndex();
                    // Month is enabled for monthly and daily data, and day only for daily, e.g.
                    // index 1 (monthly) enables month and disables day.
                    getComboMonth().setEnabled(selectedIndex != 0);
                    getComboDay().setEnabled(selectedIndex == 2);
                    setComboVariableItems();
                    setComboYearItems();
                }
            });
        }

        return comboTimePeriod;
    }

    private JComboBox getComboYear() {
        if (comboYear == null) {
            comboYear = new JComboBox<>();
            comboYear.setEnabled(false);
            comboYear.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (comboMonth != null) {
                        // Re-selecting the month rebuilds the day list for the new year; the
                        // chosen day stays if the new list has it.
                        Object day = getComboDay().getSelectedItem();
                        comboMonth.setSelectedIndex(comboMonth.getSelectedIndex());
                        getComboDay().setSelectedItem(day);
                    }
                }
            });
        }

        return comboYear;
    }

    /**
     * Fills the variable list from the metadata for the selected compound group and period. For
     * example, compound index 2 with period index 1 reads getVariables(compaunds[2],
     * typeOfData[1]) and adds its keys in iteration order. The first entry is then selected and
     * VALIDATE_IS_NEEDED is fired with no values, so listeners react to the event name alone.
     */
    private void setComboVariableItems() {
        if (metaData != null && !metaData.isEmpty && comboVariable != null) {
            int i = comboTimePeriod != null ? comboTimePeriod.getSelectedIndex() : 0;
            Set<String> items = metaData.getVariables(MetaDatabase.compaunds[comboCompaunds.getSelectedIndex()], MetaDatabase.typeOfData[i]).keySet();

            comboVariable.setEnabled(false);
            comboVariable.removeAllItems();
            for (String item : items) {
                comboVariable.addItem(item);
            }
            comboVariable.setSelectedIndex(0);
            comboVariable.setEnabled(true);

            firePropertyChange(VALIDATE_IS_NEEDED, null, null);
        }
    }

    /**
     * Fills the years available for the selected period. comboTimePeriod is not null-checked
     * because comboYear, which setMetaData requires, is built after it. Selecting index 0 runs the
     * year listener, which rebuilds the day list for the first year.
     */
    private void setComboYearItems() {
        if (metaData != null && !metaData.isEmpty) {
            Set<Integer> items = metaData.getYears(MetaDatabase.typeOfData[comboTimePeriod.getSelectedIndex()]);

            comboYear.setEnabled(false);
            comboYear.removeAllItems();
            for (Integer item : items) {
                comboYear.addItem(item);
            }
            comboYear.setSelectedIndex(0);
            comboYear.setEnabled(true);
        }
    }

    /**
     * Built from an array, so no action event fires at creation; the day list keeps its initial 31
     * entries until a month or year is selected.
     */
    private JComboBox getComboMonth() {
        if (comboMonth == null) {
            String[] items = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
            comboMonth = new JComboBox<>(items);
            comboMonth.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    int selectedIndex = comboMonth.getSelectedIndex();
                    // An empty year combo gives null here. A year change also rebuilds the day
                    // list through this listener.
                    Object selectedYear = getComboYear().getSelectedItem();
                    // With no year selected the month is treated as a leap year, so February lists
                    // 29 days; with 2021 it lists 28 and with 2020 it lists 29.
                    boolean leap = selectedYear == null || Year.isLeap(Integer.valueOf(selectedYear.toString()));
                    Month month = Month.of(selectedIndex + 1);

                    // The list is cleared and refilled, so the first added day becomes the
                    // selection; the year listener restores the earlier day afterwards.
                    getComboDay().removeAllItems();
                    for (int i = 1; i <= month.length(leap); i++) {
                        getComboDay().addItem(i);
                    }
                }
            });
        }

        return comboMonth;
    }

    /**
     * Starts with 31 days so a date can be chosen before any month event rebuilds the list.
     */
    private JComboBox<Integer> getComboDay() {
        if (comboDay == null) {
            comboDay = new JComboBox<>();
            for (int i = 1; i <= 31; i++) {
                comboDay.addItem(i);
            }
        }

        return comboDay;
    }

    /**
     * Returns a read-only, centered HTML pane for notes that setCommentLines supplies, in which
     * links open in a browser.
     */
    private JTextPane getCommentLines() {

        if (commentLines == null) {
           commentLines = new JTextPane();
            commentLines.setContentType("text/html");
            commentLines.setEditable(false);
            // Two lines of sample text fix the preferred size at two text lines, so later text
            // does not resize the layout; the pane is then cleared.
            commentLines.setText("<html>MMM<br>MMMMM</html>");
            commentLines.setPreferredSize(commentLines.getPreferredSize());
            commentLines.setText("");
            Font font=UIManager.getFont("Label.font");
            // The HTML body uses the Look and Feel's label font, so the notes match the
            // surrounding labels.
            String bodyRule = "body { text-align: center; font-family: " + font.getFamily() + "; " + "font-size: " + font.getSize() + "pt; }";
            ((HTMLDocument)commentLines.getDocument()).getStyleSheet().addRule(bodyRule);
            commentLines.setFocusable(false);
            // Copies a plain label's background so the pane looks like a label rather than a text
            // field.
            commentLines.setBackground(new JLabel("ttt").getBackground());
            commentLines.addHyperlinkListener(new HyperlinkListener() {
                public void hyperlinkUpdate(HyperlinkEvent e) {
                    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                        JTextPane pane = (JTextPane) e.getSource();
                        // Frame links are handed to the HTML document; any other link is opened in
                        // the system browser, and a failure shows a dialog with the URL.
                        if (e instanceof HTMLFrameHyperlinkEvent) {
                            HTMLFrameHyperlinkEvent  evt = (HTMLFrameHyperlinkEvent)e;
                            HTMLDocument doc = (HTMLDocument)pane.getDocument();
                            doc.processHTMLFrameHyperlinkEvent(evt);
                        } else {
                            try {
                                BrowserLauncher.openURL(e.getURL().toString());
                            } catch (Exception ex) {
                                JOptionPane.showMessageDialog(Global.mainFrame, "Unable to locate browser. \n"+ e.getURL().toString(), "", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    }
                }
            });
        }

        return commentLines;
    }

    void setCommentLines(String text) {
        getCommentLines().setText(text);
    }

    private JPanel getRequestPanel() {

        if (requestPanel == null) {
            requestPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            requestPanel.add(getProgressBar());
            requestPanel.add(getButtonRequest());
        }

        return requestPanel;
    }

    /**
     * The request handler reads every combo directly, so metadata must be loaded before it is
     * clicked. The month is index+1, e.g. "Mar" gives 3, and is never null. Month and day are read
     * even when their combos are disabled for annual or monthly data, so the row always carries a
     * full date.
     */
    public JButton getButtonRequest() {
        if (buttonRequest == null) {
            buttonRequest = new JButton();
            buttonRequest.setText("Request");
            buttonRequest.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String periodOfTime = MetaDatabase.typeOfData[comboTimePeriod.getSelectedIndex()];
                    String varName = (String)comboVariable.getSelectedItem();
                    Integer year = (Integer)comboYear.getSelectedItem();
                    Integer month = Integer.valueOf(comboMonth.getSelectedIndex())+1;
                    Integer day = (Integer)comboDay.getSelectedItem();

                    if (varName != null && year != null && month != null && day != null) {

                        // The file name comes from the table of contents for the period, keyed by
                        // year, and the Variable from the selected compound group and period,
                        // keyed by the label shown in the combo.
                        String ncFileName = metaData.getTOC(periodOfTime).get(year);
                        Variable var = metaData.getVariables(MetaDatabase.compaunds[comboCompaunds.getSelectedIndex()], periodOfTime ).get(varName);
                        MetaDataRow row = new MetaDataRow(year, month,day, periodOfTime, ncFileName, var.getFullName(), var.getUnitsString(), varName,"");
                        // The MetaDataRow goes out as the new value of REQUEST_CLICKED; this panel
                        // does not load any data itself.
                        firePropertyChange(REQUEST_CLICKED, null, row);
                    }
                }
            });
        }
        return buttonRequest;
    }

    private JPanel getPanelHeader(){
        if(panelHeader==null){
            panelHeader=new JPanel();
            FlowLayout layout=new FlowLayout(FlowLayout.LEFT);
            panelHeader.setLayout(layout);
            panelHeader.add(new JLabel("EMEP Status Report"));
            panelHeader.add(getComboReport());
            panelHeader.add(new JLabel("Compounds"));
            panelHeader.add(getComboCompaunds());
        }
        return panelHeader;
    }

    /**
     * Shows the panel alone in a frame. The explicit setMetaData call runs after every combo
     * exists, so the year and variable lists are filled for the first report.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        QueryPanel panel = new QueryPanel();
        panel.setMetaData(Opendap_emep.emepReporting.get((String) panel.getComboReport().getSelectedItem()));

        frame.setTitle("Query EMEP opendap data");
        frame.getContentPane().add(panel);
        frame.pack();
        frame.setVisible(true);
    }
}
