// Replacement for OpenMap's OMText, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.omGraphics;

import java.awt.Graphics;

import com.bbn.openmap.proj.Projection;

/** A string at a screen position. */
public class OMText extends OMGraphic {

    public static final int JUSTIFY_LEFT = 0;
    public static final int JUSTIFY_CENTER = 1;
    public static final int JUSTIFY_RIGHT = 2;

    private final int x;
    private final int y;
    private final String data;
    private final int justify;

    public OMText(int x, int y, String data, int justify) {
        this.x = x;
        this.y = y;
        this.data = data;
        this.justify = justify;
    }

    public String getData() {
        return data;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    @Override
    public boolean generate(Projection p) {
        return p != null;
    }

    @Override
    public void render(Graphics g) {
        if (data == null) {
            return;
        }
        int w = g.getFontMetrics().stringWidth(data);
        int left = justify == JUSTIFY_CENTER ? x - w / 2 : justify == JUSTIFY_RIGHT ? x - w : x;
        g.setColor(linePaint instanceof java.awt.Color ? (java.awt.Color) linePaint : java.awt.Color.black);
        g.drawString(data, left, y);
    }

    @Override
    public float distance(double px, double py) {
        // Measured to the anchor point only in this stub; OpenMap measures to the box around the
        // drawn text.
        return (float) Math.hypot(px - x, py - y);
    }
}
