// Replacement for OpenMap's ShapeLayer, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.layer.shape;

import com.bbn.openmap.layer.OMGraphicHandlerLayer;
import com.bbn.openmap.omGraphics.DrawingAttributes;
import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A layer drawing the records of an ESRI .shp file, one graphic per record in record order, each
 * carrying SHAPE_INDEX_ATTRIBUTE = record number - 1. Property keys (after "prefix."):
 * shapeFile (file, URL or classpath resource), lineColor, fillColor, selectColor, mattingColor,
 * lineWidth.
 */
public class ShapeLayer extends OMGraphicHandlerLayer {

    private static final long serialVersionUID = 1L;

    public static final String SHAPE_INDEX_ATTRIBUTE = "SHAPE_INDEX_ATTRIBUTE";

    protected volatile DrawingAttributes drawingAttributes = new DrawingAttributes();
    protected volatile SpatialIndex spatialIndex = new SpatialIndex(new ArrayList<ESRIRecord>());
    /** Where the .shp was read from; null if none. */
    protected volatile URL shapeURL;

    public ShapeLayer() {
    }

    /** Reads the paints and the shape file and builds the graphics list. */
    @Override
    public void setProperties(String prefix, Properties props) {
        super.setProperties(prefix, props);
        DrawingAttributes da = new DrawingAttributes();
        da.setProperties(prefix, props);
        drawingAttributes = da;

        List<ESRIRecord> records = new ArrayList<ESRIRecord>();
        String name = props.getProperty(prefix + ".shapeFile");
        shapeURL = resolve(name);
        if (shapeURL == null) {
            System.err.println("ShapeLayer " + prefix + ": shape file not found: " + name);
        } else {
            try (InputStream in = shapeURL.openStream()) {
                records = ShapeFile.readAll(in.readAllBytes());
            } catch (Exception e) {
                System.err.println("ShapeLayer " + prefix + ": cannot read " + shapeURL + ": " + e);
            }
        }
        spatialIndex = new SpatialIndex(records);

        OMGraphicList list = new OMGraphicList();
        for (ESRIRecord rec : records) {
            OMGraphic omg = ((ESRIPolygonRecord) rec).addOMGraphics(list, da);
            omg.putAttribute(SHAPE_INDEX_ATTRIBUTE, Integer.valueOf(rec.getRecordNumber() - 1));
        }
        setList(list);
        if (getProjection() != null) {
            doPrepare();
        }
    }

    public SpatialIndex getSpatialIndex() {
        return spatialIndex;
    }

    /** The layer's default paints. */
    public DrawingAttributes getDrawingAttributes() {
        return drawingAttributes;
    }

    /** A file path, else a URL, else a classpath resource; null if none of them exists. */
    protected static URL resolve(String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        name = name.trim();
        File file = new File(name);
        try {
            if (file.isFile()) {
                return file.toURI().toURL();
            }
            return new URL(name);
        } catch (MalformedURLException e) {
            return ShapeLayer.class.getResource(name.startsWith("/") ? name : "/" + name);
        }
    }
}
