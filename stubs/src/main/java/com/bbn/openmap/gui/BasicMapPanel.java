// Replacement for OpenMap's BasicMapPanel, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.gui;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import com.bbn.openmap.MapBean;
import com.bbn.openmap.MapHandler;

/** A panel showing one MapBean, with the MapHandler that wires the map's parts together. */
public class BasicMapPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    protected MapHandler mapHandler;
    private final MapBean mapBean;

    public BasicMapPanel() {
        super(new BorderLayout());
        mapHandler = new MapHandler();
        mapBean = new MapBean();
        mapHandler.add(mapBean);
        super.add(mapBean, BorderLayout.CENTER);
    }

    public MapBean getMapBean() {
        return mapBean;
    }
}
