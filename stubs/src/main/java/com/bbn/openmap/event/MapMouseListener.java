// Replacement for OpenMap's MapMouseListener, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.event;

import java.awt.event.MouseEvent;

/**
 * Receives map mouse events (always MapMouseEvents) from the mouse modes named by
 * getMouseModeServiceList(). A true result means the event was consumed.
 */
public interface MapMouseListener {

    String[] getMouseModeServiceList();

    boolean mousePressed(MouseEvent e);

    boolean mouseReleased(MouseEvent e);

    boolean mouseClicked(MouseEvent e);

    void mouseEntered(MouseEvent e);

    void mouseExited(MouseEvent e);

    boolean mouseDragged(MouseEvent e);

    boolean mouseMoved(MouseEvent e);

    /** The mouse moved, but another listener consumed the event. */
    void mouseMoved();
}
