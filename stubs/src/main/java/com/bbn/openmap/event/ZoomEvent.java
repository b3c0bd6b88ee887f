// Replacement for OpenMap's ZoomEvent, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.event;

import java.util.EventObject;

/** Zoom request: relative (scale is multiplied by the amount) or absolute (new scale). */
public class ZoomEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public static final int RELATIVE = 0;
    public static final int ABSOLUTE = 1;

    private final int type;
    private final float amount;

    public ZoomEvent(Object source, int type, float amount) {
        super(source);
        this.type = type;
        this.amount = amount;
    }

    public int getType() {
        return type;
    }

    public float getAmount() {
        return amount;
    }

    public boolean isRelative() {
        return type == RELATIVE;
    }

    public boolean isAbsolute() {
        return type == ABSOLUTE;
    }
}
