package mare;

import com.bbn.openmap.layer.shape.ESRIPolygonRecord;
import com.bbn.openmap.layer.shape.ESRIRecord;
import com.bbn.openmap.proj.coords.LatLonPoint;

import java.awt.event.MouseEvent;
import java.text.DecimalFormat;

/**
 * AreaProperties is a small class used to convey info to users
 * about the area they have clicked upon from a running map application.
 *
 */
public class AreaProperties {

    /**
     * The ESRIPolygonRecord of the selected area
*/
    private ESRIPolygonRecord record = null;

    /**
     * The LatLonPoint that represents the mouse click location
*/
    private LatLonPoint clickLatLon = null;

    /**
     * Source name for which amount is calculated
*/
    private String sourceName = "all";

    /**
     * Name of the polygon layer, polygon name attribute
     * The name in the map layer database that represents the selected
     * area. */
    private String name = "";

    private String polygonName = "";

    /**
     * The ESRIPolygonRecord that represents the summed data within the selected area
*/
    private ESRIPolygonRecord calculatedRecord = null;

    private String layerName = "";

    private String dataName = "";
    private String dataUnits = "";
    private double surface = -999.0;
    private double amount = -999.0;
    
    private MouseEvent mouseEvent = null;

    /**
     * Get the LatLonPoint that represents the mouse click location
     *
     * @return the LatLonPoint that represents the mouse click location
*/
    public LatLonPoint getClickLatLon() {
        return this.clickLatLon;
    }

    /**
     * Set the LatLonPoint that represents the mouse click location
     *
*/
    public void setClickLatLon(LatLonPoint clickLatLon) {
        this.clickLatLon = clickLatLon;
    }

    /**
     * Get the name in the map layer database that represents the selected
     * area.
     *
     * @return the name in the map layer database
*/
    public String getName() {
        return this.name;
    }

    /**
     * Set the name in the map layer database that represents the selected
     * area.
     *
     * @param name the name in the map layer database
*/
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Return the String representation of the object
     *
     * @return String the String that represents the object
     */
    public String toString() {
        DecimalFormat df = new DecimalFormat("0.0");
        StringBuffer buf = new StringBuffer();
        if (this.name.length() > 0)
            buf.append(this.name + ": ");
        buf.append("Area = " + df.format(surface) + " km^2");

        buf.append(", Amount = " + df.format(amount));		

        return (buf.toString());
    }

    public com.bbn.openmap.layer.shape.ESRIRecord getRecord() {
        return record;
    }

    public void setRecord(com.bbn.openmap.layer.shape.ESRIRecord rec) {
        if (rec instanceof ESRIPolygonRecord) {
            this.record = (ESRIPolygonRecord) rec;
        } else {
            System.out.println("Parameter is not a ESRIPolygonRecord");
        }
    }

    /**
     * Get the current Polygon name, ESRI polygon attribute (not name in the map layer database)
     * @return the name as String
     * @see #setName
     */
    public String getPolygonName() {
        return polygonName;
    }

    /**
     * Set the current Polygon name, ESRI polygon attribute (not name in the map layer database)
     * @param polygonName the polygon name attribute
     * @see #getName
     */
    public void setPolygonName(String polygonName) {
        this.polygonName = polygonName;
    }

    public void setLayerName(String layerName) {
        this.layerName = layerName;
    }

    public String getLayerName() {
        return layerName;
    }

    public com.bbn.openmap.layer.shape.ESRIPolygonRecord getCalculatedRecord() {
        return calculatedRecord;
    }

    public String getDataName() {
        return dataName;
    }

    public String getDataUnits() {
        return dataUnits;
    }

    public void setDataName(String dataName) {
        this.dataName = dataName;
    }

    public void setDataUnits(String dataUnits) {
        this.dataUnits = dataUnits;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

	public MouseEvent getMouseEvent() {
		return mouseEvent;
	}

	public void setMouseEvent(MouseEvent mouseEvent) {
		this.mouseEvent = mouseEvent;
	}

	public double getSurface() {
		return surface;
	}

	public void setSurface(double surface) {
		this.surface = surface;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public void setCalculatedRecord(ESRIPolygonRecord calculatedRecord) {
		this.calculatedRecord = calculatedRecord;
	}
}
