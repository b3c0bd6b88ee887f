package mare;

import com.bbn.openmap.omGraphics.OMGraphic;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.TexturePaint;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Iterator;

/**
 *
 * The layer with color polygons.
 */
public class ColorPolygonsLayer extends HydroPolygonLayer {

     // Identification for event obtaining of clicked polygon name.
    public static String CLICKED_POLYGON_NAME = "ClickedPolygonName";
    // Identification for event obtaining of mouse polygon name.
    public static String MOUSE_POLYGON_NAME = "MousePolygonName";
    
    HashMap clickedPolygonHash = null;
    String mousePolygonName = "";
    
    public ColorPolygonsLayer() {
        super();
        super.setLineColor(Color.blue);
        super.setFillColor(new Color(167,233,229));
        super.setMasterList(); // sets the polygon list
    }

    /**
     * Sets fill colour of a polygon by changing saturation (brightness) of 
     * polygon fill colour. Can make the polygon a bit brighter or darker.
     * @param palette The palette used for global concentration representation.
     * @param polygonName Name of the polygon as it is saved in the ESRI file.
     * @param fValue Function value (concentration, deposition) in the polygon.
     * @param maxGlobFValue Reference function value used to pick the palette colour.
     */
    public void setPolygonFillColor(Palette palette, String polygonName,
                 double fValue, double maxGlobFValue){
        // A NaN value or reference leaves the polygon transparent.
        Color newColour = new Color(255, 255, 255, 0); // transparent
        Color oldColour = newColour;
        if(!Double.isNaN(fValue) && ! Double.isNaN(maxGlobFValue)) {
            // The palette colour for the reference value becomes the fill. The brightness-scaled
            // colour goes into the texture.
            oldColour = palette.getColorForFunction(maxGlobFValue);
            newColour = Utilities.changeColorBrighness(oldColour, fValue/maxGlobFValue);
        }
        setPolygonFillColor(oldColour, newColour, polygonName);

    }

    public void clearColorPolygons() {
        // Restores the layer default fill and removes any stripe texture.
        Iterator iter = masterList.iterator();
        while (iter.hasNext()) {
            OMGraphic element = (OMGraphic) iter.next();
            element.setFillPaint(super.getFillColor());
            element.setTextureMask(null);
        }
        repaint();
    }

    /**
     * Sets fill colour of a polygon.
     * @param fillColour The polygon fill colour.
     * @param oldColour The old polygon fill colour.
     * @param polygonName Name of the polygon as it is saved in the ESRI file.
     */
    private void setPolygonFillColor(Color fillColour, Color oldColour, String polygonName) {
        if (masterList != null && masterList.size() > 0) {
            boolean isFound = false;
            Iterator iter = masterList.iterator();
            while (!isFound && iter.hasNext()) {
                OMGraphic element = (OMGraphic) iter.next();
                String name = (String) element.getAttribute("APP_OBJECT_KEY");
                // Case-insensitive substring match. Only the first matching graphic in list order
                // is coloured.
                isFound = name.toLowerCase().indexOf(polygonName.toLowerCase()) >= 0;
                if (isFound) {
                    element.setFillPaint(fillColour);
                    BufferedImage textureImage = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g2 = textureImage.createGraphics();
                    g2.setPaint(oldColour);
                    // Paints the top 5 of 10 rows, leaving the rest transparent, so the texture
                    // draws stripes over the fill.
                    g2.fillRect(0, 0, 10, 5);
                    TexturePaint texture = new TexturePaint(textureImage, new Rectangle2D.Double(0, 0, 10, 10));
                    element.setTextureMask(texture);
                }
            }
            // An empty or null list skips the lookup silently.
            if (!isFound) {
                System.err.println("Fill polygon: " + polygonName + " has not found");
            }
        }
    }

    /**
     * Gets the name of polygon by the mouse position.
     * @return Polygon name.
     */
    private String getMousePolygonName(int x, int y) {
        String name =  null;
        if (masterList != null && masterList.size() > 0) {
            // Closest graphic within 1 pixel. Returns null when nothing is near or the list is
            // empty.
            OMGraphic obj = masterList.findClosest(x, y, 1);
            if (obj != null) {
                name = (String) obj.getAttribute("APP_OBJECT_KEY");
            }
        }
        return name;
    }

    public void clearMousePolygonName() {
        // Resetting the stored old values makes the next event fire even for the same polygon.
        // firePropertyChange skips equal non-null old and new values.
        clickedPolygonHash = null;
        mousePolygonName = "";
    }
    
    /**
     * Catches mouseClick event and fires <code>CLICKED_POLYGON_NAME</code>.
     * @param e The mouse event.
     * @return Consume indicator.
     */
    @Override
    public boolean mouseClicked(MouseEvent e) {
        boolean consumeEvent = false;
        HashMap nameAndPointHash = new HashMap();
        String name = getMousePolygonName(e.getX(), e.getY());
        nameAndPointHash.put("regionName", name);
        nameAndPointHash.put("coordPoint", e.getPoint());
        firePropertyChange(CLICKED_POLYGON_NAME, clickedPolygonHash, nameAndPointHash);
        clickedPolygonHash = nameAndPointHash;
        return consumeEvent;
    }

    /**
     * Catches mouseMove event and fires <code>MOUSE_POLYGON_NAME</code>.
     * @param e The mouse event.
     * @return Consume indicator.
     */
    @Override
    public boolean mouseMoved(MouseEvent e) {
        boolean consumeEvent = false;
        String name = getMousePolygonName(e.getX(), e.getY());
        // Fires only when the polygon under the cursor changes.
        if (name != null || mousePolygonName != null) {
            firePropertyChange(MOUSE_POLYGON_NAME, mousePolygonName, name);
        }
        mousePolygonName = name;
        return consumeEvent;
    }
}
