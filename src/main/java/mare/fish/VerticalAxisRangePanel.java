/*
 * Lets the user choose between automatic and manual vertical scaling and set the manual minimum
 * and maximum. The two radio buttons share rbChangeListener, which enables the spinners only in
 * manual mode. Each spinner's listener pushes the other spinner's value so that min never exceeds
 * max. Apply only fires APPLY_CHANGES with null values, so listeners must read the settings back
 * through isAutoScale, getMinValue and getMaxValue.
 */
package mare.fish;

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

public class VerticalAxisRangePanel
    extends JPanel {

  /**
   * Property name fired by Apply; it carries no data.
   */
  public static final String APPLY_CHANGES = "apply_changes";
  private final String[] buttonText = new String[] {
      "Automatic", "Manual"};
  JRadioButton[] rb = new JRadioButton[buttonText.length];
  private ButtonGroup group = null;
  /**
   * Both spinners range from 0 to 100000000 in steps of 1 and start at 0.
   */
  SpinnerNumberModel spinMinModel = new SpinnerNumberModel(0.0, 0.0,
      100000000., 1.0);
  SpinnerNumberModel spinMaxModel = new SpinnerNumberModel(0.0, 0.0,
      100000000., 1.0);
  JSpinner spinMin = new JSpinner(spinMinModel);
  JSpinner spinMax = new JSpinner(spinMaxModel);
  public JButton btApply = new MyJButton("Apply");
  /**
   * The mode is read from the selected button rather than from the event, so it works whichever
   * button changed.
   */
  ChangeListener rbChangeListener = new ChangeListener() {
    public void stateChanged(ChangeEvent e) {
      spinMax.setEnabled(!isAutoScale());
      spinMin.setEnabled(!isAutoScale());
    }
  };

  public VerticalAxisRangePanel() {
    initPanel();
  }

  private void initPanel() {
    this.setBorder(BorderFactory.createTitledBorder("Vertical scale"));
    this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    group = new ButtonGroup();
    JPanel pnButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    for (int i = 0; i < rb.length; i++) {
      rb[i] = new JRadioButton(buttonText[i]);
      // isAutoScale matches on this action command, so the Automatic label is what marks automatic
      // mode.
      rb[i].setActionCommand(buttonText[i]);
      rb[i].addChangeListener(rbChangeListener);
      group.add(rb[i]);
      pnButtons.add(rb[i]);
    }
    // Selecting Automatic here also triggers rbChangeListener, so both spinners start disabled.
    rb[0].setSelected(true);
    this.add(pnButtons);

    spinMax.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        // For example, with min 8, lowering max to 5 pulls min down to 5.
        if (spinMaxModel.getNumber().doubleValue() <
            spinMinModel.getNumber().doubleValue()) {
          spinMinModel.setValue(spinMaxModel.getValue());
        }
      }
    });
    spinMin.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        // Likewise, with max 5, raising min to 8 pushes max up to 8.
        if (spinMinModel.getNumber().doubleValue() >
            spinMaxModel.getNumber().doubleValue()) {
          spinMaxModel.setValue(spinMinModel.getValue());
        }
      }
    });

    btApply.setToolTipText(Global.getTip("fish.vertScale.btApply"));
    btApply.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        firePropertyChange(APPLY_CHANGES, null, null);
      }
    });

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
    // The command is matched case-insensitively for "auto"; only the Automatic button's command
    // contains it.
    return group.getSelection().getActionCommand().toLowerCase().indexOf("auto") >=
        0;
  }

  public double getMinValue() {
    // Automatic mode reports 0 whatever the spinner holds.
    return isAutoScale() ? 0 : spinMinModel.getNumber().doubleValue();
  }

  public double getMaxValue() {
    // Automatic mode reports -1 instead of the spinner value.
    return isAutoScale() ? -1 : spinMaxModel.getNumber().doubleValue();
  }

  public void setAutoScale(boolean auto) {
    // Index 0 is Automatic and 1 is Manual. Selecting a button runs rbChangeListener, so the
    // spinners' enabled state follows.
    rb[auto ? 0 : 1].setSelected(true);
  }

}
