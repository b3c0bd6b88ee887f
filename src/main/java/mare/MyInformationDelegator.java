/*
 * Information delegator that sends its label text to Global.setStatusLine instead of its own
 * label. On mouse moves it shows the pointer's latitude and longitude followed by suffix.
 */
package mare;

import com.bbn.openmap.InformationDelegator;
import com.bbn.openmap.proj.coords.LatLonPoint;

import java.awt.Component;
import java.awt.event.MouseEvent;

public class MyInformationDelegator extends InformationDelegator {
  public String suffix = "";
  
  public MyInformationDelegator() {
    infoLineHolder.setAlignmentX(Component.CENTER_ALIGNMENT);
    // Starts the status line as a single space.
    setLabel(" ");
  }

  public void setLabel(String text) {
    Global.setStatusLine(text);
  }

  public void mouseMoved(MouseEvent e) {
    LatLonPoint ll = (LatLonPoint) map.getCoordinates(e);
    setLabel(Utilities.latToStr(ll.getLatitude()) + " " + Utilities.lonToStr(ll.getLongitude()) + " " + suffix);
  }
  
  public void setSuffix(String suffix) {
    this.suffix = suffix;
  }
}
