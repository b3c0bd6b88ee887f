/*
 * Swing panel that collects a user name and password in two right-aligned label-and-field rows
 * stacked in a two-row grid; the getters read the current field contents, so callers see what the
 * user last typed, and the setters overwrite the fields.
 */
package mare.riverinedata;

import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class Account extends JPanel {
  
  JTextField tfUserName     = new JTextField(15);
  JPasswordField tfPassword = new JPasswordField(15);
  JLabel lbUserName         = new JLabel("User name");
  JLabel lbPassword         = new JLabel("Password");

  public Account() {
    try {
      jbInit();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * The fields are pre-filled before layout is built; any exception thrown here is caught and
   * printed by the constructor, which leaves a partly built panel.
   */
  void jbInit() throws Exception {
    setUserName("guest");
    setPassword("guest");
    setLayout(new GridLayout(2,1));
    JPanel pnUserName = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    pnUserName.add(lbUserName);
    pnUserName.add(tfUserName);
    JPanel pnPassword = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    pnPassword.add(lbPassword);
    pnPassword.add(tfPassword);
    add(pnUserName);
    add(pnPassword);
  }

  public String getUserName() {
    return tfUserName.getText();
  }

  public String getPassword() {
    // JPasswordField hands out a char array, which is turned into a new String on each call.
    return new String(tfPassword.getPassword());
  }

  public void setUserName(String userName) {
    tfUserName.setText(userName);
  }

  public void setPassword(String password) {
    tfPassword.setText(password);
  }
}
