// Replacement for OpenMap's Layer, written from this project's callers; not OpenMap's code.
package com.bbn.openmap;

import java.util.Properties;

import javax.swing.JComponent;

import com.bbn.openmap.event.MapMouseListener;
import com.bbn.openmap.event.ProjectionEvent;
import com.bbn.openmap.event.ProjectionListener;
import com.bbn.openmap.proj.Projection;

/**
 * A transparent component drawn on the MapBean, as big as the map. It keeps its own copy of the
 * map's projection.
 */
public abstract class Layer extends JComponent implements ProjectionListener {

    private static final long serialVersionUID = 1L;

    private volatile Projection projection;
    private volatile String propertyPrefix = "";

    public Layer() {
        // plain JComponent calls only: subclass fields are not initialised yet
        super.setOpaque(false);
        super.setName(getClass().getSimpleName());
    }

    /** Reads prefix.prettyName as the layer name (default: the prefix). */
    public void setProperties(String prefix, Properties props) {
        if (prefix == null) {
            return;
        }
        propertyPrefix = prefix;
        setName(props == null ? prefix : props.getProperty(prefix + ".prettyName", prefix));
    }

    /** The prefix given to setProperties, "" if never set. */
    public String getPropertyPrefix() {
        return propertyPrefix;
    }

    /** Called by the MapBean when the projection changes and when the layer goes onto the map. */
    @Override
    public void projectionChanged(ProjectionEvent e) {
        setProjection(e);
        repaint();
    }

    /**
     * Keeps a copy of the event's projection. Returns it if it differs from the one kept so far,
     * null when nothing changed.
     */
    public Projection setProjection(ProjectionEvent e) {
        Projection p = e == null ? null : e.getProjection();
        if (p == null || p.equals(projection)) {
            return null;
        }
        Projection copy = p.makeClone();
        projection = copy;
        return copy;
    }

    /** The last projection received; null before the layer was first on a map. */
    public Projection getProjection() {
        return projection;
    }

    /** The listener for map mouse events of this layer; none by default. */
    public MapMouseListener getMapMouseListener() {
        return null;
    }

    /** Status reports (e.g. "finished working") are not shown anywhere. */
    public void fireStatusUpdate(int status) {
    }

    @Override
    public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        super.firePropertyChange(propertyName, oldValue, newValue);
    }
}
