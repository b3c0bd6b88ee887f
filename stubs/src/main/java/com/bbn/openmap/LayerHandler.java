// Replacement for OpenMap's LayerHandler, written from this project's callers; not OpenMap's code.
package com.bbn.openmap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the layers of a map in order (index 0 = top) and puts the visible ones on the MapBean it
 * finds in the MapHandler. Safe to call from any thread.
 */
public class LayerHandler implements MapHandlerChild {

    private final List<Layer> layers = new CopyOnWriteArrayList<Layer>();
    private volatile MapBean mapBean;

    public LayerHandler() {
    }

    /** Appends the layer below the ones added before. */
    public void addLayer(Layer l) {
        if (l == null || layers.contains(l)) {
            return;
        }
        layers.add(l);
        updateMap();
    }

    /** All layers, in order. */
    public Layer[] getLayers() {
        return layers.toArray(new Layer[0]);
    }

    /** The layers that are switched on, in order. */
    public Layer[] getMapLayers() {
        List<Layer> on = new ArrayList<Layer>();
        for (Layer l : layers) {
            if (l.isVisible()) {
                on.add(l);
            }
        }
        return on.toArray(new Layer[0]);
    }

    public void turnLayerOn(boolean on, int index) {
        turnLayerOn(on, layers.get(index));
    }

    public void turnLayerOn(boolean on, Layer layer) {
        layer.setVisible(on);
        updateMap();
        layer.repaint();
    }

    @Override
    public void findAndInit(Object obj) {
        if (obj instanceof MapBean && mapBean == null) {
            mapBean = (MapBean) obj;
            updateMap();
        }
    }

    private void updateMap() {
        MapBean mb = mapBean;
        if (mb == null) {
            return;
        }
        Layer[] added;
        synchronized (this) {
            added = mb.putLayers(getMapLayers());
        }
        mb.fireProjectionChanged(added, mb.getProjection());
    }
}
