/*
 * Provides a non-modal dialog for choosing a map variable, two result runs to compare and the
 * colour palette, with a Draw button that fires CONTROL_PANEL_DRAW so listeners read the
 * selections themselves. Each variable gets its own Palette, in an array whose indices match the
 * variable box, and changing the variable shows that palette in the palette panel. Both run boxes
 * are built from one results Vector. While the auto checkbox is on, calculateMinMaxPalette sets
 * every palette's limits from both runs' data; while it is off, the palette panel's own min and
 * max controls are enabled.
 */
package mare.balts;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import mare.Global;
import mare.Palette;
import mare.PalettePanel;
import mare.Utilities;

public class ControlPanel extends JDialog {
    public static final String CONTROL_PANEL_DRAW = "Control_panel_draw";
    private final JPanel contentPanel = new JPanel();
    JComboBox cbVariable = null;
    PalettePanel pnPalette = null;
    /**
     * One palette per variable item, at the same index as in cbVariable; replaced whenever the
     * variable list is rebuilt.
     */
    private Palette[] palettes = null;
    JComboBox cbFirstRun = null;
    JComboBox cbSecondRun = null;
    JButton btDraw = null;
    JCheckBox chkAutoMinMaxPalette = null;
    /**
     * Passed to ParseResults to choose which variable codes are offered; changed through
     * setExpertMode.
     */
    private boolean isExpertMode = false;
    /**
     * Source of both run boxes; created empty on demand when no Vector was given.
     */
    private Vector results = null;

    public ControlPanel() {
        super(Global.mainFrame, "");
        Utilities.removeMinMaxClose(this);
        InitPanel();
    }

    public ControlPanel(Vector results) {
        super(Global.mainFrame, "");
        Utilities.removeMinMaxClose(this);
        // Stored before InitPanel so the run boxes are built from this Vector.
        this.results = results;
        InitPanel();
    }

    /**
     * The palette panel is created before the variable box and the checkbox because both call into
     * it while they initialise.
     */
    private void InitPanel() {
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        setModal(false);
        setVisible(false);
        getContentPane().setLayout(new BorderLayout());
        contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        getContentPane().add(contentPanel, BorderLayout.NORTH);
        GridBagLayout gbl_contentPanel = new GridBagLayout();
        gbl_contentPanel.columnWidths = new int[]{197, 116, 96};
        gbl_contentPanel.rowHeights = new int[]{0, 0, 0, 0};
        gbl_contentPanel.columnWeights = new double[]{0.0, 1.0, 0.0};
        gbl_contentPanel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0};
        contentPanel.setLayout(gbl_contentPanel);
        pnPalette = new PalettePanel(false);
        pnPalette.setMinMaxEnabled(false);
        GridBagConstraints gbc_pnPalette = new GridBagConstraints();
        // The palette spans the first four rows of the first column, beside the variable, run and
        // button cells.
        gbc_pnPalette.gridheight = 4;
        gbc_pnPalette.insets = new Insets(0, 0, 5, 5);
        gbc_pnPalette.fill = GridBagConstraints.BOTH;
        gbc_pnPalette.gridx = 0;
        gbc_pnPalette.gridy = 0;
        contentPanel.add(pnPalette, gbc_pnPalette);
        GridBagConstraints gbc_cbVariable = new GridBagConstraints();
        gbc_cbVariable.anchor = GridBagConstraints.SOUTH;
        gbc_cbVariable.insets = new Insets(5, 0, 5, 5);
        gbc_cbVariable.fill = GridBagConstraints.HORIZONTAL;
        gbc_cbVariable.gridx = 1;
        gbc_cbVariable.gridy = 1;
        contentPanel.add(getCbVariable(), gbc_cbVariable);
        GridBagConstraints gbc_cbFirstRun = new GridBagConstraints();
        gbc_cbFirstRun.insets = new Insets(0, 0, 5, 5);
        gbc_cbFirstRun.fill = GridBagConstraints.HORIZONTAL;
        gbc_cbFirstRun.gridx = 1;
        gbc_cbFirstRun.gridy = 2;
        contentPanel.add(getCbFirstRun(), gbc_cbFirstRun);
        GridBagConstraints gbc_cbSecondRun = new GridBagConstraints();
        gbc_cbSecondRun.anchor = GridBagConstraints.NORTH;
        gbc_cbSecondRun.insets = new Insets(0, 0, 5, 5);
        gbc_cbSecondRun.fill = GridBagConstraints.HORIZONTAL;
        gbc_cbSecondRun.gridx = 1;
        gbc_cbSecondRun.gridy = 3;
        contentPanel.add(getCbSecondRun(), gbc_cbSecondRun);
        GridBagConstraints gbc_btDraw = new GridBagConstraints();
        gbc_btDraw.anchor = GridBagConstraints.SOUTH;
        gbc_btDraw.fill = GridBagConstraints.HORIZONTAL;
        gbc_btDraw.insets = new Insets(7, 0, 5, 5);
        gbc_btDraw.gridx = 2;
        gbc_btDraw.gridy = 1;
        contentPanel.add(getBtDraw(), gbc_btDraw);
        GridBagConstraints gbc_chkAutoMinMaxPalette = new GridBagConstraints();
        gbc_chkAutoMinMaxPalette.anchor = GridBagConstraints.WEST;
        gbc_chkAutoMinMaxPalette.gridwidth = 3;
        gbc_chkAutoMinMaxPalette.insets = new Insets(0, 0, 0, 5);
        gbc_chkAutoMinMaxPalette.gridx = 0;
        gbc_chkAutoMinMaxPalette.gridy = 4;
        contentPanel.add(getChkAutoMinMaxPalette(), gbc_chkAutoMinMaxPalette);
    }

    public JComboBox getCbVariable() {
        if (cbVariable == null) {
            cbVariable = new JComboBox<>();
            cbVariable.setPreferredSize(new Dimension(169, 25));
            // The list is filled before the listener is attached; setPalettes inside re-enters
            // getCbVariable, which returns the box already assigned.
            setCbVariableList();
            cbVariable.setSelectedIndex(0);
            cbVariable.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // The index is -1 while the list is being cleared, so no palette is looked up
                    // then.
                    if (cbVariable.getSelectedIndex() >= 0)
                        pnPalette.setPalette(palettes[cbVariable.getSelectedIndex()]);
                }
            });
        }
        return cbVariable;
    }

    /**
     * Rebuilds the variable list and a fresh palette array, replacing earlier palettes and any
     * limits calculated for them. At least one variable is needed, as index 0 is selected.
     */
    private void setCbVariableList() {
        cbVariable.removeAllItems();
        String[] vars = new ParseResults(isExpertMode).getVarCodeForMap();
        for (int i = 0; i < vars.length; i++) {
            cbVariable.addItem(vars[i]);
        }
        setPalettes();
        cbVariable.setSelectedIndex(0);
    }

    private void setPalettes() {
        int nVars = getCbVariable().getItemCount();
        palettes = new Palette[nVars];
        for (int i = 0; i < nVars; i++) {
            // Every variable starts from the same palette settings; calculateMinMaxPalette can
            // later give each its own limits.
            palettes[i] = new Palette(0.0, 0.7, 0.9);
            palettes[i].setFunctionLimits(12.0, 0.1, 140.0);
            palettes[i].flip();
        }
        // The first item is selected once the list is filled, so this shows palette 0 after a
        // rebuild.
        pnPalette.setPalette(palettes[cbVariable.getSelectedIndex()]);
    }

    public JComboBox getCbFirstRun() {
        if (cbFirstRun == null) {
            // Both run boxes are constructed from the same Vector returned by getResults.
            cbFirstRun = new JComboBox<>(getResults());
            cbFirstRun.setPreferredSize(new Dimension(169, 25));
        }
        return cbFirstRun;
    }

    public JComboBox getCbSecondRun() {
        if (cbSecondRun == null) {
            cbSecondRun = new JComboBox<>(getResults());
            cbSecondRun.setPreferredSize(new Dimension(169, 25));
        }
        return cbSecondRun;
    }

    private JButton getBtDraw() {
        if (btDraw == null) {
            btDraw = new JButton();
            btDraw.setText("Draw");
            btDraw.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // The event carries no values; listeners read the boxes and palettes
                    // themselves.
                    ControlPanel.this.firePropertyChange(CONTROL_PANEL_DRAW, null, null);
                }
            });
        }
        return btDraw;
    }

    private JCheckBox getChkAutoMinMaxPalette() {
        if (chkAutoMinMaxPalette == null) {
            // Starts selected, so the palette panel's manual min and max start disabled; the
            // listener keeps them enabled exactly while automatic limits are off.
            chkAutoMinMaxPalette = new JCheckBox("Automatically calculate Min and Max values for the palette", true);
            pnPalette.setMinMaxEnabled(!chkAutoMinMaxPalette.isSelected());
            chkAutoMinMaxPalette.addChangeListener(new javax.swing.event.ChangeListener() {
                public void stateChanged(javax.swing.event.ChangeEvent e) {
                    pnPalette.setMinMaxEnabled(!chkAutoMinMaxPalette.isSelected());
                }
            });
        }
        return chkAutoMinMaxPalette;
    }

    /**
     * Rebuilding the list resets the selection to the first variable and discards the old
     * palettes.
     */
    public void setExpertMode(boolean isExpertMode) {
        this.isExpertMode = isExpertMode;

        setCbVariableList();
    }

    public Vector getResults() {
        if (results == null) {
            results = new Vector();
        }
        return results;
    }

    /**
     * Replaces the field only; run boxes already created keep the Vector they were built from.
     */
    public void setResults(Vector results) {
        this.results = results;
    }

    /**
     * Moves both run boxes to the last result, then restores the first box's earlier choice if it
     * had one; with three results and the first box on index 0, the first ends on 0 and the second
     * on 2. With no results n - 1 is -1, which clears the selection. Both boxes must exist, which
     * InitPanel ensures.
     */
    public void refreshResults() {
        int n = cbFirstRun.getItemCount();
        int selectedFirst = cbFirstRun.getSelectedIndex();
        cbFirstRun.setSelectedIndex(n - 1);
        cbSecondRun.setSelectedIndex(n - 1);
        if (selectedFirst >= 0)
            cbFirstRun.setSelectedIndex(selectedFirst);
    }

    public Palette[] getPalettes() {
        return palettes;
    }

    /**
     * Arrays are indexed [variable][point]; each secondVars row must be at least as long as the
     * matching firstVars row, and there must be a palette for every variable row. For firstVars[0]
     * = {1, 5} and secondVars[0] = {3, 0}, palette 0 gets setFunctionLimits(0, 0.1, 5).
     */
    public void calculateMinMaxPalette(double[][] firstVars, double[][] secondVars) {
        if (chkAutoMinMaxPalette.isSelected()) {
            for (int iVar = 0; iVar < firstVars.length; iVar++) {
                double fMin = Double.MAX_VALUE;
                // These start values let the first element replace both; a row with no values
                // leaves them as they are.
                double fMax = -Double.MAX_VALUE;
                for (int i = 0; i < firstVars[iVar].length; i++) {
                    fMax = Math.max(fMax, firstVars[iVar][i]);
                    fMax = Math.max(fMax, secondVars[iVar][i]);
                    fMin = Math.min(fMin, firstVars[iVar][i]);
                    fMin = Math.min(fMin, secondVars[iVar][i]);
                }
                palettes[iVar].setFunctionLimits(fMin, 0.1, fMax);
            }
            // Refreshes the displayed palette for the current variable.
            pnPalette.setPalette(palettes[cbVariable.getSelectedIndex()]);
        }
    }

    /**
     * Standalone launcher that shows the dialog on its own.
     */
    public static void main(String[] args) {
        try {
            ControlPanel dialog = new ControlPanel();
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialog.setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
