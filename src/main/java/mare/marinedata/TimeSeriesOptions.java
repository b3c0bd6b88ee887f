/*
 * Builds an options panel with a palette editor on the left and, on the right, a depth range with
 * a "use real values" checkbox and a maximum-gap field in days. Palette accessors forward to the
 * PalettePanel, and the aligned variants snap the palette bounds outward to multiples of the
 * palette step. Depth and gap getters commit any pending text before reading, so values typed but
 * not yet confirmed are used. The checkbox starts selected and, while selected, disables the
 * min/max depth fields; leaving either depth field warns if min exceeds max.
 */
package mare.marinedata;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.FocusEvent;
import java.text.DecimalFormat;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import mare.Palette;
import mare.PalettePanel;

public class TimeSeriesOptions extends JPanel {
    /**
     * Created lazily by their getters; the constructor's call chain builds all of them before any
     * public accessor below dereferences one.
     */
    private JFormattedTextField fieldMinDepth = null;
    private JFormattedTextField fieldMaxDepth = null;
    private JFormattedTextField fieldMaxGap = null;
    private JPanel panelMaxGap = null;
    private JPanel panelDepth = null;
    private JCheckBox chkUseRealDepth = null;
    private PalettePanel palettePanel = null;

    public TimeSeriesOptions() {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        palettePanel = new PalettePanel(false, true);
        JPanel pnLeft = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        pnLeft.add(palettePanel);
        add(pnLeft);
        Box boxOptions = Box.createVerticalBox();
        boxOptions.add(getPanelDepth());
        boxOptions.add(getPanelMaxGap());
        JPanel pnRight = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        pnRight.add(boxOptions);
        add(pnRight);
        // Must come after getPanelDepth(), which creates the checkbox and both depth fields;
        // called earlier it would throw a NullPointerException. With the checkbox selected by
        // default, both fields start disabled.
        setMinMaxEnabled(!useRealDepthBoundary());
    }

    private JPanel getPanelDepth() {
        if (panelDepth == null) {
            panelDepth = new JPanel(new GridLayout(0, 1));
            panelDepth.setBorder(BorderFactory.createTitledBorder("Depth range"));
            JPanel pnDepthRange = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            pnDepthRange.add(new JLabel("Min"));
            pnDepthRange.add(getFieldMinDepth());
            pnDepthRange.add(new JLabel("Max"));
            pnDepthRange.add(getFieldMaxDepth());
            panelDepth.add(pnDepthRange);
            panelDepth.add(getChkUseRealDepth());
        }
        return panelDepth;
    }

    private JPanel getPanelMaxGap() {
        if (panelMaxGap == null) {
            panelMaxGap = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            panelMaxGap.add(new JLabel("Max gap (days)"));
            panelMaxGap.add(getFieldMaxGap());
        }
        return panelMaxGap;
    }

    /**
     * The listener keeps the depth fields disabled exactly while the box is ticked, mirroring the
     * constructor's initial call.
     */
    public JCheckBox getChkUseRealDepth() {
        if (chkUseRealDepth == null) {
            chkUseRealDepth = new JCheckBox("Use real Min/Max values");
            chkUseRealDepth.setSelected(true);
            chkUseRealDepth.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    setMinMaxEnabled(!useRealDepthBoundary());
                }
            });
        }
        return chkUseRealDepth;
    }

    /**
     * Reads the field directly, so it relies on the constructor having built the checkbox through
     * getPanelDepth().
     */
    public boolean useRealDepthBoundary() {
        return chkUseRealDepth.isSelected();
    }

    /**
     * Callers pass the inverse of the checkbox state, so true here means the user supplies the
     * bounds by hand.
     */
    public void setMinMaxEnabled(boolean isEnabled) {
        fieldMinDepth.setEnabled(isEnabled);
        fieldMaxDepth.setEnabled(isEnabled);
    }

    private JFormattedTextField getFieldMinDepth() {
        if (fieldMinDepth == null) {
            fieldMinDepth = new JFormattedTextField(new DecimalFormat("0.0"));
            fieldMinDepth.setColumns(4);
            fieldMinDepth.setHorizontalAlignment(JTextField.RIGHT);
            fieldMinDepth.addFocusListener(new java.awt.event.FocusAdapter() {
                public void focusLost(java.awt.event.FocusEvent e) {
                    tfMinMaxDepth_focusLost(e);
                }
            });
            // Default lower bound; the "0.0" format shows it as "0.0".
            fieldMinDepth.setValue(0d);
        }
        return fieldMinDepth;
    }

    private JFormattedTextField getFieldMaxDepth() {
        if (fieldMaxDepth == null) {
            fieldMaxDepth = new JFormattedTextField(new DecimalFormat("0.0"));
            fieldMaxDepth.setColumns(4);
            fieldMaxDepth.setHorizontalAlignment(JTextField.RIGHT);
            fieldMaxDepth.addFocusListener(new java.awt.event.FocusAdapter() {
                public void focusLost(java.awt.event.FocusEvent e) {
                    tfMinMaxDepth_focusLost(e);
                }
            });
            // Default upper bound, shown as "150.0".
            fieldMaxDepth.setValue(150d);
        }
        return fieldMaxDepth;
    }

    private JFormattedTextField getFieldMaxGap() {
        if (fieldMaxGap == null) {
            fieldMaxGap = new JFormattedTextField(new DecimalFormat("0"));
            fieldMaxGap.setColumns(3);
            fieldMaxGap.setHorizontalAlignment(JTextField.RIGHT);
            // Starts as an Integer; after commitEdit the DecimalFormat may store a Long or a
            // Double, so getMaxGap() casts to Number.
            fieldMaxGap.setValue(60);
        }
        return fieldMaxGap;
    }

    public Palette getPalette() {
        return palettePanel.getPalette();
    }

    public boolean useRealMinMaxPaletteValues() {
        return palettePanel.useRealMinMaxValues();
    }

    public void setMinPalette(double val) {
        palettePanel.setMinPalette(val);
    }

    public double getMinPalette() {
        return palettePanel.getMinPalette();
    }

    /**
     * Floors to the step below, e.g. min 3.7 with step 2 gives floor(1.85) = 1, so 2.0; a min
     * already on a multiple is unchanged.
     */
    public double getMinPaletteAligned() {
        double fStep = palettePanel.getStepPalette();
        return Math.floor(getMinPalette() / fStep) * fStep;
    }

    public void setMaxPalette(double val) {
        palettePanel.setMaxPalette(val);
    }

    public double getMaxPalette() {
        return palettePanel.getMaxPalette();
    }

    /**
     * Ceils to the step above, e.g. max 9.1 with step 2 gives ceil(4.55) = 5, so 10.0, so the
     * aligned range always encloses the real one.
     */
    public double getMaxPaletteAligned() {
        double fStep = palettePanel.getStepPalette();
        return Math.ceil(getMaxPalette() / fStep) * fStep;
    }

    public void setStepPalette(double val) {
        palettePanel.setStepPalette(val);
    }

    public double getStepPalette() {
        return palettePanel.getStepPalette();
    }

    public void setMinDepth(double val) {
        fieldMinDepth.setValue(val);
    }

    /**
     * commitEdit parses the current text into the value; on a ParseException the trace is printed
     * and the last valid value is returned instead. The parser may yield a Long or a Double, hence
     * the Number cast.
     */
    public double getMinDepth() {
        try {
            fieldMinDepth.commitEdit();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return ((Number) fieldMinDepth.getValue()).doubleValue();
    }

    public void setMaxDepth(double val) {
        fieldMaxDepth.setValue(val);
    }

    public double getMaxDepth() {
        try {
            fieldMaxDepth.commitEdit();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return ((Number) fieldMaxDepth.getValue()).doubleValue();
    }

    public void setMaxGap(int val) {
        fieldMaxGap.setValue(val);
    }

    /**
     * Same commit-then-read pattern; intValue truncates a parsed fraction, e.g. typed "7.5" gives
     * 7.
     */
    public int getMaxGap() {
        try {
            fieldMaxGap.commitEdit();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return ((Number) fieldMaxGap.getValue()).intValue();
    }

    /**
     * Shared by both depth fields; the getters commit both texts first, so typing min 200 with max
     * 150 shows the error. The typed values are left as they are.
     */
    void tfMinMaxDepth_focusLost(FocusEvent e) {
        if (getMinDepth() > getMaxDepth()) {
            JOptionPane.showMessageDialog(this, "Min value has to be less then max value", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
}
