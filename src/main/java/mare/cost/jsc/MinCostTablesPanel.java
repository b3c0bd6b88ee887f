/*
 * Swing panel that gathers minimum-cost model input from an InputPanel, sends it to a remote
 * servlet and shows the parsed GAMS reply in three tabs: countries, N reduction and P reduction.
 * Pressing Calculate runs prepareCostInput on the event thread, then calculateCostModel in a
 * SwingWorker, then showCostResult once the worker is done. The GamsCodeManager is shared with the
 * BudgetStuff given to the constructor; it parses each reply and holds the tables that
 * saveGamsData writes and readGamsData replaces as XML. Listeners learn of cleared and new results
 * through the CLEAR_RESULT and NEW_RESULT property changes.
 */
package mare.cost.jsc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;

import mare.Global;
import mare.MyJButton;
import mare.MyJProgressBar;
import mare.MyJTabbedPane;
import mare.MyJTable;
import mare.Utilities;
import mare.cost.BudgetStuff;
import mare.cost.GamsCodeManager;

public class MinCostTablesPanel extends JPanel {

   /**
    * Property names for firePropertyChange: CLEAR_RESULT is fired with null values when results
    * are cleared or a calculation starts, NEW_RESULT with the GamsCodeManager as new value after a
    * result is shown.
    */
   public static final String CLEAR_RESULT = "ClearResult";
   public static final String NEW_RESULT = "NewResult";

   JPanel pnMain = new JPanel();
   JPanel pnData = new JPanel();
   JPanel pnResult = new JPanel();

   JSplitPane splitCenter = new JSplitPane();

   JScrollPane spResult = new JScrollPane();

   JButton btCalculate = new MyJButton();

   private MyJProgressBar progressBar = null;

   MyJTable tbGamsResult = new MyJTable();
   MyJTable tbN_reductionResult = new MyJTable();
   MyJTable tbP_reductionResult = new MyJTable();
   JTabbedPane tpResult = new MyJTabbedPane();

   InputPanel panelInput = null;

   /**
    * Row 0 holds the column headers and row 1 the matching units, passed separately to setData;
    * columns 2 and 3 of the country table are filled from the reduction lists in showCostResult.
    */
   String[][] resultColNameUnit = {
      {"Country", "Cost", "N Reduction", "P Reduction"},
      {"", "Million EUR/year", "ton", "ton"}
   };
   String[][] N_red_ColNameUnit = {
      {"Country", "Total", "Wetland", "Fertilizer", "Land use", "Cattle", "Pigs", "Sewage", "NOx"},
      {"ton", "ton", "ton", "ton", "ton", "ton", "ton", "ton", "ton"}
   };
   String[][] P_red_ColNameUnit = {
      {"Country", "Total", "Wetland", "Cattle", "Pigs", "Sewage"},
      {"ton", "ton", "ton", "ton", "ton", "ton"}
   };

   GamsDataModel tbGamsResultModel = new GamsDataModel(false);
   GamsDataModel tbN_reductionResultModel = new GamsDataModel(false);
   GamsDataModel tbP_reductionResultModel = new GamsDataModel(false);

   GamsCodeManager gamsModel = new GamsCodeManager();

   BudgetStuff budgetStuff = null;

   //Construct the panel

   public MinCostTablesPanel(BudgetStuff budget) {
      // jbInit runs first so the tables and input panel exist before the budget is wired up; any
      // exception, including one from a null budget, is only printed and the panel keeps whatever
      // was already set up.
      try {
         jbInit();

         budgetStuff = budget;
         budgetStuff.setGamsModel(gamsModel);
         budgetStuff.gamsSetInitTransparency();
         setTargetsTable();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Computes the starting transparency of each region in Global.regionCode from the first and
    * second initial concentrations held by budgetStuff, collecting a header row and one row per
    * region with an improvement of 0.
    */
   private void setTargetsTable() {
      ArrayList transparency = new ArrayList();

      Object[] row = {"Region", "Transparency", "Improvement"};
      transparency.add(row);

      // Combined with AND over all regions, so a single unacceptable region turns it false and
      // produces one warning rather than one per region.
      boolean isSecchiFine = true;
      for (int i = 0; i < Global.regionCode.length; i++) {
         row = new Object[3];
         row[0] = (new String(Global.regionCode[i]));
         double secchi = BudgetStuff.calcTransparency(i, budgetStuff.getInitConcentration(0, i), budgetStuff.getInitConcentration(1, i));
         isSecchiFine = isSecchiFine && BudgetStuff.isTransparencyAcceptable(i, secchi);
         row[1] = secchi;
         row[2] = 0.;
         transparency.add(row);
      }

      if (!isSecchiFine) {
         JOptionPane.showMessageDialog(Global.mainFrame, "Transparency is out of bounds", "Warning",
            JOptionPane.WARNING_MESSAGE);
      }
   }

   //Component initialization

   private void jbInit() throws Exception {
      pnMain.setLayout(new BorderLayout());
      this.addComponentListener(new ComponentAdapter() {

         public void componentResized(ComponentEvent e) {
            this_componentResized(e);
         }

         public void componentShown(ComponentEvent e) {
            this_componentShown(e);
         }
      });
      splitCenter.setOrientation(JSplitPane.VERTICAL_SPLIT);
      splitCenter.setOneTouchExpandable(true);
      pnData.setLayout(new BorderLayout());
      pnResult.setLayout(new BorderLayout());

      JPanel pnCalculate = new JPanel(new FlowLayout(FlowLayout.RIGHT));

      pnCalculate.add(getProgressBar());
      pnCalculate.add(btCalculate, null);
      pnData.add(pnCalculate, BorderLayout.SOUTH);

      btCalculate.setMnemonic('C');
      btCalculate.setText("Calculate");
      btCalculate.setToolTipText(Global.getTip("minCost.button.Calculate"));
      btCalculate.addActionListener(new ActionListener() {

         public void actionPerformed(ActionEvent e) {
            // prepareCostInput runs here on the event thread, so the input panel is read and
            // CLEAR_RESULT is fired before the worker starts; the background thread only sees the
            // finished map.
            final Map<String, String> mapFiles = prepareCostInput();
            // Disabled until done() so a second request cannot overlap the running one.
            btCalculate.setEnabled(false);
            SwingWorker<Object, Void> worker = new SwingWorker<Object, Void>() {

               public Object doInBackground() {
                  return calculateCostModel(mapFiles);
               }

               // done() runs on the event thread; get() yields the reply string, which is null
               // when calculateCostModel failed, and showCostResult then shows the server-error
               // dialog. Exceptions from parsing or filling the tables land in the catch below and
               // are only printed.
               public void done() {
                  progressBar.stop();
                  btCalculate.setEnabled(true);
                  try {
                     showCostResult((String) get());
                  } catch (Exception ex) {
                     ex.printStackTrace();
                  }
               }
            };
            worker.execute();
            progressBar.start();

         }
      });
      pnResult.setBorder(new TitledBorder("Result"));
      pnResult.setPreferredSize(new Dimension(200, 200));
      spResult.getViewport().setBackground(Color.white);
      tbGamsResult.setModel(tbGamsResultModel);
      tbN_reductionResult.setModel(tbN_reductionResultModel);
      tbP_reductionResult.setModel(tbP_reductionResultModel);
      // Automatic resizing is off for the nine-column N and six-column P tables so their columns
      // keep their widths and the scroll panes scroll sideways.
      tbN_reductionResult.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      tbP_reductionResult.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

      this.setLayout(new BorderLayout());
      this.add(pnMain, BorderLayout.CENTER);
      pnMain.add(splitCenter, BorderLayout.CENTER);

      splitCenter.add(pnData, "top");
      splitCenter.add(pnResult, "bottom");

      pnResult.add(tpResult, BorderLayout.CENTER);

      tpResult.addTab("Countries", null, spResult, Global.getTip("minCost.Result.Countries"));
      spResult.getViewport().add(tbGamsResult, null);

      JScrollPane spN_redResult = new JScrollPane();
      spN_redResult.getViewport().setBackground(Color.white);
      spN_redResult.getViewport().add(tbN_reductionResult, null);
      tpResult.addTab("N reduction", null, spN_redResult, "");

      JScrollPane spP_redResult = new JScrollPane();
      spP_redResult.getViewport().setBackground(Color.white);
      spP_redResult.getViewport().add(tbP_reductionResult, null);
      tpResult.addTab("P reduction", null, spP_redResult, "");

      pnData.add(getPanelInput(), BorderLayout.CENTER);
   }

   /**
    * Created on first call; jbInit calls it before the Calculate listener can run, so progressBar
    * is non-null when the worker uses it.
    */
   private MyJProgressBar getProgressBar() {
      if (progressBar == null) {
         progressBar = new MyJProgressBar();
      }
      return progressBar;
   }

   ///////////////////////////////////////////////////////////////////////////////

   void btCalculate_actionPerformed() {
      // Same three steps as the Calculate button but synchronous on the calling thread, without
      // the progress bar or disabling the button; on the event thread the UI waits for the server.
      showCostResult(calculateCostModel(prepareCostInput()));
   }

   private Map<String, String> prepareCostInput() {
      firePropertyChange(CLEAR_RESULT, null, null);

      // Keys are the include-file names the server receives, values the text the input panel
      // produces for each.
      Map<String, String> mapFiles = new HashMap<String, String>();
      mapFiles.put("Target.inc", getPanelInput().getTarget());
      mapFiles.put("MeasuresControl.inc", getPanelInput().getMeasuresControl());
      if (Global.isTestMode) {
         System.out.println(getPanelInput().getTarget());
         System.out.println(getPanelInput().getMeasuresControl());
      }

      return mapFiles;
   }

   private void showCostResult(String res) {
      if (Global.isTestMode) {
         System.out.println(res);
      }
      // A null reply from a failed request, or one starting with "server error" ignoring case and
      // surrounding blanks, goes to the error dialog instead of the parser.
      if (res != null && !res.trim().toLowerCase().startsWith("server error")) {
         gamsModel.parseResult(res);
         boolean isFailure = gamsModel.solveStatus != 1;//solve did not complete normally
         isFailure |= gamsModel.modelStatus >= 3;//model is not (locally) optimal
         if (isFailure) {
            JOptionPane.showMessageDialog(Global.mainFrame, "Infeasible solution, sorry", "Error",
               JOptionPane.ERROR_MESSAGE);
         } else {
            // Row 0 of each list is skipped; in Results row 1 is the total row and countries start
            // at row 2, so reduction row i belongs to Results row i + 1. Example: the first
            // country's N total at listN_reduction row 1, column 1 goes to Results row 2, column
            // 2. Results needs one row more than the N list, the P list as many rows as the N
            // list, and the copied values must be Double.
            ArrayList<Object[]> listResults = gamsModel.results.get("Results");
            ArrayList<Object[]> listN_reduction = gamsModel.results.get("N Load ReductionXX");
            ArrayList<Object[]> listP_reduction = gamsModel.results.get("P Load ReductionXX");
            double totalN_reduction = 0.;
            double totalP_reduction = 0.;
            for (int i = 1; i < listN_reduction.size(); i++) {
               listResults.get(i + 1)[2] = listN_reduction.get(i)[1];
               listResults.get(i + 1)[3] = listP_reduction.get(i)[1];
               totalN_reduction += (Double) listN_reduction.get(i)[1];
               totalP_reduction += (Double) listP_reduction.get(i)[1];
            }
            // Row 1 of Results gets the sums over all countries, e.g. N totals 10 and 15 give 25.
            listResults.get(1)[2] = totalN_reduction;
            listResults.get(1)[3] = totalP_reduction;
            tbGamsResultModel.setData(resultColNameUnit[0],
               resultColNameUnit[1], gamsModel.results.get("Results"), gamsModel.sets);
            tbN_reductionResultModel.setData(N_red_ColNameUnit[0],
               N_red_ColNameUnit[1], listN_reduction, gamsModel.sets);
            tbP_reductionResultModel.setData(P_red_ColNameUnit[0],
               P_red_ColNameUnit[1], listP_reduction, gamsModel.sets);

            tbGamsResultModel.fireTableStructureChanged();
            tbN_reductionResultModel.fireTableStructureChanged();
            tbP_reductionResultModel.fireTableStructureChanged();
            firePropertyChange(NEW_RESULT, null, gamsModel);
         }
      } else {
         JOptionPane.showMessageDialog(Global.mainFrame, "Server error, sorry", "Error",
            JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * Sends the input map as one serialized object to COSTservletServerURLpattern plus
    * /RunCostModel and reads back a single String. Runs on the worker thread; on any failure it
    * shows a dialog and returns null.
    */
   private String calculateCostModel(Map<String, String> mapFiles) {
      String servletCost = Global.COSTservletServerURLpattern + "/RunCostModel";
      String str = null;
      try {
         URL url = new URL(servletCost);
         URLConnection con = url.openConnection();
         con.setDoOutput(true);
         con.setUseCaches(false);

         // The request body must be written and closed before getInputStream sends it and opens
         // the reply.
         try (ObjectOutputStream objOut = new ObjectOutputStream(con.getOutputStream())) {
            objOut.writeObject(mapFiles);
            objOut.flush();
         }

         try (ObjectInputStream objIn = new ObjectInputStream(con.getInputStream())) {
            // The filter lets only java.lang.String through and rejects every other class, so any
            // other reply object makes readObject throw and ends in the catch.
            objIn.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.String;!*"));
            str = (String) objIn.readObject();
         }
      } catch (Exception e) {
         // The dialog is posted to the event thread because this method runs inside the
         // SwingWorker.
         SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(Global.mainFrame, e.getMessage() + "\n" + servletCost, "Server error",
            JOptionPane.ERROR_MESSAGE));
         e.printStackTrace();
      }
      return str;
   }

   /**
    * Resize and show both put the divider back at half height, so a dragged divider is reset on
    * the next resize.
    */
   void this_componentResized(ComponentEvent e) {
      splitCenter.setDividerLocation(0.5);
   }

   void this_componentShown(ComponentEvent e) {
      splitCenter.setDividerLocation(0.5);
   }

   /**
    * Reloads the GAMS code into the shared model and resets budgetStuff's initial transparency
    * before refreshing.
    */
   void restoreDefaultParameters() {
      gamsModel.readCode();
      budgetStuff.gamsSetInitTransparency();
      refreshTables();
   }

   void setExpertMode(boolean isExpertMode) {
   }

   public void refreshTables() {
   }

   public void clearResults() {
      tbGamsResultModel.clearData();
      tbGamsResultModel.fireTableStructureChanged();
      tbN_reductionResultModel.clearData();
      tbN_reductionResultModel.fireTableStructureChanged();
      tbP_reductionResultModel.clearData();
      tbP_reductionResultModel.fireTableStructureChanged();
      firePropertyChange(CLEAR_RESULT, null, null);
   }

   void saveGamsData(File file) {
      try {
         FileOutputStream fos = new FileOutputStream(file);
         XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(fos));
         final Exception[] failure = new Exception[1];
         // XMLEncoder reports write errors to this listener instead of throwing; the one-element
         // array lets the lambda store the exception so it can be rethrown below.
         encoder.setExceptionListener(ex -> failure[0] = ex);
         encoder.writeObject(gamsModel.tables);
         encoder.close();
         // Checked only after close, which flushes the remaining output; a recorded error is
         // rethrown into the catch and shown in the dialog.
         if (failure[0] != null) {
            throw failure[0];
         }
      } catch (Exception e) {
         JOptionPane.showMessageDialog(Global.mainFrame, "Could not save parameters:\n" + e, "Error",
            JOptionPane.ERROR_MESSAGE);
      }
   }

   // what a parameter file may create and call
   private static final List<String> GAMS_DATA_CLASSES = Arrays.asList("java.util.HashMap", "java.util.ArrayList",
      "java.lang.Object", "java.lang.String", "double");

   /**
    * The file stream passes through Utilities.checkXMLBeans with GAMS_DATA_CLASSES and the method
    * names put and add before XMLDecoder reads it; any error is shown in a dialog and leaves
    * gamsModel.tables unchanged.
    */
   void readGamsData(File file) {
      try (FileInputStream fis = new FileInputStream(file);
           XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(
              Utilities.checkXMLBeans(fis, GAMS_DATA_CLASSES, Arrays.asList("put", "add"))))) {
         // The root object must be a HashMap, otherwise the cast throws and the dialog reports it.
         gamsModel.tables = (HashMap) decoder.readObject();
         decoder.close();
         refreshTables();
      } catch (Exception e) {
         JOptionPane.showMessageDialog(Global.mainFrame, "Could not read parameters:\n" + e, "Error",
            JOptionPane.ERROR_MESSAGE);
      }
   }

   public InputPanel getPanelInput() {
      if (panelInput == null) {
         panelInput = new InputPanel();
      }
      return panelInput;
   }
}
