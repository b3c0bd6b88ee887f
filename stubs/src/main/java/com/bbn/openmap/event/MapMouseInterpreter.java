// Replacement for OpenMap's MapMouseInterpreter, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.event;

import java.awt.event.MouseEvent;

/** A MapMouseListener that turns mouse events into actions on a layer's graphics. */
public interface MapMouseInterpreter extends MapMouseListener {

    /** The event being processed (the last one received). */
    MouseEvent getCurrentMouseEvent();
}
