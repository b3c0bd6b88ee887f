/*
 * Builds the module's workspace: a horizontal split with the graph over the data panel on the left
 * and the request form over the results on the right, plus an Options menu. The child panels are
 * not linked to each other, except that the data panel holds the graphic panel; this panel relays
 * their property change events. A received run goes from the request panel to the result panel,
 * and a draw request goes from the results to the data panel. The result tab index and the data
 * panel's view toggle are kept in step in both directions. The module menu is added to the global
 * menu bar while the panel is shown and removed when it is hidden.
 */
package mare.fish;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import mare.Global;
import mare.MyJCheckBoxMenuItem;
import mare.MyJMenuItem;
import mare.Utilities;

public class MainPanel extends JPanel{
  RequestPanel pnRequest = new RequestPanel();
  ResultPanel pnResult = new ResultPanel();
  GraphicPanel pnGraphic = new GraphicPanel();
  DataPanel pnData = new DataPanel();

  JSplitPane splitMain, splitLeft, splitRight;

  //menu
  JMenuBar menuBar = null;
    JMenu mnOptions = null;
      JMenuItem chkShowBackground = null;


  public MainPanel() {
    initPanel();
  }

  private void initPanel(){
    pnData.setGraphicPanel(pnGraphic);
    this.setLayout(new BorderLayout());

    //set up split panes
    splitMain = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    splitLeft = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    splitRight = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    splitLeft.add(pnGraphic);
    splitLeft.add(pnData);
    splitRight.add(new JScrollPane(pnRequest));
    splitRight.add(pnResult);

    splitMain.add(splitLeft);
    splitMain.add(splitRight);
    add(splitMain, BorderLayout.CENTER);

    this.addComponentListener(new ComponentListener(){
      private boolean isFirstShow = true;

      public void componentHidden(ComponentEvent e){
        Utilities.clearModuleMenuBar();
      }

      public void componentMoved(ComponentEvent ce){
      }

      public void componentResized(ComponentEvent ce){
      }

      public void componentShown(ComponentEvent ce){
        Utilities.addModuleMenuBar(menuBar);
        Global.zoomPanel.setVisible(false);
        // Proportional divider locations only take effect once the split panes are displayed, so
        // they are set on first show; later user adjustments are kept. The frame is laid out with
        // the module menu and without the zoom panel first: a later resize would spread its change
        // over the old divider positions instead.
        if(isFirstShow){
          Global.mainFrame.validate();
          Dimension d = pnRequest.getPreferredSize();
          splitMain.setDividerLocation(0.5);
          // The right divider leaves the request form its preferred height plus 40 pixels; the
          // other two are proportional, giving half the width to each side and three quarters of
          // the left height to the graph.
          splitRight.setDividerLocation(d.height + 40);
          splitLeft.setDividerLocation(0.75);
          isFirstShow = false;
        }
      }
    });
    //listen to pnRequest
    pnRequest.addPropertyChangeListener(new PropertyChangeListener(){
      public void propertyChange(PropertyChangeEvent evt){
        // The new value must be an ArrayList or the cast fails.
        if(evt.getPropertyName().equals("DataReceived")){
          pnResult.addRunResult((ArrayList)evt.getNewValue());
        }
      }
    });

    //listen to pnResult
    pnResult.addPropertyChangeListener(new PropertyChangeListener(){
      public void propertyChange(PropertyChangeEvent evt){
        if(evt.getPropertyName().equalsIgnoreCase("btDrawClicked")){
          // A draw request carries an Object[] that is handed unchanged to the data panel.
          pnData.setData((Object[])evt.getNewValue());
        }else if(evt.getPropertyName().equalsIgnoreCase("tpResult")){
          // Any result tab other than index 0 selects the view toggle; the handler below maps it
          // back the other way.
          pnData.btChangeView.setSelected(((Integer)evt.getNewValue()).intValue() != 0);
        }
      }
    });

    //listen to pnData
    pnData.addPropertyChangeListener(new PropertyChangeListener(){
      public void propertyChange(PropertyChangeEvent evt){
        if(evt.getPropertyName().equalsIgnoreCase("btChangeView")){
          // Toggle on shows result tab 1 and toggle off shows tab 0, matching the mapping above.
          if(((Boolean)evt.getNewValue()).booleanValue())
            pnResult.tpResult.setSelectedIndex(1);
          else
            pnResult.tpResult.setSelectedIndex(0);
        }
      }
    });
    //--------------------  set up menubar ----------------------------------
    menuBar = new JMenuBar();
    mnOptions = new JMenu("Options");
    mnOptions.setMnemonic('O');
    JMenuItem miOptions = new MyJMenuItem();
    miOptions.setMnemonic('v');
    miOptions.setIcon(Global.optionsIcon);
    miOptions.setText("Vertical scale ...");
    miOptions.setToolTipText(Global.getTip("fish.menu.options"));
    miOptions.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        // Shows the data panel's vertical range panel in a modal option dialog; the pane's own
        // buttons are replaced by that panel's Apply button and an OK that only hides the dialog.
        JOptionPane pane = new JOptionPane(pnData.pnVertRange);
        final JDialog dialog = pane.createDialog(Global.mainFrame, "");
        JButton btOK = new JButton("OK");
        btOK.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
              dialog.setVisible(false);
            }
          });
        Object[] obj = new Object[2];
        obj[0] = pnData.pnVertRange.btApply;
        obj[1] = btOK;
        pane.setOptions(obj);

        // The window close box does nothing, so OK is the only way out; setVisible blocks until OK
        // hides the dialog, then dispose releases it.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.setVisible(true);
        dialog.dispose();
      }
    });
    mnOptions.add(miOptions);
    mnOptions.add(getChkShowBackground());
    menuBar.add(mnOptions);
    //---------------------------------- done  with menubar
  }

  public void setExpertMode(boolean b){
    pnResult.pnVariables.setExpertMode(b);
  }

  private JMenuItem getChkShowBackground() {
    if(chkShowBackground == null){
      chkShowBackground = new MyJCheckBoxMenuItem();
      chkShowBackground.setText("Show scheme as background");
      // Starts checked to match GraphicPanel's default of drawing the scheme.
      chkShowBackground.setSelected(true);
      chkShowBackground.setMnemonic('s');
      chkShowBackground.setToolTipText(Global.getTip("fish.menu.showScheme"));
      chkShowBackground.addActionListener(new ActionListener(){
        public void actionPerformed(ActionEvent e){
          showBackgroundScheme();
        }
        });
    }
    return chkShowBackground;
  }

  private void showBackgroundScheme(){
    // Each toggle passes the new state straight to the graph, which redraws at once if it already
    // has an image.
    pnGraphic.setUseSchemeAsBackground(chkShowBackground.isSelected());
  }
}
