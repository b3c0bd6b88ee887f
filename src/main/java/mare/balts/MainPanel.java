/*
 * Builds the BaLTS model screen: a graphic panel on the left and, on the right, a forces panel
 * above a results panel, plus a File menu whose items save, read or preset load sets in the forces
 * panel. Pressing Calculate sends the forces string to a remote servlet on a SwingWorker thread. A
 * successful reply is appended as a ModelResultItem to the history combo box, and selecting an
 * entry there redraws the graphic panel and reparses the results. The menu bar and the map zoom
 * listener are attached each time the panel is shown and detached when it is hidden.
 */
package mare.balts;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import mare.Global;
import mare.MyJButton;
import mare.MyJMenuItem;
import mare.MyJProgressBar;
import mare.Utilities;

public class MainPanel extends JPanel {
  private ForcesPanel pnForces = new ForcesPanel();
  private ResultsPanel pnResults = new ResultsPanel();
  private JTextField tfComment = new JTextField(15);
  private JButton btCalculate = new MyJButton();
  private MyJProgressBar progressBar = null;
  /**
   * The same Vector instance is passed to the history combo box and to the graphic panel; 10 is
   * only the starting capacity.
   */
  private Vector<ModelResultItem> results = new Vector<ModelResultItem>(10);
  private JComboBox<ModelResultItem> cbResults = new JComboBox<ModelResultItem>(results);
  private ResultGraphicPanel pnGraphic = new ResultGraphicPanel(results);
  private JButton btClearHistory = new MyJButton();
  private JSplitPane spRight = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
  private JSplitPane spMain = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
  /**
   * Package-private and built at the end of the constructor; the show listener installs it as the
   * module menu bar.
   */
  JMenuBar menuBar = null;

  public MainPanel() {
    // Show and hide are paired: each show adds the menu bar and the zoom listener, and each hide
    // removes them, so repeated switching does not register the listener twice.
    addComponentListener(new ComponentListener() {
      // Belongs to this one listener instance, so the dividers are centred only on the first show
      // and later user adjustments are kept.
      private boolean isFirstShow = true;

      public void componentHidden(ComponentEvent e) {
        Utilities.clearModuleMenuBar();
        pnGraphic.getControlPanel().setVisible(false);
        Global.zoomPanel.removeZoomListener(pnGraphic.getMapPanel().getMapBean());
      }

      public void componentMoved(ComponentEvent e) {
      }

      public void componentResized(ComponentEvent e) {
      }

      public void componentShown(ComponentEvent e) {
        Utilities.addModuleMenuBar(menuBar);
        if (isFirstShow) {
          // A proportional divider location only takes effect once the split pane has a size on
          // screen, which is why it is set here rather than only in the constructor.
          spRight.setDividerLocation(0.5);
          spMain.setDividerLocation(0.5);
          isFirstShow = false;
        }
        pnGraphic.getControlPanel().setVisible(true);
        Global.zoomPanel.setVisible(true);
        Global.zoomPanel.addZoomListener(pnGraphic.getMapPanel().getMapBean());
      }
    });
    btCalculate.setText("Calculate");
    btCalculate.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        SwingWorker<Object, Void> worker = new SwingWorker<Object, Void>() {
          public Object doInBackground() throws Exception {
            // Runs off the event thread so the request does not block the UI; the reply is shown
            // on the event thread. A null result means the request failed and the error dialog has
            // already been queued on the event thread.
            String forces = pnForces.getForcesAsString();
            String res = calculateBaLTSModel(forces);
            // invokeAndWait blocks the worker thread until the dialog is closed or the item is
            // added, so done() and the progress bar stop only follow after the history has
            // changed.
            if (res != null) SwingUtilities.invokeAndWait(() -> {
              // A reply that the servlet prefixes with "Server error" is shown as an infeasible
              // solution, and nothing is added to the history.
              if (res.startsWith("Server error")) {
                JOptionPane.showMessageDialog(Global.mainFrame, "Infeasible solution, sorry", "Error", JOptionPane.ERROR_MESSAGE);
              } else {
                // The number is the item count before adding, so runs are labelled from #0; with
                // two saved runs and comment "test" the label is "#2: test".
                String comment = "#" + cbResults.getItemCount() + ": " + tfComment.getText().trim();
                cbResults.addItem(new ModelResultItem(comment, forces, res));
                // Selecting the new last item fires the combo box action listener, which redraws
                // the graphic and results for this run.
                cbResults.setSelectedIndex(cbResults.getItemCount() - 1);
              }
            });
            return null;
          }

          public void done() {
            // Runs on the event thread after doInBackground ends, whether it returned normally or
            // threw, so the bar always stops.
            progressBar.stop();
          }
        };
        worker.execute();
        // This handler runs on the event thread and done() is also posted there, so start() always
        // runs before stop(), even for a very fast request.
        progressBar.start();
      }
    });

    cbResults.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        cbResults_actionPerformed(e);
      }
    });
    // Sizes the combo box from a throwaway button with sample text, so long comments do not widen
    // the bottom row.
    cbResults.setPreferredSize(new JButton("This is a simple comment").getPreferredSize());

    JPanel pnBottomResults = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    btClearHistory.setText("Clear history");
    btClearHistory.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        btClearHistory_actionPerformed(e);
      }
    });
    pnBottomResults.add(cbResults);
    pnBottomResults.add(btClearHistory);
    pnResults.add(pnBottomResults, BorderLayout.SOUTH);

    JPanel pnBottomForces = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    // Creating the bar here means progressBar is non-null before Calculate can be clicked.
    pnBottomForces.add(getProgressBar());
    pnBottomForces.add(new JLabel("Comment:"));
    pnBottomForces.add(tfComment);
    pnBottomForces.add(btCalculate);
    pnForces.add(pnBottomForces, BorderLayout.SOUTH);

    spRight.setOneTouchExpandable(true);
    spRight.add(pnForces, JSplitPane.TOP);
    spRight.add(pnResults, JSplitPane.BOTTOM);
    spMain.setOneTouchExpandable(true);
    spMain.setDividerLocation(0.5);
    spMain.add(pnGraphic, JSplitPane.LEFT);
    spMain.add(spRight, JSplitPane.RIGHT);
    setLayout(new BorderLayout());
    add(spMain, BorderLayout.CENTER);

    JMenu mnFile = new JMenu("File");
    mnFile.setMnemonic('F');
    JMenuItem miSave = new MyJMenuItem();
    miSave.setActionCommand("dummy");
    miSave.setMnemonic('S');
    miSave.setIcon(Global.saveIcon);
    miSave.setText("Save loads...");
    miSave.setToolTipText(Global.getTip("balts.menu.save"));
    miSave.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        pnForces.saveForces();
      }
    });

    JMenuItem miRead = new MyJMenuItem();
    miRead.setMnemonic('R');
    miRead.setIcon(Global.openIcon);
    miRead.setText("Read loads...");
    miRead.setToolTipText(Global.getTip("balts.menu.read"));
    miRead.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        pnForces.readForces();
      }
    });

    JMenuItem miRead1900 = new MyJMenuItem();
    miRead1900.setActionCommand("dummy");
    miRead1900.setMnemonic('P');
    miRead1900.setText("Set loads for about 1900");
    miRead1900.setToolTipText(Global.getTip("balts.menu.read1900"));
    miRead1900.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        pnForces.setForcesDataPristine();
      }
    });

    JMenuItem miReadBSAP = new MyJMenuItem();
    miReadBSAP.setMnemonic('B');
    miReadBSAP.setText("Set loads according to BSAP");
    miReadBSAP.setToolTipText(Global.getTip("balts.menu.readBSAP"));
    miReadBSAP.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Loads a preset from a classpath resource path rather than through a file dialog.
        pnForces.readForces("/props/BSAP_with_Fishery.balts");
      }
    });

    JMenuItem miRestorePLC3 = new MyJMenuItem();
    miRestorePLC3.setActionCommand("dummy");
    miRestorePLC3.setMnemonic('3');
    miRestorePLC3.setText("Set loads based on PLC-3");
    miRestorePLC3.setToolTipText(Global.getTip("balts.menu.restore_plc3"));
    miRestorePLC3.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        pnForces.setForcesDataPLC3();
      }
    });

    JMenuItem miRestorePLC4 = new MyJMenuItem();
    miRestorePLC4.setActionCommand("dummy");
    miRestorePLC4.setMnemonic('4');
    miRestorePLC4.setText("Set loads based on PLC-4");
    miRestorePLC4.setToolTipText(Global.getTip("balts.menu.restore_plc4"));
    miRestorePLC4.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        pnForces.setForcesDataPLC4();
      }
    });

    JMenuItem miRestorePLC5 = new MyJMenuItem();
    miRestorePLC5.setActionCommand("dummy");
    miRestorePLC5.setMnemonic('5');
    miRestorePLC5.setText("Set loads based on PLC-5");
    miRestorePLC5.setToolTipText(Global.getTip("balts.menu.restore_plc5"));
    miRestorePLC5.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        pnForces.setForcesDataPLC5();
      }
    });

    JMenuItem miRestorePLC_OS = new MyJMenuItem();
    miRestorePLC_OS.setActionCommand("dummy");
    miRestorePLC_OS.setMnemonic('R');
    miRestorePLC_OS.setText("Restore default loads");
    miRestorePLC_OS.setToolTipText(Global.getTip("balts.menu.restore_plcOS"));
    miRestorePLC_OS.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        pnForces.setForcesDataPLC_OS();
      }
    });

    JMenuItem miRead2008_2012 = new MyJMenuItem();
    miRead2008_2012.setMnemonic('6');
    miRead2008_2012.setText("Set mean loads for 2008-2012");
    miRead2008_2012.setToolTipText(Global.getTip("balts.menu.read2008_2012"));
    miRead2008_2012.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        pnForces.readForces("/props/2008_2012.balts");
      }
    });

    JMenuItem miRead2013_2017 = new MyJMenuItem();
    miRead2013_2017.setMnemonic('7');
    miRead2013_2017.setText("Set mean loads for 2013-2017");
    miRead2013_2017.setToolTipText(Global.getTip("balts.menu.read2013_2017"));
    miRead2013_2017.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        pnForces.readForces("/props/2013_2017.balts");
      }
    });

    // Items are added in a different order from the one in which they were created; this order is
    // what the menu shows.
    mnFile.add(miSave);
    mnFile.add(miRead);
    mnFile.add(miRestorePLC_OS);
    mnFile.add(miRead1900);
    mnFile.add(miReadBSAP);
    mnFile.add(miRead2013_2017);
    mnFile.add(miRead2008_2012);
    mnFile.add(miRestorePLC5);
    mnFile.add(miRestorePLC4);
    mnFile.add(miRestorePLC3);

    menuBar = new JMenuBar();
    menuBar.add(mnFile);
  }

  /**
   * Created on first call and reused afterwards.
   */
  private MyJProgressBar getProgressBar() {
    if (progressBar == null) {
      progressBar = new MyJProgressBar();
    }
    return progressBar;
  }

  /**
   * Returns current comment for the model run.
   * @return String comment.
   */
  public String getComment() {
    return tfComment.getText();
  }

  public void setComment(String comment) {
    tfComment.setText(comment);
  }

  /**
   * Returns Calculate button.
   * @return Calculate button.
   */
  public JButton getBtCalculate() {
    return btCalculate;
  }

  /**
   * Sends the forces to the BaLTS servlet and returns its answer.
   * @param forces is a String which represents forces for BaLTS.
   * @return String result, or null if the request failed.
   */
  private String calculateBaLTSModel(String forces) {
    // The endpoint is the globally configured servlet base followed by "/RunBaLTS".
    String servletBaLTS = Global.BALTSservletServerURLpattern + "/RunBaLTS";
    String str = null;
    try {
      URL url = new URL(servletBaLTS);
      URLConnection con = url.openConnection();
      // doOutput is needed to write a request body; for an HTTP connection this makes the request
      // a POST.
      con.setDoOutput(true);
      con.setUseCaches(false);

      // The request must be fully written and its stream closed before getInputStream is called to
      // read the reply.
      try (ObjectOutputStream stream_out = new ObjectOutputStream(con.getOutputStream())) {
        stream_out.writeObject(forces.toString());
        stream_out.flush();
      }

      // Restricts deserialization to java.lang.String: any other class descriptor throws
      // InvalidClassException, which the catch below turns into an error dialog and a null result.
      try (ObjectInputStream stream_in = new ObjectInputStream(con.getInputStream()) {
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
          if (!String.class.getName().equals(desc.getName())) {
            throw new InvalidClassException(desc.getName(), "Unexpected class in BaLTS response");
          }
          return super.resolveClass(desc);
        }

        @Override
        protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
          throw new InvalidClassException("Unexpected proxy class in BaLTS response");
        }
      }) {
        str = (String) stream_in.readObject();
      }
      // In test mode both the request and the reply are echoed to standard output.
      if (Global.isTestMode) {
        System.out.println("Forces for the Balts");
        System.out.println(forces);
        System.out.println("Result from the Balts");
        System.out.println(str);
      }
    } catch (Exception e) {
      SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(Global.mainFrame,
          "The requested data could not be retrieved \n" + (Global.isTestMode ? e.getMessage() : ""),
          "Server error", JOptionPane.ERROR_MESSAGE));
    }
    return str;
  }

  /**
   * Action on Results combobox - select another saved model run.
   * @param e ActionEvent
   */
  private void cbResults_actionPerformed(ActionEvent e) {
    // The graphic panel is refreshed before the results are parsed, whether or not any runs are
    // saved.
    pnGraphic.refreshResults();
    // With no saved runs, for example when setExpertMode or refreshTransparency is called before
    // any calculation, the results panel is parsed with nulls.
    if (cbResults.getItemCount() > 0) {
      // With at least one item the combo box is assumed to have a selection, because each addition
      // selects the newest item.
      ModelResultItem item = (ModelResultItem) cbResults.getSelectedItem();
      pnResults.parseResults(item.getForces(), item.getResult());
    } else {
      pnResults.parseResults(null, null);
    }
  }

  /**
   * Discards previous BaLTS runs results. 
   * @param e ActionEvent
   */
  private void btClearHistory_actionPerformed(ActionEvent e) {
    // Only the combo box items are removed here; the map is cleared separately on the next line.
    cbResults.removeAllItems();
    pnGraphic.clearMap();
  }

  /**
   * Set expert mode for graphic and results panels.
   * @param isExpertMode true if we are in the expert mode.
   */
  public void setExpertMode(boolean isExpertMode) {
    pnGraphic.setExpertMode(isExpertMode);
    pnResults.setExpertMode(isExpertMode);
    // Passes null because the handler never reads its event; this redraws the current run in the
    // new mode.
    cbResults_actionPerformed(null);
  }

  /**
   * Redraws the results of the selected model run.
   */
  public void refreshTransparency() {
    // Transparency changes need no new data, so the selected run is redrawn through the same
    // handler.
    cbResults_actionPerformed(null);
  }

  /**
   * Getter for pnForces.
   * @return pnForces
   */
  public ForcesPanel getPnForces() {
    return pnForces;
  }
}
