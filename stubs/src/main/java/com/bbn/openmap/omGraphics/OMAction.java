// Replacement for OpenMap's OMAction, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.omGraphics;

/** Bit mask telling a drawing-tool requestor what happened to a graphic. */
public class OMAction {

    public static final int DELETE_GRAPHIC_MASK = 4;
    public static final int ADD_GRAPHIC_MASK = 64;
    public static final int UPDATE_GRAPHIC_MASK = 128;

    private int value;

    public OMAction() {
    }

    public OMAction(int value) {
        this.value = value;
    }

    public void setMask(int mask) {
        value |= mask;
    }

    public int getValue() {
        return value;
    }

    public boolean isMask(int mask) {
        return (value & mask) != 0;
    }
}
