/*
 * Edits a Palette in place through Swing controls. A radio pair picks rainbow or monochrome and
 * shows the matching editor card, and the two editors report new components as property changes.
 * Three number fields hold min, step and max, and buttons flip the palette or switch the log
 * scale. Each change is written straight into the current palette, and the strip below the editors
 * repaints from it. setPalette loads a palette under the isLoading flag, so the control events it
 * causes do not write half-loaded values back.
 */
package mare;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Editor for a {@link Palette}: rainbow or monochrome colours, min/step/max limits, flip, and
 * optionally a log-scale switch, a "use real Min/Max values" switch and a caller's button (e.g.
 * "Apply"). The palette given to {@link #setPalette(Palette)} is edited in place.
 */
public class PalettePanel extends JPanel {
    /**
     * Used both as radio-button labels and as card names in pnCards, so setRainbow can show a card
     * by the same string.
     */
    private static final String RAINBOW = "Rainbow";
    private static final String MONOCHROME = "Monochrome";

    /**
     * Set by the constructor's closing call to setPalette and replaced by later calls; the panel
     * changes this object rather than a copy.
     */
    private Palette palette = null;
    /** Components last shown by each editor, kept so the type can be switched back and forth. */
    private double[] rainbowComponents = {0.0, 0.7, 0.9};
    private double[] monochromeComponents = {50.0, 0.0, 0.0};
    /** True while setPalette fills the editors, so their events do not change the palette. */
    private boolean isLoading = false;

    private RainbowPanel rainbowPanel = new RainbowPanel();
    private MonochromePanel monochromePanel = new MonochromePanel();
    /**
     * Holds both colour editors; setRainbow switches between them by name.
     */
    private JPanel pnCards = new JPanel(new CardLayout());
    private JRadioButton rbRainbow = new JRadioButton(RAINBOW);
    private JRadioButton rbMonochrome = new JRadioButton(MONOCHROME);
    private JFormattedTextField tfMin = createNumberField();
    private JFormattedTextField tfStep = createNumberField();
    private JFormattedTextField tfMax = createNumberField();
    private MyJButton btFlipPalette = new MyJButton("Flip");
    /**
     * Both check boxes stay null unless the constructor asks for them, and every use checks for
     * null.
     */
    private JCheckBox chkLogScale = null;
    private JCheckBox chkRealMinMax = null;
    private PaletteStrip strip = new PaletteStrip();

    public PalettePanel(boolean hasLogScale) {
        this(hasLogScale, false, null);
    }

    public PalettePanel(boolean hasLogScale, Component buttonApply) {
        this(hasLogScale, false, buttonApply);
    }

    public PalettePanel(boolean hasLogScale, boolean hasRealMinMax) {
        this(hasLogScale, hasRealMinMax, null);
    }

    /**
     * @param hasLogScale show a "Log scale" check box
     * @param hasRealMinMax show a "Use real Min/Max values" check box (selected at start)
     * @param buttonApply component placed next to the flip button, or null
     */
    public PalettePanel(boolean hasLogScale, boolean hasRealMinMax, Component buttonApply) {
        // Rainbow, because the first component 0 is below 1. The limits give ten bands of 0.1 over
        // 0..1, and the flip makes min blue (hue 2/3) and max red.
        Palette defaultPalette = new Palette(0.0, 0.7, 0.9);
        defaultPalette.setFunctionLimits(0.0, 0.1, 1.0);
        defaultPalette.flip();

        setBorder(BorderFactory.createTitledBorder("Palette"));
        setLayout(new BorderLayout());
        Box box = Box.createVerticalBox();

        ButtonGroup group = new ButtonGroup();
        group.add(rbRainbow);
        group.add(rbMonochrome);
        // Switching type copies the stored components of the chosen type into the palette, so the
        // colour last edited in that editor comes back instead of the other type's values.
        ActionListener typeListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setRainbow(rbRainbow.isSelected());
                if (palette != null) {
                    palette.setColorComponents(rbRainbow.isSelected() ? rainbowComponents : monochromeComponents);
                    strip.repaint();
                }
            }
        };
        rbRainbow.addActionListener(typeListener);
        rbMonochrome.addActionListener(typeListener);
        JPanel pnType = new JPanel(new FlowLayout(FlowLayout.LEFT));
        pnType.add(rbRainbow);
        pnType.add(rbMonochrome);
        box.add(pnType);

        pnCards.add(rainbowPanel, RAINBOW);
        pnCards.add(monochromePanel, MONOCHROME);
        // The property name tells which editor sent the components; they go into that type's
        // stored copy and into the palette.
        PropertyChangeListener colorListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // Without this guard, the editor setters called by setPalette would write back
                // into the palette mid-load.
                if (isLoading) return;
                double[] components = (double[]) evt.getNewValue();
                if ("rainbow".equals(evt.getPropertyName())) {
                    System.arraycopy(components, 0, rainbowComponents, 0, 3);
                }
                else {
                    System.arraycopy(components, 0, monochromeComponents, 0, 3);
                }
                if (palette != null) {
                    palette.setColorComponents(components);
                    strip.repaint();
                }
            }
        };
        rainbowPanel.addPropertyChangeListener("rainbow", colorListener);
        monochromePanel.addPropertyChangeListener("monochrome", colorListener);
        box.add(pnCards);
        box.add(strip);

        // JFormattedTextField fires "value" on a commit or setValue, and each change rewrites all
        // three limits from the fields. It is suppressed while loading; otherwise setting tfMin
        // first would store the new min together with the old step and max.
        PropertyChangeListener limitsListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (!isLoading) applyLimits();
            }
        };
        tfMin.addPropertyChangeListener("value", limitsListener);
        tfStep.addPropertyChangeListener("value", limitsListener);
        tfMax.addPropertyChangeListener("value", limitsListener);
        JPanel pnLimits = new JPanel(new FlowLayout(FlowLayout.LEFT));
        pnLimits.add(new JLabel("Min"));
        pnLimits.add(tfMin);
        pnLimits.add(new JLabel("Step"));
        pnLimits.add(tfStep);
        pnLimits.add(new JLabel("Max"));
        pnLimits.add(tfMax);
        box.add(pnLimits);

        JPanel pnButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        btFlipPalette.setToolTipText(Global.getTip("PalettePanel.btFlipPalette"));
        btFlipPalette.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (palette != null) {
                    palette.flip();
                    strip.repaint();
                }
            }
        });
        pnButtons.add(btFlipPalette);
        if (hasLogScale) {
            chkLogScale = new JCheckBox("Log scale");
            chkLogScale.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (palette != null) {
                        palette.setLogScale(chkLogScale.isSelected());
                        strip.repaint();
                    }
                }
            });
            pnButtons.add(chkLogScale);
        }
        if (hasRealMinMax) {
            chkRealMinMax = new JCheckBox("Use real Min/Max values", true);
            pnButtons.add(chkRealMinMax);
        }
        if (buttonApply != null) {
            pnButtons.add(buttonApply);
        }
        box.add(pnButtons);
        add(box, BorderLayout.CENTER);

        // Called last, after the optional check boxes exist, because setPalette reads chkLogScale.
        setPalette(defaultPalette);
    }

    private static JFormattedTextField createNumberField() {
        // UK symbols make the decimal separator a point in any default locale. The pattern shows
        // up to six decimals, so 0.1234567 shows as 0.123457.
        JFormattedTextField field = new JFormattedTextField(new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.UK)));
        field.setColumns(6);
        field.setHorizontalAlignment(JFormattedTextField.RIGHT);
        return field;
    }

    /**
     * Keeps the radio pair and the visible card in step; it does not touch the palette.
     */
    private void setRainbow(boolean isRainbow) {
        rbRainbow.setSelected(isRainbow);
        rbMonochrome.setSelected(!isRainbow);
        ((CardLayout) pnCards.getLayout()).show(pnCards, isRainbow ? RAINBOW : MONOCHROME);
    }

    /**
     * Shows the palette and makes it the one edited by this panel.
     */
    public void setPalette(Palette palette) {
        // Must not be null, because getColorComponents is called on it right below.
        this.palette = palette;
        isLoading = true;
        try {
            double[] components = palette.getColorComponents();
            // The copy becomes the stored array of the palette's own type. The other type keeps
            // its last values, so switching type later restores them.
            if (palette.isRainbow()) rainbowComponents = components;
            else monochromeComponents = components;
            // Both editors are filled, so neither starts from its all-zero state.
            rainbowPanel.setColorComponents(rainbowComponents);
            monochromePanel.setColorComponents(monochromeComponents);
            setRainbow(palette.isRainbow());
            tfMin.setValue(palette.getMinValue());
            tfStep.setValue(palette.getStepValue());
            tfMax.setValue(palette.getMaxValue());
            if (chkLogScale != null) chkLogScale.setSelected(palette.isLogScale());
        }
        finally {
            isLoading = false;
        }
        strip.repaint();
    }

    /**
     * Returns the edited palette with the limits now in the fields.
     */
    public Palette getPalette() {
        // Text still being typed is not yet the field's value; committing it first makes the
        // returned limits match what the user sees.
        commit(tfMin);
        commit(tfStep);
        commit(tfMax);
        // Called even when the commits fire no value change, so the palette holds the fields'
        // current limits either way.
        applyLimits();
        // The same object given to setPalette, not a copy.
        return palette;
    }

    private void applyLimits() {
        // Empty or non-numeric fields count as 0 through getValue.
        palette.setFunctionLimits(getValue(tfMin), getValue(tfStep), getValue(tfMax));
        strip.repaint();
    }

    private static void commit(JFormattedTextField field) {
        try {
            field.commitEdit();
        }
        catch (ParseException e) {
            // The text is not a number: the last valid value stays.
        }
    }

    private static double getValue(JFormattedTextField field) {
        Object value = field.getValue();
        // DecimalFormat parses whole numbers as Long and others as Double, hence the Number test;
        // a null value reads as 0.
        return value instanceof Number ? ((Number) value).doubleValue() : 0.0;
    }

    /**
     * Outside setPalette, a new value here fires the value listener, so it goes straight into the
     * palette's limits.
     */
    public void setMinPalette(double value) {
        tfMin.setValue(value);
    }

    public double getMinPalette() {
        commit(tfMin);
        return getValue(tfMin);
    }

    public void setMaxPalette(double value) {
        tfMax.setValue(value);
    }

    public double getMaxPalette() {
        commit(tfMax);
        return getValue(tfMax);
    }

    public void setStepPalette(double value) {
        tfStep.setValue(value);
    }

    public double getStepPalette() {
        commit(tfStep);
        return getValue(tfStep);
    }

    /**
     * True when the "Use real Min/Max values" box exists and is selected.
     */
    public boolean useRealMinMaxValues() {
        // The panel only reports this box; callers decide what to do with it.
        return chkRealMinMax != null && chkRealMinMax.isSelected();
    }

    /**
     * Enables or disables editing of min and max.
     */
    public void setMinMaxEnabled(boolean isEnabled) {
        // Step stays editable.
        tfMin.setEnabled(isEnabled);
        tfMax.setEnabled(isEnabled);
    }

    /**
     * Strip showing the palette's colours from min (left) to max (right).
     */
    private class PaletteStrip extends JComponent {
        PaletteStrip() {
            setPreferredSize(new Dimension(200, 16));
            setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        }

        protected void paintComponent(Graphics g) {
            if (palette == null) return;
            int x0 = getInsets().left;
            int y0 = getInsets().top;
            int w = getWidth() - getInsets().left - getInsets().right;
            int h = getHeight() - getInsets().top - getInsets().bottom;
            double min = palette.getMinValue();
            double max = palette.getMaxValue();
            // Nothing is drawn when the insets leave no width.
            for (int i = 0; i < w; i++) {
                // Samples each pixel column at its centre: with w = 200 over 0..1, the first
                // column gets 0.0025 and the last 0.9975.
                double v = min + (max - min) * (i + 0.5) / w;
                // On a log scale the limits are exponents, so v is turned back into a plain value,
                // which getColorForFunction takes log10 of again. With limits 0..3, mid-strip
                // gives about 31.6.
                if (palette.isLogScale()) v = Math.pow(10.0, v);
                g.setColor(palette.getColorForFunction(v));
                g.drawLine(x0 + i, y0, x0 + i, y0 + h - 1);
            }
        }
    }
}
