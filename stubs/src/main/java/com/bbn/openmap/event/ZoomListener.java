// Replacement for OpenMap's ZoomListener, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.event;

public interface ZoomListener {

    void zoom(ZoomEvent e);
}
