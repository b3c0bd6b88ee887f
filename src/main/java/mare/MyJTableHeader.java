package mare;

import javax.swing.JToolTip;
import javax.swing.table.JTableHeader;

/**
 * JTableHeader class that supports tooltips
 */
public class MyJTableHeader extends JTableHeader {

    /**
     * Header tooltips use MyToolTip, which routes their text to the status line.
     */
    public JToolTip createToolTip() {
        return new MyToolTip();
    }
}
