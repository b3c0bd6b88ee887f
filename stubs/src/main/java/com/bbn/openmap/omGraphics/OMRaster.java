// Replacement for OpenMap's OMRaster, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.omGraphics;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import com.bbn.openmap.proj.Projection;

/**
 * An image: either at fixed screen pixels (ARGB int[] row-major) or with its top-left corner at a
 * pixel offset from a lat/lon anchor. A 0-sized raster draws nothing.
 */
public class OMRaster extends OMGraphic {

    private final boolean latLon;
    private final double lat;
    private final double lon;
    private final int offsetX;
    private final int offsetY;
    private final int width;
    private final int height;
    private int[] pixels;
    private volatile Image image;
    private volatile Point2D position;

    /** Screen raster at (x, y); pixels[y * width + x] are ARGB. */
    public OMRaster(int x, int y, int width, int height, int[] pixels) {
        this.latLon = false;
        this.lat = 0;
        this.lon = 0;
        this.offsetX = x;
        this.offsetY = y;
        this.width = width;
        this.height = height;
        this.pixels = pixels;
        this.position = new Point2D.Double(x, y);
        this.shape = new Rectangle2D.Double(x, y, Math.max(width, 0), Math.max(height, 0));
    }

    /** Image with its top-left corner at forward(lat, lon) + (offsetX, offsetY). */
    public OMRaster(double lat, double lon, int offsetX, int offsetY, Image image) {
        this.latLon = true;
        this.lat = lat;
        this.lon = lon;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.image = image;
        this.width = image.getWidth(null);
        this.height = image.getHeight(null);
    }

    @Override
    public boolean isClosed() {
        return true;
    }

    @Override
    public boolean generate(Projection p) {
        if (!latLon) {
            return p != null;
        }
        Point2D pt = p == null ? null : forward(p, lat, lon, false);
        if (pt == null) {
            position = null;
            shape = null;
            return false;
        }
        Point2D pos = new Point2D.Double(pt.getX() + offsetX, pt.getY() + offsetY);
        position = pos;
        shape = new Rectangle2D.Double(pos.getX(), pos.getY(), width, height);
        needToRegenerate = false;
        return true;
    }

    @Override
    public void render(Graphics g) {
        Point2D pos = position;
        if (pos == null || width <= 0 || height <= 0) {
            return;
        }
        Image img = image;
        if (img == null) {
            BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            bi.setRGB(0, 0, width, height, pixels, 0, width);
            image = img = bi;
            pixels = null;
        }
        g.drawImage(img, (int) Math.round(pos.getX()), (int) Math.round(pos.getY()), null);
    }
}
