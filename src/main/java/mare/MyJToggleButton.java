/*
 * Toggle button whose tooltips are MyToolTip instances, which route tip text to the status line.
 */
package mare;

import javax.swing.JToggleButton;
import javax.swing.JToolTip;

/**
 * JToggleButton that supports tooltips
 */
public class MyJToggleButton extends JToggleButton {


    public JToolTip createToolTip() {
        return new MyToolTip();
    }
}
