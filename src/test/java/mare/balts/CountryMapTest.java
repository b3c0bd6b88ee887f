/*
 * Checks the SANBALTS country map end to end. It shows a MapPanel in a frame and paints the map
 * into an image to check the fill colour at a point projected inside Finland. It then dispatches a
 * full left click at that point and expects the country layer to report the country's name exactly
 * once.
 */
package mare.balts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.bbn.openmap.MapBean;
import com.bbn.openmap.omGraphics.OMText;

import mare.CountryLayer;

class CountryMapTest {

    @Test
    void countryLayerDrawsCountriesAndReportsTheClickedOne() throws Exception {
        MapPanel panel = new MapPanel();
        List<String> clicked = new ArrayList<String>();
        // The event's new value is the clicked OMText, and its data string is the country name
        // collected for the final assertion.
        panel.countryLayer.addPropertyChangeListener(CountryLayer.MOUSE_CLICKED,
                e -> clicked.add(((OMText) e.getNewValue()).getData()));
        JFrame frame = new JFrame();
        SwingUtilities.invokeAndWait(() -> {
            frame.add(panel);
            frame.setSize(820, 640);
            frame.setVisible(true);
        });
        // A fixed half-second wait gives the map time to lay out before its projection and size
        // are read.
        Thread.sleep(500);
        MapBean map = panel.getMapBean();
        // inside Finland (fill ff2e3c6 in country.properties), away from graticule lines
        Point2D p = map.getProjection().forward(62.7, 27.3);
        int x = (int) p.getX(), y = (int) p.getY();
        BufferedImage img = new BufferedImage(map.getWidth(), map.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Painting on the event thread into an off-screen image lets the pixel at the projected
        // point be read back.
        SwingUtilities.invokeAndWait(() -> map.paint(img.getGraphics()));
        assertEquals(new Color(0xf2e3c6), new Color(img.getRGB(x, y)));

        SwingUtilities.invokeAndWait(() -> {
            for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
                map.dispatchEvent(new MouseEvent(map, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
            }
        });
        assertEquals(List.of("Finland"), clicked);
        frame.dispose();
    }
}
