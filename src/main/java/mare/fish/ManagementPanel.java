/*
 * Offers mutually exclusive management options as radio buttons, optionally with a juvenile
 * by-catch check box, and turns the choice into a scenario number. Option i (counting from 0) gets
 * action command i+1. getScenario reads the selected command and adds 3 when the check box is
 * shown and ticked, so the second option with by-catch gives 5.
 */
package mare.fish;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import mare.Global;
import mare.MyJCheckBox;
import mare.MyJRadioButton;

public class ManagementPanel extends JPanel{
  private String[] management = null;
  private String[] toolTipID = null;
  private String juvenileToolTipID = null;
  private JRadioButton rb[];
  private ButtonGroup group;
  private boolean showJuvenile = true;
  private JCheckBox chkJuvenileBycatch = null;

  public ManagementPanel(String[] management, String[] toolTipID, boolean showJuvenile,
                         String juvenileToolTipID){
    this.management = management;
    this.toolTipID = toolTipID;
    this.showJuvenile = showJuvenile;
    this.juvenileToolTipID = juvenileToolTipID;
    initPanel();
  }

  /**
   * management must have at least one entry and toolTipID at least as many entries as management,
   * since both are indexed per button.
   */
  private void initPanel() {
    //add one radio button per management option
    this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    rb = new JRadioButton[management.length];
    group = new ButtonGroup();
    for(int i = 0; i < rb.length; i++){
      rb[i] = new MyJRadioButton(management[i]);
      rb[i].setToolTipText(Global.getTip(toolTipID[i]));
      rb[i].setActionCommand(Integer.valueOf(i+1).toString());
      group.add(rb[i]);
      add(rb[i]);
    }
    // Preselecting the first option keeps group.getSelection() non-null in getScenario.
    rb[0].setSelected(true);
    if(showJuvenile)
      add(getChkJuvenaleBycatch());
  }

  public int getScenario(){
    int code = Integer.parseInt(group.getSelection().getActionCommand());
    if(showJuvenile)
      code += getChkJuvenaleBycatch().isSelected()? 3 : 0;
    return code;
  }

  /**
   * Created lazily and then kept, so getScenario reads the same box that initPanel added.
   */
  private JCheckBox getChkJuvenaleBycatch() {
    if(chkJuvenileBycatch == null){
      chkJuvenileBycatch = new MyJCheckBox("Juvenile by-catch");
      chkJuvenileBycatch.setSelected(false);
      chkJuvenileBycatch.setToolTipText(Global.getTip(juvenileToolTipID));
    }
    return chkJuvenileBycatch;
  }
}
