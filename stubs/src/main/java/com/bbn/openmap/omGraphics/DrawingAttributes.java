// Replacement for OpenMap's DrawingAttributes, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.omGraphics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.util.Properties;

/**
 * Paints and line width for graphics. Property keys (after "prefix."): lineColor, fillColor,
 * selectColor, mattingColor (hex ARGB; up to 6 digits means opaque), lineWidth.
 */
public class DrawingAttributes implements Cloneable {

    private Paint linePaint = Color.black;
    private Paint fillPaint = OMColor.clear;
    private Paint selectPaint = Color.black;
    private Paint mattingPaint = Color.black;
    private float lineWidth = 1f;

    public Paint getLinePaint() {
        return linePaint;
    }

    public void setLinePaint(Paint paint) {
        linePaint = paint;
    }

    public Paint getFillPaint() {
        return fillPaint;
    }

    public void setFillPaint(Paint paint) {
        fillPaint = paint;
    }

    public Paint getSelectPaint() {
        return selectPaint;
    }

    public void setSelectPaint(Paint paint) {
        selectPaint = paint;
    }

    public Paint getMattingPaint() {
        return mattingPaint;
    }

    public void setMattingPaint(Paint paint) {
        mattingPaint = paint;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    /** Reads the keys present; absent or unreadable ones keep their value. */
    public void setProperties(String prefix, Properties props) {
        if (props == null) {
            return;
        }
        String p = prefix == null || prefix.isEmpty() ? "" : prefix + ".";
        linePaint = parseColor(props.getProperty(p + "lineColor"), linePaint);
        fillPaint = parseColor(props.getProperty(p + "fillColor"), fillPaint);
        selectPaint = parseColor(props.getProperty(p + "selectColor"), selectPaint);
        mattingPaint = parseColor(props.getProperty(p + "mattingColor"), mattingPaint);
        try {
            lineWidth = Float.parseFloat(props.getProperty(p + "lineWidth", "" + lineWidth).trim());
        } catch (NumberFormatException e) {
            System.err.println("DrawingAttributes: bad " + p + "lineWidth");
        }
    }

    /** Hex ARGB ("#" or "0x" allowed); up to 6 digits is an opaque RGB colour. */
    public static Paint parseColor(String s, Paint fallback) {
        if (s == null || s.trim().isEmpty()) {
            return fallback;
        }
        String hex = s.trim().replaceFirst("^(#|0x|0X)", "");
        try {
            long v = Long.parseLong(hex, 16);
            if (hex.length() <= 6) {
                v |= 0xFF000000L;
            }
            return new Color((int) v, true);
        } catch (NumberFormatException e) {
            System.err.println("DrawingAttributes: bad colour " + s);
            return fallback;
        }
    }

    /** Gives the graphic these paints and line width. */
    public void setTo(OMGraphic g) {
        g.setLinePaint(linePaint);
        g.setFillPaint(fillPaint);
        g.setSelectPaint(selectPaint);
        g.setStroke(new BasicStroke(lineWidth));
    }

    @Override
    public DrawingAttributes clone() {
        try {
            return (DrawingAttributes) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
