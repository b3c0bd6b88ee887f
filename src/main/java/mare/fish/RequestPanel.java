/*
 * Lets the user choose a scenario and fetch its precomputed fish-model result from a servlet.
 * Seven ManagementPanel tabs each supply one scenario code, grouped under Fish, Productivity and
 * Seal. Clicking Request starts the progress bar and runs btRequest_actionPerformed on a
 * SwingWorker. That method calls getFishResult, which builds a file name from the codes and reads
 * a serialized ArrayList, accepting only the classes listed in RESULT_CLASSES. On success the
 * comment text is appended to the result on the event thread and published as a DATA_RECEIVED
 * property change. On failure an error dialog is shown and nothing is published.
 */
package mare.fish;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import mare.Global;
import mare.MyJButton;
import mare.MyJProgressBar;
import mare.MyJTabbedPane;

public class RequestPanel
    extends JPanel {

  /**
   * Property name under which a received result list is published. The new value holds startYear,
   * variable names, tips, data and, last, the comment.
   */
  public static final String DATA_RECEIVED = "DataReceived";
  // classes making up a result: ArrayList of Integer, String[], String[], double[][]
  private static final Set<String> RESULT_CLASSES = new HashSet<String>(
      Arrays.asList(new String[] {
      "java.util.ArrayList", "java.lang.Integer", "java.lang.Number",
      "java.lang.String", "[Ljava.lang.String;", "[[D", "[D"}));
  /**
   * The three fish panels share these option labels; each species has its own tooltip keys, one
   * per label.
   */
  final String[] fisheriesManagement = new String[] {
      "Status quo", "Precautionary approach", "Half precautionary approach"};
  /**
   * Each tooltip-ID array has one key per option label in the array it is passed with: three for
   * the fish options, two for the seal and nutrient options.
   */
  final String[] spratToolTipID = new String[] {
      "fish.scenario.sprat_1", "fish.scenario.sprat_2", "fish.scenario.sprat_3"};
  final String[] herringToolTipID = new String[] {
      "fish.scenario.herring_1", "fish.scenario.herring_2",
      "fish.scenario.herring_3"};
  final String[] codToolTipID = new String[] {
      "fish.scenario.cod_1", "fish.scenario.cod_2", "fish.scenario.cod_3"};
  final String[] sealManagement = new String[] {
      "Status quo", "Continued population increase"};
  final String[] sealToolTipID = new String[] {
      "fish.scenario.seal_1", "fish.scenario.seal_2"};
  /**
   * The three productivity panels share these two options but take separate tooltip keys.
   */
  final String[] nutrientManagement = new String[] {
      "Status quo", "Early 1900 level"};
  final String[] nutrientSpringToolTipID = new String[] {
      "fish.nutrient_spring_1", "fish.nutrient_spring_2"};
  final String[] nutrientOtherToolTipID = new String[] {
      "fish.nutrient_other_1", "fish.nutrient_other_2"};
  final String[] nutrientRVToolTipID = new String[] {
      "fish.nutrient_rv_1", "fish.nutrient_rv_2"};
  /**
   * Each ManagementPanel contributes one scenario code through getScenario when Request is
   * clicked.
   */
  ManagementPanel pnNutrientSpring = new ManagementPanel(nutrientManagement,
      nutrientSpringToolTipID, false, null);
  ManagementPanel pnNutrientOther = new ManagementPanel(nutrientManagement,
      nutrientOtherToolTipID, false, null);
  ManagementPanel pnNutrientRV = new ManagementPanel(nutrientManagement,
      nutrientRVToolTipID, false, null);
  ManagementPanel pnSprat = new ManagementPanel(fisheriesManagement,
      spratToolTipID, true, "fish.scenario.sprat_juvenile");
  ManagementPanel pnHerring = new ManagementPanel(fisheriesManagement,
      herringToolTipID, true, "fish.scenario.herring_juvenile");
  ManagementPanel pnCod = new ManagementPanel(fisheriesManagement,
                                              codToolTipID, true,
                                              "fish.scenario.cod_juvenile");
  ManagementPanel pnSeal = new ManagementPanel(sealManagement, sealToolTipID,
                                               false,
                                               null);
  JTabbedPane tpMain = new MyJTabbedPane();
  JTabbedPane tpFishManagement = new MyJTabbedPane();
  JTabbedPane tpNutrientManagement = new MyJTabbedPane();
  /**
   * Created lazily by getProgressBar, which initPanel calls while building the bottom row, so it
   * is non-null before any Request click can reach it.
   */
  MyJProgressBar progressBar = null;
  JButton btRequest = new MyJButton("Request");
  JTextField tfComment = new JTextField(15);

  public RequestPanel() {
    initPanel();
  }

  private void initPanel() {
    this.setBorder(BorderFactory.createTitledBorder("Scenario"));
    this.setLayout(new BorderLayout());
    tpFishManagement.addTab("Sprat", null, pnSprat,
                            Global.getTip("fish.management.sprat"));
    tpFishManagement.addTab("Herring", null, pnHerring,
                            Global.getTip("fish.management.herring"));
    tpFishManagement.addTab("Cod", null, pnCod,
                            Global.getTip("fish.management.cod"));
    tpFishManagement.setTabPlacement(JTabbedPane.BOTTOM);
    tpNutrientManagement.addTab("Spring phytoplankton", null,
                                pnNutrientSpring,
                                Global.getTip("fish.nutrient.spring"));
    tpNutrientManagement.addTab("Other phytoplankton", null, pnNutrientOther,
                                Global.getTip("fish.nutrient.other"));
    tpNutrientManagement.addTab("Cod reproductive volume", null,
                                pnNutrientRV,
                                Global.getTip("fish.nutrient.rv"));
    tpNutrientManagement.setTabPlacement(JTabbedPane.BOTTOM);
    tpMain.addTab("Fish", null, tpFishManagement,
                  Global.getTip("fish.management"));
    tpMain.addTab("Productivity", null, tpNutrientManagement,
                  Global.getTip("fish.nutrient"));
    tpMain.addTab("Seal", null, pnSeal,
                  Global.getTip("fish.management.seal"));
    this.add(tpMain, BorderLayout.CENTER);

    btRequest.setToolTipText(Global.getTip("fish.management.btrequest"));
    btRequest.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The request runs off the event thread so the UI stays responsive while the servlet
        // answers.
        SwingWorker<Object, Void> worker = new SwingWorker<Object, Void>() {
          public Object doInBackground() {
            btRequest_actionPerformed();
            return null;
          }

          public void done() {
            try {
              // Runs on the event thread once the background work ends, whether or not data
              // arrived.
              progressBar.stop();
            }
            catch (Exception ignore) {
              // Exceptions from stopping the bar are swallowed, and printed only in test mode.
              if (Global.isTestMode) {
                ignore.printStackTrace();
              }
            }
          }
        };
        worker.execute();
        // The bar is started right after the worker is queued; done() stops it.
        progressBar.start();
      }
    });
    JPanel pnBottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    // Calling getProgressBar here creates the bar that the Request listener later starts and
    // stops.
    pnBottom.add(getProgressBar());
    pnBottom.add(new JLabel("Comment:"));
    pnBottom.add(tfComment);
    pnBottom.add(btRequest);
    this.add(pnBottom, BorderLayout.SOUTH);
  }

  private MyJProgressBar getProgressBar() {
    if (progressBar == null) {
      progressBar = new MyJProgressBar();
    }
    return progressBar;
  }

  protected void btRequest_actionPerformed() {
    // The codes are read on the worker thread, in the order sprat, herring, cod, the three
    // nutrient panels, then seal.
    ArrayList res = getFishResult(pnSprat.getScenario(),
                                  pnHerring.getScenario(),
                                  pnCod.getScenario(),
                                  pnNutrientSpring.getScenario(),
                                  pnNutrientOther.getScenario(),
                                  pnNutrientRV.getScenario(),
                                  pnSeal.getScenario());
    // A null result means the error was already shown. No event is fired and the comment is kept.
    // This runs on the worker, so the comment and the listeners are handled on the event thread.
    if (res != null) SwingUtilities.invokeLater(() -> {
      // The comment becomes the last element, after the four elements read from the server.
      res.add(tfComment.getText());
      // The field is cleared only when data arrived, so a failed request leaves the comment for a
      // retry.
      tfComment.setText("");
      firePropertyChange(DATA_RECEIVED, null, res);
    });
  }

  /**
   * Requests the precomputed result for the given scenario codes from the
   * fish servlet.
   *
   * @param codeSprat int
   * @param codeHerring int
   * @param codeCod int
   * @param codeN_Spring int
   * @param codeN_Other int
   * @param codeN_RV int
   * @param codeSeal int
   * @return ArrayList, or null if the data could not be retrieved
   */
  public ArrayList getFishResult(int codeSprat, int codeHerring, int codeCod,
                                 int codeN_Spring, int codeN_Other,
                                 int codeN_RV,
                                 int codeSeal) {
    // Runs on the calling thread, the SwingWorker here, and blocks until the whole response is
    // read or an exception occurs.
    String servletFish = Global.FISHservletServerURLpattern +
        "/GetFishResult";
    ArrayList res = null;
    try {
      // file name is built from the scenario codes: F<fish>N<nutrient>S<seal>
      String params = "?fileName=";
      // Digits are packed in decimal. For example, sprat 1, herring 2 and cod 3 give 123, so the
      // name starts with F123.
      params += "F" + (codeSprat * 100 + codeHerring * 10 + codeCod);
      // The three nutrient codes are packed the same way; for example, 1, 0 and 1 give N101.
      params += "N" + (codeN_Spring * 100 + codeN_Other * 10 + codeN_RV);
      params += "S" + codeSeal;

      URL url = new URL(servletFish + params);
      URLConnection con = url.openConnection();
      // Turning caching off makes every request fetch the servlet's current response.
      con.setUseCaches(false);
      // Resolution is overridden so that only the classes in RESULT_CLASSES can be instantiated
      // from the stream.
      try (ObjectInputStream stream_in = new ObjectInputStream(con.
          getInputStream()) {
        protected Class<?> resolveClass(ObjectStreamClass desc) throws
            IOException, ClassNotFoundException {
          // Any other class name aborts reading with InvalidClassException, which the catch below
          // turns into the error dialog and a null return.
          if (!RESULT_CLASSES.contains(desc.getName())) {
            throw new InvalidClassException(desc.getName(),
                                            "Unexpected class in result");
          }
          return super.resolveClass(desc);
        }

        // Proxy classes are always rejected, since no interface list is accepted.
        protected Class<?> resolveProxyClass(String[] interfaces) throws
            IOException, ClassNotFoundException {
          throw new InvalidClassException("Unexpected proxy class in result");
        }
      }) {
        // A payload that deserializes but is not an ArrayList fails this cast and takes the same
        // error path.
        res = (ArrayList) stream_in.readObject();
      }
    }
    catch (Exception e) {
      // The dialog is queued on the event thread because this method runs on the worker. Only test
      // mode adds the exception message.
      SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(Global.mainFrame,
                                    "The requested data could not be retrieved \n" +
                                    (Global.isTestMode ? e.getMessage() : ""),
                                    "Server error",
                                    JOptionPane.ERROR_MESSAGE));
    }
    return res;
  }
}
