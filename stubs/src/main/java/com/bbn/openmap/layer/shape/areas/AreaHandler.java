// Replacement for OpenMap's AreaHandler, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.layer.shape.areas;

import com.bbn.openmap.dataAccess.shape.input.DbfInputStream;
import com.bbn.openmap.omGraphics.DrawingAttributes;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Names and per-area paints of the records of a shape layer, from its .dbf file. Property keys
 * (after "prefix."): nameColumn, keyColumn (column name or index), areas (space-separated keys),
 * areas.KEY.fillColor, areas.KEY.lineColor (and the other DrawingAttributes keys).
 */
public class AreaHandler {

    private final List<List<Object>> rows;
    private final int nameColumn;
    private final int keyColumn;
    private final DrawingAttributes defaults;
    private final Map<String, DrawingAttributes> areaParams = new HashMap<String, DrawingAttributes>();

    /** dbf may be null: no names, default paints only. */
    public AreaHandler(URL dbf, String prefix, Properties props, DrawingAttributes defaults) {
        this.defaults = defaults;
        List<List<Object>> rows = new ArrayList<List<Object>>();
        String[] columns = new String[0];
        if (dbf != null) {
            try (InputStream in = dbf.openStream()) {
                DbfInputStream dbfIn = new DbfInputStream(in);
                rows = dbfIn.getRecords();
                columns = dbfIn.getColumnNames();
            } catch (Exception e) {
                System.err.println("AreaHandler " + prefix + ": cannot read " + dbf + ": " + e);
            }
        }
        this.rows = rows;
        int name = 0;
        for (int i = columns.length - 1; i >= 0; i--) {
            if (columns[i].toUpperCase().contains("NAME")) {
                name = i;
            }
        }
        nameColumn = column(props.getProperty(prefix + ".nameColumn"), columns, name);
        keyColumn = column(props.getProperty(prefix + ".keyColumn"), columns, nameColumn);
        for (String key : props.getProperty(prefix + ".areas", "").trim().split("\\s+")) {
            if (!key.isEmpty()) {
                DrawingAttributes da = defaults.clone();
                da.setProperties(prefix + ".areas." + key, props);
                areaParams.put(key, da);
            }
        }
    }

    /** A column given by name (case ignored) or index; the fallback if not given or unknown. */
    private static int column(String value, String[] columns, int fallback) {
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        value = value.trim();
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].equalsIgnoreCase(value)) {
                return i;
            }
        }
        return value.matches("\\d+") ? Integer.parseInt(value) : fallback;
    }

    private String value(int index, int column) {
        if (index < 0 || index >= rows.size() || column >= rows.get(index).size()) {
            return "";
        }
        Object v = rows.get(index).get(column);
        if (v instanceof Double && (Double) v == Math.rint((Double) v) && !((Double) v).isInfinite()) {
            return Long.toString(((Double) v).longValue());
        }
        return v == null ? "" : v.toString();
    }

    /** The name column of record index (0-based); "" if there is none. */
    public String getName(Integer index) {
        return value(index.intValue(), nameColumn);
    }

    /** Paints of record index: those of its key in the areas list, else the layer's. */
    public DrawingAttributes getDrawParams(int index) {
        DrawingAttributes da = areaParams.get(value(index, keyColumn));
        return da != null ? da : defaults;
    }
}
