// Replacement for OpenMap's OMColor, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.omGraphics;

import java.awt.Color;

/** Colour constants; clear is fully transparent. */
public class OMColor extends Color {

    private static final long serialVersionUID = 1L;

    public static final Color clear = new OMColor(0x00000000, true);

    public OMColor(int argb, boolean hasAlpha) {
        super(argb, hasAlpha);
    }
}
