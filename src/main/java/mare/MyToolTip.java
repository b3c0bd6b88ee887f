package mare;

import javax.swing.JToolTip;

/**
 * JToolTip class that shows tooltips in status line
 */
public class MyToolTip extends JToolTip {

    /**
     * Set text of tooltip
     */
    public void setText() {
        // The current tip text is forwarded to the status line.
        setText(getTipText());
    }

    /**
     * Set status line text by tooltip
     * @param str
     *          Tooltip text
     */
    public void setText(String str) {
        // The text goes to the status line instead of into the tooltip.
        Global.setStatusLine(str);
    }

    /**
     * Set UI for JToolTip or for MyToolTip. Requested by LaF
     */
    public void updateUI() {
        // Global.isStandardTip chooses between a normal tooltip and the status-line UI.
        if (Global.isStandardTip) {
            super.updateUI();
        } else {
            setUI(MyToolTipUI.createUI(this));
        }
    }
}
