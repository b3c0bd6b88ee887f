/*
 * Builds a titled Swing panel where the user chooses automatic or manual vertical scaling and, in
 * manual mode, enters a minimum and a maximum in two spinners. The two grouped radio buttons share
 * one change listener, which enables the spinners only while the manual button is selected. Each
 * spinner has its own listener that drags the other spinner's value along, so the minimum never
 * exceeds the maximum. Callers read the range through isAutoScale, getMinValue and getMaxValue,
 * and they learn that the user has pressed Apply from an APPLY_CHANGES property change.
 */
package mare.riverinedata;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import mare.Global;
import mare.MyJButton;

/**
 *
 * A panel for setting the range of values shown on the vertical axis of a chart
 * (panel).
 *
 *
 */
public class VerticalAxisRangePanel extends JPanel {

    public static final String APPLY_CHANGES = "apply_changes";
    private final String[] buttonText = {"Automatic", "Manual"};
    JRadioButton[] rb = new JRadioButton[buttonText.length];
    private ButtonGroup group = null;
    //spinners
    SpinnerNumberModel spinMinModel = new SpinnerNumberModel(0.0, 0, 100000000, 1.0);
    SpinnerNumberModel spinMaxModel = new SpinnerNumberModel(0.0, 0, 100000000, 1.0);
    JSpinner spinMin = new JSpinner(spinMinModel);
    JSpinner spinMax = new JSpinner(spinMaxModel);
    public JButton btApply = new MyJButton("Apply");
    /**
     * A ChangeListener fires on any button-model change, such as rollover, press or selection, so
     * it recomputes the enabled state from the group's current selection each time.
     */
    ChangeListener rbChangeListener = new ChangeListener() {

        @Override
        public void stateChanged(ChangeEvent e) {
            spinMax.setEnabled(!isAutoScale());
            spinMin.setEnabled(!isAutoScale());
        };
    };

    public VerticalAxisRangePanel() {
        initPanel();
    }

    private void initPanel() {
        this.setBorder(BorderFactory.createTitledBorder("Vertical scale"));
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        //radiobuttons
        group = new ButtonGroup();
        JPanel pnButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (int i = 0; i < rb.length; i++) {
            rb[i] = new JRadioButton(buttonText[i]);
            rb[i].setActionCommand(buttonText[i]);
            rb[i].addChangeListener(rbChangeListener);
            group.add(rb[i]);
            pnButtons.add(rb[i]);
        }
        // This selection gives the group a non-null selection, which isAutoScale relies on. It
        // also fires rbChangeListener, so the spinners start disabled.
        rb[0].setSelected(true);
        this.add(pnButtons);

        //Create the spinners
        spinMax.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                // If max is lowered below min, min follows it down. The resulting change on the
                // min model does not bounce back, because the two values are then equal.
                if (spinMaxModel.getNumber().doubleValue() < spinMinModel.getNumber().doubleValue()) {
                    spinMinModel.setValue(spinMaxModel.getValue());
                }
            }
        });
        spinMin.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                // For example, with max at 10, setting min to 15 raises max to 15.
                if (spinMinModel.getNumber().doubleValue() > spinMaxModel.getNumber().doubleValue()) {
                    spinMaxModel.setValue(spinMinModel.getValue());
                }
            }
        });
        //Apply button
        btApply.setToolTipText(Global.getTip("fish.vertScale.btApply"));
        btApply.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Component.firePropertyChange skips its equality check when both values are null,
                // so this event is always delivered to listeners of APPLY_CHANGES.
                firePropertyChange(VerticalAxisRangePanel.APPLY_CHANGES, null, null);
            }
        });

        //Add the parts to the vertical axis panel
        JPanel pnMax = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnMax.add(new JLabel("Max. value:"));
        pnMax.add(spinMax);
        this.add(pnMax);
        JPanel pnMin = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnMin.add(new JLabel("Min. value:"));
        pnMin.add(spinMin);
        this.add(pnMin);

    }

    public boolean isAutoScale() {
        // "Automatic" contains "auto" and gives true, while "Manual" gives false.
        return (group.getSelection().getActionCommand().toLowerCase().indexOf("auto") >= 0);
    }

    public double getMinValue() {
        // In automatic mode the spinner values are ignored and 0.0 is returned.
        return isAutoScale() ? 0.0 : spinMinModel.getNumber().doubleValue();
    }

    public double getMaxValue() {
        // In automatic mode this returns -1.0, so callers get a maximum below the minimum of 0.0.
        return isAutoScale() ? -1.0 : spinMaxModel.getNumber().doubleValue();
    }

    public void setAutoScale(boolean auto) {
        // deselecting a grouped radio button has no effect, so select the other one
        rb[auto ? 0 : 1].setSelected(true);
    }
}
