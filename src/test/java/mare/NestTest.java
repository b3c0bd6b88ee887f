/*
 * Starts the whole program once for all tests, as a user would, and then checks its main window.
 * The setup runs the loads servlets in an embedded server and launches Nest.main on its own
 * thread. It accepts the licence dialog and then waits for the main frame to show. Every test
 * works on that one static frame, so state left by one test is seen by the others. That state
 * includes the visible module card, open dialogs and Expert mode. The About test disposes its
 * dialog, and the Expert test clicks twice, so both put the frame back as they found it.
 */
package mare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import loads.server.GetLoads;
import loads.server.GetLoadsMinMaxYears;

class NestTest {

    static Nest frame;

    /**
     * Nest.main as a user starts it: the licence dialog comes first, Accept shows the main window. The loads
     * servlets run, as Expert mode asks them for the account's years.
     */
    @BeforeAll
    static void startAndAccept() throws Exception {
        // The server listens on a free port, and url builds the base address from that port for
        // the loadsServer setting.
        String loads = ServletTestUtil.url(ServletTestUtil.start(GetLoads.class, GetLoadsMinMaxYears.class));
        // main runs on a separate thread, so the test thread can find and answer the licence
        // dialog while main is busy with it.
        new Thread(() -> Nest.main(new String[]{"FishServer=http://localhost:9090/fish", "isTestMode=false",
                "loadsServer=" + loads})).start();
        // The licence dialog is reached through its tabbed pane, the one that has a "Licence" tab.
        // waitFor polls the showing windows for up to 30 s.
        JDialog licence = (JDialog) SwingUtilities.getWindowAncestor(
                SwingTestUtil.waitFor(JTabbedPane.class, t -> t.indexOfTab("Licence") >= 0));
        JTabbedPane tabs = SwingTestUtil.find(licence, JTabbedPane.class, t -> true);
        assertEquals("Licence", tabs.getTitleAt(tabs.getSelectedIndex()));
        assertTrue(tabs.indexOfTab("About") >= 0);
        assertEquals(-1, tabs.indexOfTab("News"));  // offline: skipped
        // The FishServer argument is expected to end up unchanged in Global.
        assertEquals("http://localhost:9090/fish", Global.FISHservletServerURLpattern);
        AbstractButton accept = SwingTestUtil.find(licence, AbstractButton.class, b -> " Accept ".equals(b.getText()));
        // accept presses the button only after the dialog's shown event, because an answer given
        // earlier would be cleared by the option pane.
        SwingTestUtil.accept(accept);
        // This polls every 100 ms, at most 600 times, so it waits up to 60 s. If the window never
        // shows, frame is left null or hidden, and the tests fail when they use it.
        for (int i = 0; i < 600 && (Global.mainFrame == null || !Global.mainFrame.isShowing()); i++) Thread.sleep(100);
        frame = Global.mainFrame;
    }

    @Test
    void mainWindowHasACardForEveryModule() {
        assertTrue(frame.isShowing());
        Component[] cards = frame.mainPanel.getComponents();
        // Ten cards, one for each module panel checked below. isAncestorOf accepts a panel nested
        // at any depth inside mainPanel.
        assertEquals(10, cards.length);
        for (Object panel : new Object[]{frame.pnEMEP, frame.pnEMEPnew, frame.pnCatchment, frame.pnMarineDatabases,
                frame.pnRiverDatabase, frame.pnBaltsem, frame.pnBalts, frame.pnFish, frame.pnMinCost, frame.pnCost}) {
            assertNotNull(panel);
            assertTrue(frame.mainPanel.isAncestorOf((Component) panel));
        }
        assertTrue(frame.pnEMEP.isVisible());
    }

    @Test
    void everyMenuItemSwitchesCardAndTitle() throws Exception {
        Map<String, Component> cards = new LinkedHashMap<String, Component>();
        // the Atmosphere items switch on any change of their state: arming them is enough
        Map<JMenuItem, String> atmosphere = new LinkedHashMap<JMenuItem, String>();
        // These items sit in the atmosphere panels' own menu bars, not in mbMain, and each maps to
        // the label expected after the title prefix.
        atmosphere.put(frame.pnEMEPnew.getMenuBar().getItemGetEMEPData(), frame.pnEMEPnewLabel);
        atmosphere.put(frame.pnEMEP.getMenuBar().getItemGetEMEPDepositionData(), frame.pnEMEPLabel);
        for (Map.Entry<JMenuItem, String> e : atmosphere.entrySet()) {
            // Arming and disarming run on the event thread through invokeAndWait, so the title has
            // changed before the assertion reads it.
            SwingUtilities.invokeAndWait(() -> e.getKey().getModel().setArmed(true));
            assertEquals(Global.mainFrameTitle + ": " + e.getValue(), frame.getTitle());
            SwingUtilities.invokeAndWait(() -> e.getKey().getModel().setArmed(false));
        }
        // The EMEP deposition item is armed last, so its card, pnEMEP, is the one expected to be
        // visible.
        assertTrue(frame.pnEMEP.isVisible());
        // The keys are menu item texts. Clicking such an item must show its card and set the title
        // to mainFrameTitle + ": " + text.
        cards.put(frame.pnMarineDatabasesLabel, frame.pnMarineDatabases);
        cards.put(frame.pnBaltsLabel, frame.pnBalts);
        cards.put(frame.pnBaltsemLabel, frame.pnBaltsem);
        cards.put(frame.pnFishLabel, frame.pnFish);
        cards.put(frame.pnCostMinModelLabel, frame.pnMinCost);
        cards.put(frame.pnNewCostMinModelLabel, frame.pnCost);
        cards.put(frame.pnRiverineDatabaseLabel, frame.pnRiverDatabase);
        cards.put(frame.pnCatchmentLabel, frame.pnCatchment);
        int switched = 0;
        for (int m = 0; m < frame.mbMain.getMenuCount(); m++) {
            JMenu menu = frame.mbMain.getMenu(m);
            for (int i = 0; i < menu.getItemCount(); i++) {
                JMenuItem item = menu.getItem(i);
                // JMenu.getItem gives null for entries that are not menu items, such as
                // separators.
                if (item == null) continue;
                Component card = cards.get(item.getText());
                if (card == null) continue;
                SwingUtilities.invokeAndWait(item::doClick);
                assertEquals(Global.mainFrameTitle + ": " + item.getText(), frame.getTitle());
                assertTrue(card.isVisible(), item.getText());
                switched++;
            }
        }
        // The number of matched items must equal the eight entries in the map.
        assertEquals(cards.size(), switched);
    }

    @Test
    void aboutOpensTheAboutPanel() throws Exception {
        // About is taken as the last item of the last menu, and its text is checked before it is
        // clicked.
        JMenu tools = frame.mbMain.getMenu(frame.mbMain.getMenuCount() - 1);
        JMenuItem about = tools.getItem(tools.getItemCount() - 1);
        assertEquals("About...", about.getText());
        // invokeLater keeps the test thread free to look for the dialog even if the click does not
        // return while the dialog is open.
        SwingUtilities.invokeLater(about::doClick);
        // The predicate skips any AboutPanel inside the main frame, so only one in a separate
        // window counts.
        AboutPanel panel = SwingTestUtil.waitFor(AboutPanel.class, p -> SwingUtilities.getWindowAncestor(p) != frame);
        Window dialog = SwingUtilities.getWindowAncestor(panel);
        assertEquals("About...", ((JDialog) dialog).getTitle());
        // Disposing the dialog keeps it from showing up in later window searches.
        SwingUtilities.invokeAndWait(dialog::dispose);
    }

    @Test
    void expertModeShowsTheCostParameters() throws Exception {
        // Expert mode is the first item of the last menu. Each click toggles it.
        JMenuItem expert = frame.mbMain.getMenu(frame.mbMain.getMenuCount() - 1).getItem(0);
        SwingUtilities.invokeAndWait(expert::doClick);
        // The first click adds a "Parameters" tab to the cost panel. The second click removes it
        // again, which find shows by returning null.
        assertNotNull(SwingTestUtil.find(frame.pnMinCost, JTabbedPane.class, t -> t.indexOfTab("Parameters") >= 0));
        SwingUtilities.invokeAndWait(expert::doClick);
        assertNull(SwingTestUtil.find(frame.pnMinCost, JTabbedPane.class, t -> t.indexOfTab("Parameters") >= 0));
    }
}
