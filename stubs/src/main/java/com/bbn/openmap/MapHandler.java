// Replacement for OpenMap's MapHandler, written from this project's callers; not OpenMap's code.
package com.bbn.openmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the parts of one map (MapBean, LayerHandler, MouseDelegator, mouse modes, ...) and
 * introduces each new part to the ones already there, and them to it.
 */
public class MapHandler {

    private final List<Object> members = new ArrayList<Object>();

    public MapHandler() {
    }

    public synchronized boolean add(Object obj) {
        if (obj == null || members.contains(obj)) {
            return false;
        }
        for (Object m : new ArrayList<Object>(members)) {
            if (m instanceof MapHandlerChild) {
                ((MapHandlerChild) m).findAndInit(obj);
            }
            if (obj instanceof MapHandlerChild) {
                ((MapHandlerChild) obj).findAndInit(m);
            }
        }
        members.add(obj);
        return true;
    }
}
