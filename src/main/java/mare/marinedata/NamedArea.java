package mare.marinedata;

import com.bbn.openmap.omGraphics.OMCircle;
import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMPoly;
import com.bbn.openmap.proj.coords.LatLonPoint;

import java.util.ArrayList;

/**
 * Named polygon as vector of coordinates. 
 */
public class NamedArea extends ArrayList<LatLonPoint> {

    private String name = ""; // identify polygon/area
    private double lastLayerBoundary = 1000.0; // нижняя граница нижнего слоя, общая для всех станций, необходима для расчета по полигонам. Единицы: метры
    private boolean isPolygon = false;

    /** Constructor */
    public NamedArea() {
    }

    /**
     * Constructor for named polygon
     *
     * @param name Name
     */
    public NamedArea(String name) {
        // lastLayerBoundary keeps its default of 1000.0 unless the two-argument constructor is
        // used.
        this.name = name;
    }

    /**
     * Constructor with low boundary of bottom layer
     *
     * @param name Name
     * @param lastLayerBoundary Low boundary of bottom layer
     */
    public NamedArea(String name, double lastLayerBoundary) {
        this(name);
        this.lastLayerBoundary = lastLayerBoundary;
    }

    /**
     * Add point
     *
     * @param lat Latitude
     * @param lon Longitude
     */
    public void addPoint(double lat, double lon) {
        add(new LatLonPoint.Double(lat, lon));
    }

    /**
     * Conversion from LatLonPoint to '{latitude, longitude, latitude, longitude, ...}'
     *
     * @return Vector
     */
    public double[] getCoord() {
        int n = size();
        // One extra pair repeats the first point to close the ring. Three points give 8 values:
        // lat0, lon0, lat1, lon1, lat2, lon2, lat0, lon0. An empty area gives {0.0, 0.0}.
        double llPoints[] = new double[(n + 1) * 2];

        for (int i = 0; i < size(); i++) {
            LatLonPoint point = get(i);
            llPoints[i * 2] = point.getLatitude();
            llPoints[i * 2 + 1] = point.getLongitude();
        }
        // closing polygon
        llPoints[n * 2] = llPoints[0];
        llPoints[n * 2 + 1] = llPoints[1];
        return llPoints;
    }

    /**
     * Set points for polygon to the values of array in parameter.
     *
     * @param omg
     */
    public void setCoord(OMGraphic omg) {

        // Any graphic that is not an OMPoly is cast to OMCircle, so another type throws
        // ClassCastException.
        if (omg instanceof OMPoly) {
            setCoord((OMPoly) omg);
            isPolygon = true;
        } else {
            setCoord((OMCircle) omg);
            isPolygon = false;
        }
    }

    private void setCoord(OMPoly poly) {
        // The poly array alternates latitude and longitude in radians; each value is converted to
        // degrees before it is stored.
        double radian[] = poly.getLatLonArray();
        int n = radian.length / 2;
        double[] lat = new double[n];
        double[] lon = new double[n];

        for (int i = 0; i < n; i++) {
            lat[i] = Math.toDegrees(radian[2 * i]);
            lon[i] = Math.toDegrees(radian[2 * i + 1]);
        }
        setCoord(lat, lon);
    }

    private void setCoord(OMCircle circle) {
        LatLonPoint centre = (LatLonPoint) circle.getCenter();
        double radius = circle.getRadius();
        clear();
        // A circle is stored as two entries: the centre, then a pseudo-point that holds the radius
        // in both fields and is not a location.
        addPoint(centre.getLatitude(), centre.getLongitude());
        addPoint(radius, radius);
    }

    private void setCoord(double[] lat, double[] lon) {
        int n = lat.length;

        // Fewer than three vertices leave the current points unchanged.
        if (n >= 3) {
            clear();

            for (int i = 0; i < n; i++) {
                addPoint(lat[i], lon[i]);
            }
        }
    }

    @Override
    public String toString() {
        // Returns the name, so lists and combo boxes show the area by its name.
        return getName();
    }

    /**
     * Get name.
     *
     * @return Name
     */
    public String getName() {
        return name;
    }

    /**
     * Set name.
     *
     * @param name Name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the isPolygon
     */
    public boolean isPolygon() {
        return isPolygon;
    }

    /**
     * @param isPolygon the isPolygon to set
     */
    public void setPolygon(boolean isPolygon) {
        this.isPolygon = isPolygon;
    }

    /**
     * @return the lastLayerBoundary
     */
    public double getLastLayerBoundary() {
        return lastLayerBoundary;
    }

    /**
     * @param lastLayerBoundary the lastLayerBoundary to set
     */
    public void setLastLayerBoundary(double lastLayerBoundary) {
        this.lastLayerBoundary = lastLayerBoundary;
    }
}
