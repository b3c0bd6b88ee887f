package mare;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Properties;

import com.bbn.openmap.Layer;
import com.bbn.openmap.event.ProjectionEvent;
import com.bbn.openmap.omGraphics.DrawingAttributes;
import com.bbn.openmap.omGraphics.OMGraphicList;
import com.bbn.openmap.proj.Projection;

/**
 * Layer that outlines the area last calculated (the calculated record of an AreaProperties).
 * Colours and line width come from the properties prefix.lineColor, prefix.fillColor and
 * prefix.lineWidth.
 */
public class HighlightLayer extends Layer {
    private DrawingAttributes drawingAttributes = new DrawingAttributes();
    private volatile OMGraphicList list = new OMGraphicList();

    public HighlightLayer() {
        drawingAttributes.setLinePaint(Color.red);
    }

    public void setProperties(String prefix, Properties props) {
        super.setProperties(prefix, props);
        drawingAttributes.setProperties(prefix, props);
    }

    /**
     * Shows the calculated record of the area; null (or an area without one) clears the layer.
     */
    public void setArea(AreaProperties areaProps) {
        OMGraphicList newList = new OMGraphicList();
        if (areaProps != null && areaProps.getCalculatedRecord() != null) {
            areaProps.getCalculatedRecord().addOMGraphics(newList, drawingAttributes);
            newList.generate(getProjection());
        }
        list = newList;
        repaint();
    }

    public void projectionChanged(ProjectionEvent e) {
        Projection proj = setProjection(e);
        if (proj != null) list.generate(proj);
        repaint();
    }

    public void paint(Graphics g) {
        list.render(g);
    }
}
