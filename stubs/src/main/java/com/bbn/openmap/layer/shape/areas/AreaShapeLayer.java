// Replacement for OpenMap's AreaShapeLayer, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.layer.shape.areas;

import com.bbn.openmap.layer.shape.ShapeLayer;
import com.bbn.openmap.omGraphics.OMGraphic;

import java.net.URL;
import java.util.Properties;

/**
 * A shape layer whose records get names and paints from the .dbf file next to the .shp (or
 * prefix.dbfFile) through an AreaHandler; see ShapeLayer and AreaHandler for the property keys.
 */
public class AreaShapeLayer extends ShapeLayer {

    private static final long serialVersionUID = 1L;

    protected volatile AreaHandler areas = new AreaHandler(null, "", new Properties(), drawingAttributes);

    public AreaShapeLayer() {
    }

    @Override
    public void setProperties(String prefix, Properties props) {
        super.setProperties(prefix, props);
        URL dbf = null;
        String dbfName = props.getProperty(prefix + ".dbfFile");
        try {
            if (dbfName != null) {
                dbf = resolve(dbfName);
            } else if (shapeURL != null) {
                String s = shapeURL.toString();
                dbf = new URL(s.endsWith(".SHP") ? s.substring(0, s.length() - 4) + ".DBF"
                        : s.replaceFirst("(?i)(\\.shp)?$", ".dbf"));
            }
        } catch (Exception e) {
            System.err.println("AreaShapeLayer " + prefix + ": no dbf file: " + e);
        }
        if (dbf == null && dbfName != null) {
            System.err.println("AreaShapeLayer " + prefix + ": dbf file not found: " + dbfName);
        }
        areas = new AreaHandler(dbf, prefix, props, getDrawingAttributes());
        for (OMGraphic omg : getList()) {
            Object index = omg.getAttribute(SHAPE_INDEX_ATTRIBUTE);
            if (index instanceof Integer) {
                areas.getDrawParams((Integer) index).setTo(omg);
            }
        }
        repaint();
    }

    public AreaHandler getAreas() {
        return areas;
    }
}
