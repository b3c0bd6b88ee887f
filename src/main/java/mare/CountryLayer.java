/*
 * Shows country polygons from a shapefile, with fill colours whose saturation is scaled before the
 * layer reads its properties. Clicks are handled by an inner listener that finds the nearest
 * country graphic, looks up its name by shape index, and fires a property change carrying a text
 * label at the click position. Helper lookups give a country's name by shape index and its fill
 * paint by CSV record.
 */
package mare;

import com.bbn.openmap.event.MapMouseListener;
import com.bbn.openmap.layer.shape.areas.AreaShapeLayer;
import com.bbn.openmap.omGraphics.DrawingAttributes;
import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;
import com.bbn.openmap.omGraphics.OMText;

import java.awt.Color;
import java.awt.Paint;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Properties;

/**
 * The layer managing country polygons.
 */

public class CountryLayer extends AreaShapeLayer {
    
    public final static String MOUSE_CLICKED = "CountryMouseClicked";
    final MyMapMouseListener myMapMouseListener = new MyMapMouseListener();

    public CountryLayer() {
        super();
    }
        
    /**
     * Colours are adjusted first so that the superclass reads the scaled values; the caller's
     * Properties object is changed in place.
     */
    public void setProperties(String prefix, Properties props, float saturationCoeff) {
        this.changeFillColorSaturation(saturationCoeff, props);
        super.setProperties(prefix, props);
    }    

    /**
     * Gets transparency from a property fill color and changes its HSB saturation by a coeficient.
     * HSB saturation: 0 = white; 1 = the most saturated
     */
    private void changeFillColorSaturation(float coeff, Properties props) {
        Enumeration en = props.keys();
        while (en.hasMoreElements()){
            String key = (String) en.nextElement();
            // Matching is case-insensitive and needs both "fillcolor" and "country" in the key.
            // Values longer than six hex digits carry alpha in their first two digits. For example
            // "80FF0000" with coeff 0.5 keeps alpha 80 and hue, halves saturation to give RGB
            // FF8080, and is stored as "80ff8080".
            if (key.toLowerCase().indexOf("fillcolor") >= 0  &&  key.toLowerCase().indexOf("country") >= 0) {
                String value = ((String) props.get(key)).trim();
                try {
                    int alfa = 255; // transparency
                    if (value.length() > 6) {
                        alfa = Integer.parseInt(value.substring(0,2),16);  
                        value = value.substring(2);
                    }
                    int rgb = Integer.parseInt(value.toUpperCase(), 16);
                    Color color = new Color(rgb, false);
                    float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
                    rgb = Color.getHSBColor(hsb[0], coeff * hsb[1], hsb[2]).getRGB();
                    value = Integer.toHexString(rgb);
                    // getRGB always sets alpha to FF, so its hex string has eight digits; dropping
                    // the first two leaves the RGB part for the original alpha to be prefixed to.
                    value = Integer.toHexString(alfa) + value.substring(2);
                    props.put(key, value);
                }
                catch (NumberFormatException e) {
                    // An unparsable value is reported and left unchanged, and the loop goes on to
                    // the remaining keys.
                    e.printStackTrace();
                }
            } 
        }
    }
    
    /**
     * Returns the name (str) of a country from shp file based on the shapeID index.
     */
    public String getName(int shpID) {
        return getAreas().getName(Integer.valueOf(shpID));
    }

    /**
     * Returns the fill paint of a country for the given csv record.
     */
    public Paint getFillPaint(int csvRecord) {
        DrawingAttributes attr = areas.getDrawParams(csvRecord);
        return attr.getFillPaint();
    }
    
    /**
     * Returns the listener handling clicks on the layer.
     */
    @Override
    public synchronized MapMouseListener getMapMouseListener() {
        return myMapMouseListener;
    }

    public class MyMapMouseListener implements MapMouseListener {

        @Override
        public boolean mouseClicked(MouseEvent e) {
            boolean consumeEvent = false;

            OMGraphicList omgraphics = getList();
            if (omgraphics != null) {  // can be null when changing layers
                // Hits within 2 pixels of a graphic count. The click is consumed only when a
                // country is found; the old value is null, so each hit fires an event.
                OMGraphic obj = omgraphics.findClosest(e.getX(), e.getY(), 2f);
                if (obj != null) {
                    Integer shpID = (Integer) obj.getAttribute("SHAPE_INDEX_ATTRIBUTE");
                    String country = getName(shpID.intValue());
                    OMText text = new OMText(e.getX(), e.getY(), country, OMText.JUSTIFY_LEFT);
                    firePropertyChange(MOUSE_CLICKED, null, text);
                    consumeEvent = true;
                }
            }
            return consumeEvent;
        }

        @Override
        public boolean mouseMoved(MouseEvent e) {
            boolean consumeEvent = false;
            return consumeEvent;
        }

        @Override
        public void mouseMoved() {
        }

        @Override
        public String[] getMouseModeServiceList() {
            // The listener is offered to these two mouse modes only.
            String[] ret = new String[2];  
            ret[0] = "Gestures";
            ret[1] = "Pan";
            return ret;
        }

        @Override
        public boolean mousePressed(MouseEvent e) {
            // Press, release and drag events are always reported as consumed.
            return true;
        }

        @Override
        public boolean mouseReleased(MouseEvent e) {
            return true;
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }

        @Override
        public boolean mouseDragged(MouseEvent e) {
            return true;
        }
    }
}
