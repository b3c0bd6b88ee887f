// Replacement for OpenMap's GraticuleLayer, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.layer;

import java.awt.Paint;
import java.util.Properties;

import com.bbn.openmap.event.MapMouseListener;
import com.bbn.openmap.omGraphics.DrawingAttributes;
import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;
import com.bbn.openmap.omGraphics.OMPoly;
import com.bbn.openmap.proj.Projection;

/**
 * Lines of latitude and longitude. Properties (after "prefix."): lineColor (hex ARGB) and spacing
 * (degrees; without it the spacing follows the zoom so that lines lie about 60 px or more apart).
 */
public class GraticuleLayer extends OMGraphicHandlerLayer {

    private static final long serialVersionUID = 1L;
    private static final double[] SPACINGS = { 1, 2, 5, 10, 15, 30 };

    private volatile Paint lineColor = new java.awt.Color(0x80808080, true);
    private volatile double spacing;

    public GraticuleLayer() {
    }

    @Override
    public void setProperties(String prefix, Properties props) {
        super.setProperties(prefix, props);
        if (props == null) {
            return;
        }
        lineColor = DrawingAttributes.parseColor(props.getProperty(prefix + ".lineColor"), lineColor);
        try {
            spacing = Double.parseDouble(props.getProperty(prefix + ".spacing", "0").trim());
        } catch (NumberFormatException e) {
            System.err.println("GraticuleLayer: bad " + prefix + ".spacing");
        }
    }

    @Override
    public OMGraphicList prepare() {
        Projection p = getProjection();
        OMGraphicList lines = new OMGraphicList();
        if (p == null) {
            return lines;
        }
        double step = spacing > 0 ? spacing : autoSpacing(p);
        for (double lon = -180; lon < 180; lon += step) {
            double[] ll = new double[2 * 181];
            for (int i = 0; i <= 180; i++) {
                ll[2 * i] = i - 90;
                ll[2 * i + 1] = lon;
            }
            lines.add(line(ll));
        }
        for (double lat = -90 + step; lat < 90; lat += step) {
            double[] ll = new double[2 * 361];
            for (int i = 0; i <= 360; i++) {
                ll[2 * i] = lat;
                ll[2 * i + 1] = i - 180;
            }
            lines.add(line(ll));
        }
        lines.generate(p);
        return lines;
    }

    private OMPoly line(double[] ll) {
        OMPoly poly = new OMPoly(ll, OMGraphic.DECIMAL_DEGREES, OMGraphic.LINETYPE_STRAIGHT);
        poly.setLinePaint(lineColor);
        return poly;
    }

    /** The smallest spacing whose lines lie at least 60 px apart at the map centre. */
    private static double autoSpacing(Projection p) {
        double degPerPixel = Math.toDegrees(1 / p.getPlanetPixelRadius());
        for (double s : SPACINGS) {
            if (s / degPerPixel >= 60) {
                return s;
            }
        }
        return SPACINGS[SPACINGS.length - 1];
    }

    /** The graticule does not take mouse events. */
    @Override
    public MapMouseListener getMapMouseListener() {
        return null;
    }
}
