/*
 * Tests Palette colours together with the PalettePanel and the ColorPolygonsLayer that use a
 * palette, plus reading polygon files and opening the palette editor. The first test gives one
 * palette object to both the panel and the layer. Pressing Flip in the panel then changes the
 * colour that the next fill call gives a polygon. The other tests check the palette's end colours,
 * its alpha, LAB start colour and a polygon file that lacks its end marker.
 */
package mare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.LinkedHashSet;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.bbn.openmap.omGraphics.OMGraphic;

import mare.marinedata.NamedArea;

class PaletteTest {

    @Test
    void palettePanelEditsThePaletteThatColoursThePolygons() {
        // as balts.ControlPanel sets up its palettes
        Palette palette = new Palette(0.0, 0.7, 0.9);
        palette.setFunctionLimits(12.0, 0.1, 140.0);
        palette.flip();
        PalettePanel panel = new PalettePanel(false);
        panel.setPalette(palette);

        ColorPolygonsLayer layer = new ColorPolygonsLayer();
        // The polygons come from the bundled regions resource, kept in file order by the
        // LinkedHashSet.
        layer.setHydroPolygons(new LinkedHashSet<NamedArea>(
                Utilities.readHydroPolygons(Nest.class.getResourceAsStream("/props/BalticRegions.data"))));
        Color before = palette.getColorForFunction(12.0);
        layer.setPolygonFillColor(palette, "Kattegat", 12.0, 12.0);
        // The filled polygon named "Kattegat" takes the exact colour that the palette gives for
        // 12.0.
        assertEquals(before, fillOf(layer, "Kattegat"));

        // The panel holds the same palette object, so its Flip button changes the colours the
        // layer is given from then on.
        SwingTestUtil.find(panel, AbstractButton.class, b -> "Flip".equals(b.getText())).doClick();
        Color after = palette.getColorForFunction(12.0);
        assertNotEquals(before, after);
        Palette unflipped = new Palette(0.0, 0.7, 0.9);
        unflipped.setFunctionLimits(12.0, 0.1, 140.0);
        // The palette was flipped once at setup and once here, so it now matches a fresh unflipped
        // palette with the same limits.
        assertEquals(unflipped.getColorForFunction(12.0), after);
        layer.setPolygonFillColor(palette, "Kattegat", 12.0, 12.0);
        assertEquals(after, fillOf(layer, "Kattegat"));
    }

    @Test
    void polygonFileWithoutEndMarkerStillGivesItsPolygon() {
        // The preemptive timeout runs the read on another thread and fails after 10 s. A reader
        // stuck looking for the missing end marker therefore fails instead of hanging the build.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertEquals(1,
                Utilities.readHydroPolygons(new ByteArrayInputStream("Kattegat 20 5700 1100 5730 1130".getBytes())).size()));
    }

    @Test
    void monochromePaletteStartsAtTheColourWhoseLabItWasGiven() {
        Color violet = new Color(120, 60, 200);
        // Converting to LAB and back through the palette must give the same RGB at the lowest
        // value.
        double[] lab = Utilities.RGBtoLAB(violet.getRed(), violet.getGreen(), violet.getBlue());
        Palette palette = new Palette(lab[0], lab[1], lab[2]);
        palette.setFunctionLimits(0.0, 0.1, 3.0);
        assertEquals(violet, palette.getColorForFunction(0.0));
    }

    @Test
    void valuesOutsideTheLimitsTakeTheEndColours() {
        Palette palette = new Palette(0.0, 1.0, 1.0);
        palette.setFunctionLimits(0.0, 0.1, 3.0);
        // A value below the lower limit, such as -5.0, gives the colour of 0.0. A value above the
        // upper limit, such as 99.0, gives the colour of 3.0.
        assertEquals(palette.getColorForFunction(0.0), palette.getColorForFunction(-5.0));
        assertEquals(palette.getColorForFunction(3.0), palette.getColorForFunction(99.0));
        // The two-argument form sets the colour's alpha to the given value.
        assertEquals(100, palette.getColorForFunction(1.0, 100).getAlpha());
    }

    @Test
    void testPaletteEditorOpens() throws Exception {
        // main shows the editor window. waitFor then finds its panel among the showing windows.
        TestPaletteEditor.main(new String[0]);
        PalettePanel panel = SwingTestUtil.waitFor(PalettePanel.class, p -> true);
        JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(panel);
        assertEquals(TestPaletteEditor.class, frame.getClass());
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.dispose();
    }

    private static Color fillOf(ColorPolygonsLayer layer, String name) {
        // Each polygon graphic carries its area name under the "APP_OBJECT_KEY" attribute. When no
        // graphic has that name, the AssertionError below reports the name.
        for (OMGraphic g : layer.masterList) {
            if (name.equals(g.getAttribute("APP_OBJECT_KEY"))) return (Color) g.getFillPaint();
        }
        throw new AssertionError(name);
    }
}
