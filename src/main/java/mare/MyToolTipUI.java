package mare;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;

/**
 * UI for MyToolTip
 */
public class MyToolTipUI extends BasicToolTipUI {

    /**
     * One instance is shared by all tooltips, so it must hold no per-component state.
     */
    static MyToolTipUI sharedInstance = new MyToolTipUI();

    /**
     * Create UI for JComponent
     * @param c
     *          Component passed
     * @return
     *          Shared MyToolTipUI instance
     */
    public static ComponentUI createUI(JComponent c) {
        return sharedInstance;
    }

    public Dimension getPreferredSize(JComponent c) {
        if (c != null) {
            // The 1x1 size keeps the popup practically invisible while the status line shows the
            // text.
            return new Dimension(1, 1);
        }
        return super.getPreferredSize(c);
    }

    /**
     * Pass MyToolTip to status legend
     * @param g
     *          Graphics to draw on
     * @param c
     *          Component to paint
     */
    public void paint(Graphics g, JComponent c) {
        if (c != null) {
            ((MyToolTip) c).setText();
        } else {
            super.paint(g, c);
        }
    }

    /**
     * Remove tooltip from legend on change of Look & Feel etc
     * @param c
     *          Component to remove tooltip from
     */
    public void uninstallUI(JComponent c) {
        super.uninstallUI(c);
        // This clears the status line when the UI is removed, for example on a Look & Feel change.
        if (c != null) {
            ((MyToolTip) c).setText("");
        }
    }
}
