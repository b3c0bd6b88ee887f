package mare;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import loads.server.GetLoads;
import loads.server.GetLoadsMinMaxYears;

/**
 * Finds components in the program's open windows, waiting for them to show up.
 */
public class SwingTestUtil {

    public static <T extends Component> T waitFor(Class<T> type, Predicate<T> test) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            for (Window w : Window.getWindows()) {
                if (!w.isShowing()) continue;
                T found = find(w, type, test);
                if (found != null) return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName() + " appeared");
    }

    /** Runs the call on the event thread and returns its result. */
    public static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<T>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return result.get();
    }

    public static <T extends Component> T find(Component c, Class<T> type, Predicate<T> test) {
        if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Waits until the condition holds, for 30 s at the most, and fails if it never does. A condition that
     * throws (a component not there yet) does not hold yet.
     */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            try {
                if (condition.getAsBoolean()) return;
            } catch (AssertionError | RuntimeException notYet) {
                // asked again below
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the condition never held");
    }

    /**
     * Starts the program as a user does, with these settings, accepts the licence and returns the main window.
     * The loads servlets run too: Expert mode asks them for the account's years.
     */
    public static Nest startProgram(String... settings) throws Exception {
        String loads = "loadsServer=" + ServletTestUtil.url(ServletTestUtil.start(GetLoads.class, GetLoadsMinMaxYears.class));
        String[] args = Arrays.copyOf(settings, settings.length + 1);
        args[settings.length] = loads;
        new Thread(() -> Nest.main(args)).start();
        JTabbedPane tabs = waitFor(JTabbedPane.class, t -> t.indexOfTab("Licence") >= 0);
        accept(find(SwingUtilities.getWindowAncestor(tabs), AbstractButton.class, b -> " Accept ".equals(b.getText())));
        for (int i = 0; i < 600 && (Global.mainFrame == null || !Global.mainFrame.isShowing()); i++) Thread.sleep(100);
        return Global.mainFrame;
    }

    /** Presses the licence dialog's Accept once the dialog has been shown (see {@link #answer}). */
    public static void accept(AbstractButton accept) throws Exception {
        answer((JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, accept), accept::doClick);
    }

    /**
     * Runs the answer to an option pane on the event thread once the pane's dialog has been shown: a JOptionPane
     * clears its value when its dialog's shown event arrives, so an answer given before that is lost.
     */
    public static void answer(JOptionPane pane, Runnable answer) throws Exception {
        Window dialog = SwingUtilities.getWindowAncestor(pane);
        waitUntil(dialog::isShowing);
        synchronized (dialog.getTreeLock()) {
            // showing the dialog posts its shown event while it holds this lock
        }
        SwingUtilities.invokeAndWait(answer);   // queued after the shown event
    }

    /** Clicks the item of the program's main menu that has this text. */
    public static void clickMenuItem(String text) throws Exception {
        for (int m = 0; m < Global.mainFrame.mbMain.getMenuCount(); m++) {
            JMenu menu = Global.mainFrame.mbMain.getMenu(m);
            for (int i = 0; i < menu.getItemCount(); i++) {
                JMenuItem item = menu.getItem(i);
                if (item != null && text.equals(item.getText())) {
                    SwingUtilities.invokeAndWait(item::doClick);
                    return;
                }
            }
        }
        throw new AssertionError("no menu item " + text);
    }
}
