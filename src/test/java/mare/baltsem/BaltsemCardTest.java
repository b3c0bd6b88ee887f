/*
 * Exercises the BALTSEM card's tasks through its panels against a local HTTP server. These tasks
 * are sending a run from the forcing tab, listing runs by account, showing run info, deleting,
 * downloading and uploading result archives, and opening time-series and annual-integral dialogs
 * from a map click. BeforeAll builds one card in GMT with test mode on and shows the results tab,
 * and each test sends its own run under its own account and description. Actions that open dialogs
 * are posted with invokeLater, and the test thread then finds and answers the dialog, because
 * those calls do not return until it closes. Waits poll for about fifteen seconds, and a graph
 * counts as drawn by the number of distinct colours it paints.
 */
package mare.baltsem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static mare.SwingTestUtil.onEdt;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.bbn.openmap.MapBean;
import com.sun.net.httpserver.HttpServer;

import mare.Global;
import mare.SwingTestUtil;
import standins.Launcher;

/** The BALTSEM card's jobs through its own classes, against the stand-ins on a free port. */
class BaltsemCardTest {

    static MainPanel card;
    static ResultsPanel results;
    /**
     * A static TempDir is shared by all tests of the class, and each test uses its own file or
     * folder names inside it.
     */
    @TempDir
    static File dir;

    @BeforeAll
    static void start() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));  // as Nest does
        Global.isTestMode = true;
        HttpServer server = Launcher.start(0);
        // The database URL sits under the server URL; the upload test fetches a run's zip from it
        // directly.
        Global.BALTSEMserverURL = "http://localhost:" + server.getAddress().getPort() + "/baltsem";
        Global.BALTSEMdatabaseURL = Global.BALTSEMserverURL + "/database";
        card = onEdt(() -> {
            MainPanel panel = new MainPanel();
            JFrame frame = new JFrame();
            frame.add(panel);
            frame.setSize(1100, 650);
            frame.setVisible(true);
            return panel;
        });
        results = card.getResultsPanel();
        // Tab 1 of the right-hand pane is selected so the results panel is on screen for lookups
        // that require isShowing, such as button.
        SwingUtilities.invokeAndWait(() -> card.getRightTabPanel().setSelectedIndex(1));
    }

    static void until(Callable<Boolean> test) throws Exception {
        // This polls at most 150 times at 100 ms, about 15 s, then checks once more so that a
        // timeout fails on the final result.
        for (int i = 0; i < 150 && !test.call(); i++) Thread.sleep(100);
        assertTrue(test.call());
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt is rethrown unchecked so pause can run inside Runnable lambdas on the
            // event thread.
            throw new RuntimeException(e);
        }
    }

    /** The number of colours the component paints: a drawn graph has many, an empty one a few. */
    static int colours(Component c) throws Exception {
        return onEdt(() -> {
            // The component is painted into an off-screen RGB image of its own size; a zero width
            // or height makes the BufferedImage constructor throw.
            BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
            c.paint(img.getGraphics());
            Set<Integer> set = new HashSet<Integer>();
            for (int x = 0; x < img.getWidth(); x++) for (int y = 0; y < img.getHeight(); y++) set.add(img.getRGB(x, y));
            return set.size();
        });
    }

    static AbstractButton button(Component in, String text) {
        // Only showing buttons match, so a hidden button with the same text in another tab or
        // dialog is skipped.
        return SwingTestUtil.find(in, AbstractButton.class, b -> text.equals(b.getText()) && b.isShowing());
    }

    /** Answers the option pane that shows the message with the value, and returns the message. */
    static String answer(String message, Object value) throws Exception {
        // Panes are matched by a fragment of their message text, and the matching pane is answered
        // with the given value.
        JOptionPane pane = SwingTestUtil.waitFor(JOptionPane.class, p -> String.valueOf(p.getMessage()).contains(message));
        SwingTestUtil.answer(pane, () -> pane.setValue(value));
        // The full message is returned so callers can assert on its exact text.
        return String.valueOf(pane.getMessage());
    }

    static void choose(File file) throws Exception {
        JFileChooser chooser = SwingTestUtil.waitFor(JFileChooser.class, c -> true);
        onEdt(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
            return null;
        });
    }

    /** Sends a run from the Forcing tab as a user does: climate and load rows, years, account, description. */
    static void send(int climate, int load, int from, int to, String account, String description) throws Exception {
        ForcingPanel forcing = (ForcingPanel) card.getForcingPanel();
        onEdt(() -> {
            forcing.getClimateScenarios().setSelectedIndex(climate);
            forcing.getLoadScenarios().setSelectedIndex(load);
            forcing.spinnerYearBegin.setValue(from);
            forcing.spinnerYearEnd.setValue(to);
            forcing.getAccountField().setText(account);
            forcing.getDescriptionField().setText(description);
            // All fields are set and Send is pressed in one event-thread task, so the send sees
            // every value entered.
            forcing.getSendButton().doClick();
            return null;
        });
    }

    /** Enter in the Account field; selects the run described and returns it. */
    static ResultsPanel.ModelRun list(String account, String description) throws Exception {
        return onEdt(() -> {
            results.getAccountField().setText(account);
            // postActionEvent fires the field's action listeners as Enter would, before the loop
            // reads the run list.
            results.getAccountField().postActionEvent();
            for (int i = 0; i < results.listOfModelRuns.getModel().getSize(); i++) {
                // Every run with that description is selected in turn, so the last match wins; if
                // none matches and nothing was selected, the result is null.
                if (description.equals(results.listOfModelRuns.getModel().getElementAt(i).description)) {
                    results.listOfModelRuns.setSelectedIndex(i);
                }
            }
            return results.listOfModelRuns.getSelectedValue();
        });
    }

    static List<String> descriptions() throws Exception {
        return onEdt(() -> {
            List<String> list = new ArrayList<String>();
            for (int i = 0; i < results.listOfModelRuns.getModel().getSize(); i++) {
                list.add(results.listOfModelRuns.getModel().getElementAt(i).description);
            }
            return list;
        });
    }

    static List<String> unzip(InputStream in, File to) throws Exception {
        List<String> names = new ArrayList<String>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                names.add(e.getName());
                // With a null target only entry names are collected; otherwise each entry is
                // copied to a file of that name in the folder, and Files.copy throws if that file
                // already exists.
                if (to != null) Files.copy(zip, new File(to, e.getName()).toPath());
            }
        }
        return names;
    }

    /** A click on the Gotland Sea in the map, then the popup item; the dialog's data come before its first paint. */
    static void clickGotlandSea(String item) throws Exception {
        MapBean map = card.getMapPanel().getMapBean();
        // The projection is read on the event thread and turns latitude 57.5, longitude 19.5 into
        // the click's pixel position.
        Point2D p = onEdt(() -> map.getProjection().forward(57.5, 19.5));
        SwingUtilities.invokeAndWait(() -> {
            for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
                map.dispatchEvent(new MouseEvent(map, id, 0, 0, (int) p.getX(), (int) p.getY(), 1, false, MouseEvent.BUTTON1));
            }
        });
        JMenuItem menuItem = SwingTestUtil.waitFor(JMenuItem.class, i -> item.equals(i.getText()));
        // invokeLater keeps the test thread free while the item's action runs, and the pause holds
        // the event thread for a second after the click.
        SwingUtilities.invokeLater(() -> {
            menuItem.doClick();
            pause(1000);
        });
    }

    @Test
    void sendTaskMakesARunOfTheForcing() throws Exception {
        send(2, 1, 1990, 1991, "ann@mail.example", "MPI 4.5, BSAP");
        // A successful send empties the description field.
        assertEquals("", ((ForcingPanel) card.getForcingPanel()).getDescriptionField().getText());
        ResultsPanel.ModelRun run = list("ann@mail.example", "MPI 4.5, BSAP");
        assertEquals(List.of("Hindcast 1970-2021", "MPI 4.5, BSAP"), descriptions());
        assertEquals("1990-01-01 1991-12-31", run.timeStart + " " + run.timeEnd);
        // The run's input text names the climate file for the chosen scenarios, with br tags as
        // line breaks.
        assertTrue(run.input.contains("CSFILE='climate471_475BSAP.000',<br>RADIATIONCOMPUTATION = F,<br>/"), run.input);
        assertEquals(run.uuid, results.getUuidField().getText());
    }

    @Test
    void aFailedSendKeepsTheDescription() throws Exception {
        ForcingPanel forcing = (ForcingPanel) card.getForcingPanel();
        String server = Global.BALTSEMserverURL;
        Global.BALTSEMserverURL = "http://localhost:1/baltsem";  // nothing listens there
        try {
            AtomicBoolean sent = new AtomicBoolean();
            // This uses invokeLater because doClick will not return until the error pane is
            // answered, so sent turns true only after that.
            SwingUtilities.invokeLater(() -> {
                forcing.getAccountField().setText("gus");
                forcing.getDescriptionField().setText("keep me");
                forcing.getSendButton().doClick();
                sent.set(true);
            });
            // The error message contains the failing host and port, which identifies the pane to
            // answer.
            answer("localhost:1", JOptionPane.OK_OPTION);
            until(sent::get);
            assertEquals("keep me", onEdt(() -> forcing.getDescriptionField().getText()));
        } finally {
            Global.BALTSEMserverURL = server;
        }
    }

    /** The Delete key as the run list's own listener gets it (a dispatched key goes to the focus owner). */
    static void pressDelete(KeyEvent delete) {
        // Only listeners whose class name starts with mare. get the event directly, which leaves
        // Swing's own key listeners out.
        for (java.awt.event.KeyListener l : results.listOfModelRuns.getKeyListeners()) {
            if (l.getClass().getName().startsWith("mare.")) l.keyPressed(delete);
        }
    }

    @Test
    void runInfoAndDelete() throws Exception {
        send(0, 0, 2000, 2001, "bob", "to delete");
        ResultsPanel.ModelRun run = list("bob", "to delete");
        // A right-button press at (5, 5), flagged as a popup trigger, opens the info dialog for
        // the selected run; it is posted later because the dialog blocks.
        SwingUtilities.invokeLater(() -> results.listOfModelRuns.dispatchEvent(new MouseEvent(results.listOfModelRuns,
                MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3)));
        // The info text pane is identified as the text pane whose ancestor three levels up is a
        // PanelRunInfo.
        JTextPane input = SwingTestUtil.waitFor(JTextPane.class, t -> t.getParent().getParent().getParent() instanceof PanelRunInfo);
        assertTrue(input.getText().contains("CSFILE='hindcast.000'"));
        // The info dialog is titled with the run's uuid.
        assertEquals(run.uuid, ((java.awt.Dialog) SwingUtilities.getWindowAncestor(input)).getTitle());
        JOptionPane info = (JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, input);
        SwingTestUtil.answer(info, () -> info.setValue("closed"));
        KeyEvent delete = new KeyEvent(results.listOfModelRuns, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED);
        SwingUtilities.invokeLater(() -> pressDelete(delete));
        // Deleting asks for confirmation, and Yes removes the run so that only the hindcast
        // remains listed.
        answer("Are you sure", JOptionPane.YES_OPTION);
        until(() -> descriptions().equals(List.of("Hindcast 1970-2021")));
        list("bob", "Hindcast 1970-2021");
        SwingUtilities.invokeLater(() -> pressDelete(delete));
        // The hindcast run refuses deletion with a message, and after OK it is still in the list.
        answer("cannot be deleted", JOptionPane.OK_OPTION);
        until(() -> list("bob", "Hindcast 1970-2021") != null);
    }

    @Test
    void downloadSavesTheArchive() throws Exception {
        send(0, 1, 2000, 2000, "carl", "one year");
        list("carl", "one year");
        File file = new File(dir, "saved.zip");
        SwingUtilities.invokeLater(() -> button(results, "Download").doClick());
        choose(file);
        // The download has finished once the button text is back to Download and the file is not
        // empty.
        until(() -> "Download".equals(results.downloadButton.getText()) && file.length() > 0);
        List<String> names = unzip(Files.newInputStream(file.toPath()), null);
        // The archive holds 117 entries, among them these four named result files.
        assertEquals(117, names.size());
        assertTrue(names.containsAll(List.of("all01.dat", "gf_all.dat", "tdsf13.dat", "atmo13.dat")));
    }

    @Test
    void uploadADirectoryOfResults() throws Exception {
        send(0, 0, 2001, 2001, "dora", "to upload");
        String uuid = list("dora", "to upload").uuid;
        File empty = new File(dir, "empty"), upload = new File(dir, "myresults");
        empty.mkdir();
        upload.mkdir();
        // The run's archive is fetched straight from the database URL and unpacked into the upload
        // folder.
        unzip(new URL(Global.BALTSEMdatabaseURL + "/" + uuid + ".zip").openStream(), upload);
        SwingUtilities.invokeLater(() -> results.getUploadResultsButton().doClick());
        ResultUploadPanel panel = SwingTestUtil.waitFor(ResultUploadPanel.class, p -> true);
        SwingUtilities.invokeLater(() -> button(panel, "...").doClick());
        choose(empty);
        // An empty folder is rejected with a message that counts all 117 expected files as
        // missing.
        assertEquals("There are 117 missed files", answer("missed files", JOptionPane.OK_OPTION));
        SwingUtilities.invokeLater(() -> button(panel, "...").doClick());
        choose(upload);
        // Choosing the full folder fills the description with the folder's name.
        until(() -> "myresults".equals(panel.getDescription()));
        SwingUtilities.invokeLater(() -> button(panel, "Upload").doClick());
        until(() -> descriptions().contains("myresults"));
        ResultsPanel.ModelRun run = list("dora", "myresults");
        // The uploaded run lists its start and end as bare years, unlike the full dates of a sent
        // run.
        assertEquals("2001 2001", run.timeStart + " " + run.timeEnd);
    }

    @Test
    void basinOpensTimeSeriesWithItsTabsAndOptions() throws Exception {
        send(0, 0, 2000, 2002, "eve", "short");
        list("eve", "short");
        clickGotlandSea("Pelagic variables");
        // The title ends with a parenthesis once it includes the run description, as in Gotland
        // Sea (short).
        DialogTimeSeries dialog = SwingTestUtil.waitFor(DialogTimeSeries.class, d -> d.getTitle().endsWith(")"));
        assertEquals("Gotland Sea (short)", dialog.getTitle());
        TimeSeriesGraph data = SwingTestUtil.find(dialog, TimeSeriesGraph.class, g -> g.isShowing());
        // The threshold of 20 colours waits until the data tab's graph is actually drawn, not
        // merely shown.
        until(() -> colours(data) > 20);
        JComboBox<?> variables = SwingTestUtil.find(dialog, JComboBox.class, c -> true);
        assertEquals(14, variables.getItemCount());
        assertEquals("Salinity", ((TimeDepthMetadata) variables.getItemAt(0)).getName());

        // The tab pane is found by Season being tab 1. Tabs 1 and 2 are each drawn in turn, while
        // tab 0 holds the data graph.
        JTabbedPane tabs = SwingTestUtil.find(dialog, JTabbedPane.class, t -> t.indexOfTab("Season") == 1);
        AbstractButton draw = button(dialog, "Draw");
        for (int tab = 1; tab <= 2; tab++) {
            int selected = tab;
            onEdt(() -> {
                tabs.setSelectedIndex(selected);
                return null;
            });
            // The half-second pause lets the selected tab show before Draw, so the graph looked up
            // afterwards is showing.
            pause(500);
            SwingUtilities.invokeAndWait(draw::doClick);
            Component graph = SwingTestUtil.find(tabs.getComponentAt(tab), Component.class,
                    c -> (c instanceof TimeSeriesGraph || c instanceof ProfileGraphPanel) && c.isShowing());
            until(() -> colours(graph) > 5);
        }
        // The profile table is identified as the showing table with 6 columns.
        JTable profile = SwingTestUtil.find(dialog, JTable.class, t -> t.isShowing() && t.getColumnCount() == 6);
        assertEquals(4, profile.getRowCount());  // the stand-in's four layers

        // Options, Data tab: the year range 2001-2002 recalculates the data
        SwingUtilities.invokeLater(() -> button(dialog, "Options").doClick());
        TimeSeriesOptions options = SwingTestUtil.waitFor(TimeSeriesOptions.class, o -> true);
        // Setting the begin year, Apply, switching to the data tab and Draw all run in one event
        // task, so they happen in that order.
        onEdt(() -> {
            options.spinnerYearBegin.setValue(2001);
            options.buttonApply.doClick();
            tabs.setSelectedIndex(0);
            draw.doClick();
            return null;
        });
        assertEquals(2001, options.spinnerYearBegin.getValue());
        until(() -> colours(data) > 20);

        for (String item : new String[]{"Pelagic fluxes", "Benthic variables", "Benthic fluxes"}) {
            // Each other popup item opens a dialog whose variable combo has its own item count:
            // 10, 3 or 8.
            int n = item.equals("Pelagic fluxes") ? 10 : item.equals("Benthic variables") ? 3 : 8;
            clickGotlandSea(item);
            SwingTestUtil.waitFor(JComboBox.class, c -> c.isShowing() && c.getItemCount() == n);
        }
    }

    @Test
    void annualIntegralsInTestMode() throws Exception {
        send(0, 0, 2000, 2004, "fay", "five years");
        list("fay", "five years");
        clickGotlandSea("Annual integrals");
        DialogIntegralsData dialog = SwingTestUtil.waitFor(DialogIntegralsData.class, d -> d.isShowing());
        JTable table = SwingTestUtil.find(dialog, JTable.class, t -> true);
        // The integrals count as loaded once the table reaches 25 rows by 5 columns.
        until(() -> table.getRowCount() == 25 && table.getColumnCount() == 5);
        pause(1000);  // the user sees the dialog before pressing Draw
        SwingUtilities.invokeLater(() -> button(dialog, "Draw").doClick());
        IntegralsOptionsPanel options = SwingTestUtil.waitFor(IntegralsOptionsPanel.class, o -> true);
        // The options start at the run's first year, 2000.
        assertEquals(2000, options.getYearBegin());
        IntegralsGraphPanel graph = SwingTestUtil.find(dialog, IntegralsGraphPanel.class, g -> true);
        until(() -> colours(graph) > 5);
    }
}
