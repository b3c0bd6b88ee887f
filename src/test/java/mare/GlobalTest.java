/*
 * Tests the tooltip store and the status line kept by Global. The first test loads the tips from
 * the properties resource, sets one on a button and paints that button's tooltip, then expects the
 * same text on the status line, wrapped in html tags. The second test checks that wrapping
 * directly and that a null piece still leaves the label with some text.
 */
package mare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JToolTip;

import org.junit.jupiter.api.Test;

class GlobalTest {

    @Test
    void tipsLoadAndWidgetsRouteThemToTheStatusLine() {
        // A key that is not in the tips gives null rather than failing.
        assertNull(Global.getTip("no.such.key"));
        Global.setTips(Nest.class.getResourceAsStream("/props/tooltips.properties"), -1, false);
        String tip = Global.getTip("nest.About");
        assertNotNull(tip);

        MyJButton button = new MyJButton("About");
        button.setToolTipText(tip);
        assertEquals(tip, button.getToolTipText());
        // with non-standard tips the tooltip text goes to the status line
        JToolTip toolTip = button.createToolTip();
        toolTip.setTipText(button.getToolTipText());
        // Painting through the tooltip's own UI into a 1×1 off-screen image runs the paint path
        // without showing any window, and the status-line check below relies on that paint.
        toolTip.getUI().paint(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics(), toolTip);
        assertEquals("<html>" + tip + "</html>", ((JLabel) Global.getStatusLine()).getText());
    }

    @Test
    void statusLineWrapsHtmlPieces() {
        Global.setStatusLine("<div align=left>Lat: 55&deg;</div>");
        assertEquals("<html><div align=left>Lat: 55&deg;</div></html>", ((JLabel) Global.getStatusLine()).getText());
        // After a null piece the label's text is still expected to be non-null.
        Global.setStatusLine(null);
        assertNotNull(((JLabel) Global.getStatusLine()).getText());
    }
}
