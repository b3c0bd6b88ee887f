/*
 * Shape layer that turns a map click on an area into an AreaProperties event. Its single
 * MyMapMouseListener finds the graphic nearest the click, reads its shape index and asks
 * getAreaProperties for the matching record, name and layer name. It then fires MOUSE_CLICKED with
 * the click point and mouse event attached. getAreaProperties builds its record table on first use
 * and reuses it afterwards.
 */
package mare;

import com.bbn.openmap.event.MapMouseEvent;
import com.bbn.openmap.event.MapMouseListener;
import com.bbn.openmap.layer.shape.ESRIRecord;
import com.bbn.openmap.layer.shape.SpatialIndex;
import com.bbn.openmap.layer.shape.areas.AreaShapeLayer;
import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;
import com.bbn.openmap.proj.coords.LatLonPoint;

import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

public class MyAreaShapeLayer extends AreaShapeLayer {
  public static final String MOUSE_CLICKED = "MouseClicked";
  /**
   * Keyed by record number minus 1; null until the first getAreaProperties call.
   */
  private Map<Integer, ESRIRecord> allESRIrecords = null;
  
  final MyMapMouseListener myMapMouseListener=new MyMapMouseListener();;
  
  public AreaProperties getAreaProperties(int shpID) {
    AreaProperties areaProps = null;

    if (allESRIrecords == null) {
      allESRIrecords = new HashMap<Integer, ESRIRecord>();
      SpatialIndex sIndex = getSpatialIndex();
      try {
        // Queries the whole longitude and latitude range to get every record. If this throws, the
        // partial map is kept and never rebuilt.
        ESRIRecord records[] = sIndex.locateRecords(-180, -90, 180, 90);
        for (int i = 0; i < records.length; i++) {
          if (records[i] != null) {
            int index = records[i].getRecordNumber() - 1;
            allESRIrecords.put(index, records[i]);
          }
          else {
            System.out.println(i);
          }
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    // Unknown IDs give null, so callers must check.
    ESRIRecord rec = allESRIrecords.get(shpID);
    if (rec != null) {
      areaProps = new AreaProperties();
      int index = rec.getRecordNumber() - 1;
      areaProps.setName(Utilities.utf8ToUnicode((String) getAreas().getName((Integer) index)));
      // This is a blank point, which the click handler replaces with the real position.
      areaProps.setClickLatLon(new LatLonPoint.Double());
      areaProps.setRecord(rec);
      areaProps.setLayerName(getName());
    }
    return areaProps;
  }

  public synchronized MapMouseListener getMapMouseListener() {
    return myMapMouseListener;
  }

  public class MyMapMouseListener implements MapMouseListener {

    public String[] getMouseModeServiceList() {
      // Mouse modes whose events reach this listener.
      return new String[] { "Gestures", "Pan" };
    }

    public boolean mouseClicked(MouseEvent e) {
      if (e instanceof MapMouseEvent) {
        MapMouseEvent mme = (MapMouseEvent) e;
        LatLonPoint ll = new LatLonPoint.Double(mme.getLatLon());

        OMGraphicList list = MyAreaShapeLayer.this.getList();
        // Only a graphic within 1 pixel of the click counts, and a missing list means no hit.
        OMGraphic omg = list == null ? null : list.findClosest(e.getX(), e.getY(), 1.0f);
        if (omg != null) {
          Integer shpID = (Integer) omg.getAttribute("SHAPE_INDEX_ATTRIBUTE");
          if (Global.isTestMode) {
            System.out.printf("MyAreaShapeLayer: shpID=%d, name=%s%n", shpID, MyAreaShapeLayer.this.getAreas().getName(shpID));
          }
          AreaProperties areaProps = getAreaProperties(shpID);
          if (areaProps != null) {
            areaProps.setClickLatLon(ll);
            areaProps.setMouseEvent(e);
            // Calls the enclosing layer's firePropertyChange, so the layer's listeners receive the
            // properties.
            firePropertyChange(MOUSE_CLICKED, null, areaProps);
          }
        }
      }
      // Returning false leaves the click unconsumed, while the other handlers return true and
      // consume their events.
      return false;
    }

    public boolean mousePressed(MouseEvent e) {
      return true;
    }

    public boolean mouseReleased(MouseEvent e) {
      return true;
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public boolean mouseDragged(MouseEvent e) {
      return true;
    }

    public boolean mouseMoved(MouseEvent e) {
      return true;
    }

    public void mouseMoved() {
    }
  }
}
