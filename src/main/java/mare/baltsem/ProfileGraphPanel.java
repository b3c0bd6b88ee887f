/*
 * Draws vertical profiles of one variable from a TimeDepthData into an offscreen image, with value
 * on the x axis and depth increasing downward on the y axis. Axis ranges come from
 * TimeSeriesOptions (min/max palette for x, min/max depth for y). Classic mode draws a
 * box-and-whisker bar per layer and a red mean line on white. The other mode draws each time index
 * from fromIndex to toIndex as translucent segments on black, coloured by distance from the layer
 * median. The image is only drawn into by refresh, so callers set data and options and then call
 * refresh; a resize clears it to white until the next refresh.
 */
package mare.baltsem;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;

import javax.swing.JPanel;

import mare.Utilities;

public class ProfileGraphPanel extends JPanel {
    /**
     * Pixel margins kept outside the plot area for axes and labels; the plot takes the image size
     * minus these.
     */
    private static final int leftMargin = 40;
    private static final int rightMargin = 20;
    private static final int topMargin = 30;
    private static final int bottomMargin = 20;
    
    private TimeDepthData tdData = null;
    /**
     * Index into the first dimension of every TimeDepthData array read here.
     */
    private int variable = 0;
    private TimeSeriesOptions panelOptions;
    private boolean isClassic = true;

    /**
     * Offscreen buffer; null means update must allocate one at the current component size.
     */
    private BufferedImage graph = null;
    
    public ProfileGraphPanel() {
        super();
        
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Dropping the buffer makes the next update allocate one that matches the new
                // size.
                graph = null;
                repaint();
            }
        });
    }    
    
    public ProfileGraphPanel(boolean isClassic) {
        this();
        this.isClassic = isClassic;
    }
    
    private void drawGraph() {
        // With height above 50 and width above 60 the plot area stays positive after the margins
        // of 60 px horizontally and 50 px vertically.
        if ( (tdData == null) || (graph == null) || (graph.getHeight() <= 50) || (graph.getWidth() <= 60) ) {
            return;
        }
        
        // The boundaries array holds one more entry than there are layers, so this is the layer
        // count.
        int nHorizons = tdData.getVertBoundaries().length - 1;
        double yMin = getPanelOptions().getMinDepth();
        double yMax = getPanelOptions().getMaxDepth();
        double xMin = getPanelOptions().getMinPalette();
        double xMax = getPanelOptions().getMaxPalette();
        
        // Pixels per data unit. For example, a 460 px wide image leaves 400 px, and a palette of 0
        // to 20 gives 20 px per unit.
        double scaleX = (graph.getWidth() - leftMargin - rightMargin) / (xMax - xMin);
        double scaleY = (graph.getHeight() - topMargin - bottomMargin) / (yMax - yMin);
        
        // Points are shifted by the minima, scaled, then moved by the margins. With minima 0, x
        // scale 20 and y scale 4, value 5 at depth 10 maps to (40+100, 30+40) = (140, 70). A
        // positive y scale puts greater depth lower on screen.
        AffineTransform aft = new AffineTransform();
        aft.setToScale(scaleX, scaleY);
        aft.translate(-xMin, -yMin);
        AffineTransform aftGraph = new AffineTransform();
        aftGraph.setToTranslation(leftMargin, topMargin);
        aftGraph.concatenate(aft);
        
        Graphics2D g2d = graph.createGraphics();
        
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        
        cleanFrame(g2d, isClassic ? "WHITE" :"BLACK");
        drawXaxis(g2d, aftGraph, xMin, xMax, yMin, isClassic ? "BLACK" :"YELLOW");
        drawYaxis(g2d, aftGraph, xMin, yMin, yMax, isClassic ? "BLACK" :"YELLOW");
        
        // Clipping is set after the axes so the labels in the margins are drawn, while data lines
        // are cut at the plot edge.
        g2d.setClip(leftMargin, topMargin, graph.getWidth() - leftMargin - rightMargin,
                graph.getHeight() - topMargin - bottomMargin);

        if (isClassic) {
            for (int i = 0; i < nHorizons; i++) {
                drawBoxAndWhiskers(g2d, aftGraph, i);
            }

            drawProfile(g2d, aftGraph, tdData.vert_mean[variable], nHorizons, Utilities.getHTMLColor("red"), 2.0f);
        } else {
            // Opacity defaults to 0.2, takes the options text field when it parses, and is clamped
            // to the range 0 to 1; text that fails to parse keeps 0.2.
            float alpha = 0.2f;
            
            try {
                alpha = Float.valueOf(getPanelOptions().textFieldCompositeAlpha.getText());
                alpha = alpha < 0.0f ? 0.0f : (alpha > 1.0f ? 1.0f : alpha);
            } catch (Exception exc) { }
            
            Composite comp = g2d.getComposite();
            comp = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
            g2d.setComposite(comp);
            
            // Components 0 and 2 stay fixed at 100 and 127; drawProfile rewrites component 1 for
            // each segment.
            double[] lab = new double[] {100.0, 0, 127.0};
            // Largest gap between the median and either the minimum or the maximum over all
            // layers, used to normalise each segment's distance from the median.
            double maxDistance = 0.0d;
            
            for (int i = 0; i < nHorizons; i++) {
                maxDistance = Math.max(maxDistance, Math.max(Math.abs(tdData.vert_m50[variable][i] - tdData.vert_m0[variable][i]), 
                        Math.abs(tdData.vert_m50[variable][i] - tdData.vert_m100[variable][i])));
            }
            
            // toIndex is inclusive.
            for (int index = tdData.fromIndex; index <= tdData.toIndex; index++) {
                drawProfile(g2d, aftGraph, index, nHorizons, maxDistance, lab, 0.1f);
            }
        }
        
        // Stroke, paint mode, clip and colour are reset before the graphics is released, and
        // repaint then copies the new buffer to the screen.
        g2d.setStroke(new BasicStroke());
        g2d.setPaintMode();
        g2d.setClip(0, 0, graph.getWidth(), graph.getHeight());
        g2d.setColor(Color.black);
        g2d.dispose();
        
        repaint();
    }

    /**
     * Joins the value of each layer at that layer's middle depth into one polyline. The path is
     * built in data units and transformed, not the Graphics, so the stroke width stays in pixels.
     */
    private void drawProfile(Graphics2D g, AffineTransform aft, double[] values, int nHorizons, Color lineColor, float lineWidth) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);        
        
        GeneralPath gp = new GeneralPath();
        double x = values[0];
        double y = tdData.middleOfLayer(tdData.getVertBoundaries()[0]);
        
        gp.moveTo(x, y);
        
        for (int i = 1; i < nHorizons; i++) {
            x = values[i];
            y = tdData.middleOfLayer(tdData.getVertBoundaries()[i]);
            gp.lineTo(x, y);
        }
        
        g.setColor(lineColor);
        g.setStroke(Utilities.getStroke(lineWidth, 0f));
        gp.transform(aft);
        g.draw(gp);	
    }
    
    /**
     * Draws one time index as separate segments between consecutive layers, so each segment can
     * take its own colour, which is set from the lower point's distance from that layer's median.
     * With fewer than two layers nothing is drawn.
     */
    private void drawProfile(Graphics2D g, AffineTransform aft, int index, int nHorizons, double maxDistance, double[] lab, float lineWidth) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setStroke(Utilities.getStroke(lineWidth, 0f));
        
        GeneralPath gp = new GeneralPath();

        for (int i = 1; i < nHorizons; i++) {
            gp.reset();
            gp.moveTo(tdData.originalData[variable][i-1][index], tdData.middleOfLayer(tdData.getVertBoundaries()[i - 1]));
            gp.lineTo(tdData.originalData[variable][i][index], tdData.middleOfLayer(tdData.getVertBoundaries()[i]));
            gp.transform(aft);
            // A distance of 0 gives 256 − 127 = 129, a distance of maxDistance gives −127, and
            // half of maxDistance gives 1.
            lab[1] = 256.0d * (1.0d - Math.abs(tdData.originalData[variable][i][index] - tdData.vert_m50[variable][i]) / maxDistance) - 127.0d;
            g.setColor(Utilities.LabColor(lab));
            g.draw(gp);	
        }
    }
    
    /**
     * Draws a thin 0.5 px sandybrown min-to-max line, a 2 px seagreen quartile bar, and a 7 px
     * vertical tick in seagreen at the median.
     */
    private void drawBoxAndWhiskers(Graphics2D g, AffineTransform aft, int layer) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        GeneralPath gp = new GeneralPath();
        double x0 = tdData.vert_m0[variable][layer];
        double x25 = tdData.vert_m25[variable][layer];
        double x50 = tdData.vert_m50[variable][layer];
        double x75 = tdData.vert_m75[variable][layer];
        double x100 = tdData.vert_m100[variable][layer];
        double y = tdData.middleOfLayer(tdData.getVertBoundaries()[layer]);
        
        gp.reset();
        gp.moveTo(x0, y);
        gp.lineTo(x100, y);
        g.setColor(Utilities.getHTMLColor("sandybrown"));
        
        g.setStroke(Utilities.getStroke(0.5f, 0f));
        gp.transform(aft);
        g.draw(gp);
        gp.reset();
        gp.moveTo(x25, y);
        gp.lineTo(x75, y);
        g.setColor(Utilities.getHTMLColor("seagreen"));        
        
        g.setStroke(Utilities.getStroke(2f, 0f));
        gp.transform(aft);
        g.draw(gp);
        Point2D.Double p = new Point2D.Double(x50, y);
        aft.transform(p, p);
        g.drawLine((int) Math.round(p.x), ((int) Math.round(p.y)) - 3, (int) Math.round(p.x), ((int) Math.round(p.y)) + 3);
        g.setColor(Utilities.getHTMLColor("sandybrown"));        
        g.setStroke(Utilities.getStroke(0.2f, 0f));
    }
    
    /**
     * The whole image, margins included, is filled, which erases the previous drawing.
     */
    private void cleanFrame(Graphics2D g2d, String colorName) {
        g2d.setColor(Utilities.getHTMLColor(colorName));

        if (graph != null) {
            g2d.fillRect(0, 0, graph.getWidth(), graph.getHeight());
        }
    }
    
    /**
     * The axis is drawn at the minimum depth, i.e. along the top of the plot, with ticks pointing
     * up and labels in the top margin.
     */
    private void drawXaxis(Graphics2D g, AffineTransform aft, double xMin, double xMax, double yZero, String colorName) {
        DecimalFormat df = new DecimalFormat("0");
        AffineTransform tx = AffineTransform.getRotateInstance(0);
        FontRenderContext frc = new FontRenderContext(tx, true, true);
        Font f = g.getFont();
        f = new Font(f.getName(), f.getStyle(), f.getSize());
        double[] step = new double[] {1.0d, 2.0d, 5.0d, 10.0d, 20.0d, 50.0d, 100.0d, 200.0d, 500.0d, 1000.0d};
        int iStep = 0;
        TextLayout tl = new TextLayout(df.format(xMax), f, frc);
        Rectangle2D rec = tl.getBounds();
        Point2D.Double p = new Point2D.Double(xMin, yZero);
        aft.transform(p, p);
        Point2D.Double p1 = new Point2D.Double(xMax, yZero);
        aft.transform(p1, p1);
        
        // pick the smallest step whose labels do not overlap
        while (iStep < step.length - 1 && Math.ceil((xMax - xMin) / step[iStep]) > Math.ceil((p1.x - p.x) / (1.5d * rec.getWidth()))) {
            ++iStep;
        }
        
        g.setColor(Utilities.getHTMLColor(colorName));
        
        p = new Point2D.Double(xMin, yZero);
        aft.transform(p, p);
        p1 = new Point2D.Double(xMax, yZero);
        aft.transform(p1, p1);
        g.drawLine((int) p.x, (int) p.y, (int) p1.x, (int) p1.y);
        
        // The loop starts at the first multiple of the step at or below xMin; the check skips a
        // start that falls below xMin.
        for (double val = Math.floor(xMin / step[iStep]) * step[iStep]; val <= xMax; val += step[iStep]) {
            if (val >= xMin) {
                p = new Point2D.Double(val, yZero);
                aft.transform(p, p);
                tl = new TextLayout(df.format(val), f, frc);
                rec = tl.getBounds();
                g.drawLine((int) Math.round(p.x), (int) Math.round(p.y), (int) Math.round(p.x), ((int) Math.round(p.y)) - 2);
                // The label's bottom sits 4 px above the axis, centred on the tick.
                tl.draw(g, (float) (p.x - rec.getWidth() / 2.0), (float) (p.y - rec.getMinY() - rec.getHeight() - 4.0));
            }
        }
    }
    
    private void drawYaxis(Graphics2D g, AffineTransform aft, double xZero, double yMin, double yMax, String colorName) {
        DecimalFormat df = new DecimalFormat("0");
        AffineTransform tx = AffineTransform.getRotateInstance(0);
        FontRenderContext frc = new FontRenderContext(tx, true, true);
        Font f = g.getFont();
        f = new Font(f.getName(), f.getStyle(), f.getSize());
        double[] step = new double[] {1.0d, 5.0d, 10.0d, 20.0d, 50.0d, 100.0d, 200.0d, 500.0d, 1000.0d};
        int iStep = 0;
        // The label height is measured from a sample number and used as the spacing unit, in the
        // same way as the x axis.
        TextLayout tl = new TextLayout(df.format(99.9d), f, frc);
        Rectangle2D rec = tl.getBounds();
        Point2D.Double p = new Point2D.Double(xZero, yMin);
        aft.transform(p, p);
        Point2D.Double p1 = new Point2D.Double(xZero, yMax);
        aft.transform(p1, p1);

        // pick the smallest step whose labels do not overlap
        while (iStep < step.length - 1 && Math.ceil((yMax - yMin) / step[iStep]) > Math.ceil((p1.y - p.y) / (1.5d * rec.getHeight()))) {
            ++iStep;
        }

        g.setColor(Utilities.getHTMLColor(colorName));

        p = new Point2D.Double(xZero, yMin);
        aft.transform(p, p);
        p1 = new Point2D.Double(xZero, yMax);
        aft.transform(p1, p1);
        g.drawLine((int) p.x, (int) p.y, (int) p1.x, (int) p1.y);

        for (double val = Math.floor(yMin / step[iStep]) * step[iStep]; val <= yMax; val += step[iStep]) {
            if (val >= yMin) {
                p = new Point2D.Double(xZero, val);
                aft.transform(p, p);
                tl = new TextLayout(df.format(val), f, frc);
                rec = tl.getBounds();
                // Each tick points 2 px left, and its label is right-aligned 5 px left of the axis
                // and vertically centred on the tick.
                g.drawLine((int) p.x, (int) p.y, ((int) p.x - 2), (int) p.y);
                tl.draw(g, (float) (p.x - rec.getWidth() - 5.0), (float) (p.y - rec.getMinY() - rec.getHeight() / 2.0));
            }
        }
    }

    /**
     * Overriding paint this way skips Swing's usual component, border and child painting; only the
     * buffer is copied.
     */
    @Override
    public void paint(Graphics g) {
        update(g);
    }
    
    @Override
    public void update(Graphics g) {
        if (graph == null) {
            // The fresh buffer is white, so the panel shows blank until drawGraph writes into it.
            graph = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB_PRE);
        	Graphics2D g2d = graph.createGraphics();
        	g2d.setColor(Color.white);
        	g2d.fillRect(0, 0, graph.getWidth(), graph.getHeight());
        	g2d.dispose();
        }
        
        g.drawImage(graph, 0, 0, null);
    }
    
    /**
     * Only stores the data; nothing is redrawn until refresh.
     */
    void setData(TimeDepthData tdData, int variable) {
        this.tdData = tdData;
        this.variable = variable;
    }
    
    void refresh() {
        drawGraph();
    }
    
    void setTimeSeriesOptions(TimeSeriesOptions panelOptions) {
        this.panelOptions = panelOptions;
    }

    /**
     * Falls back to a default TimeSeriesOptions when none has been set, and keeps it for later
     * calls.
     */
    private TimeSeriesOptions getPanelOptions() {
        if (panelOptions == null) {
            panelOptions = new TimeSeriesOptions();
        }
        
        return panelOptions;
    }
}
