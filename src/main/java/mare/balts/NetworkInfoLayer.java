/*
 * Draws a map note near the mouse on an OpenMap layer. The note lists, for one receiving region,
 * what percentage of its external-load contribution each source region supplies, for up to two
 * model runs side by side. setData computes both runs' contribution matrices up front.
 * paintStickie then takes one column from each, renders it to a translucent image through getLines
 * and getStickie, and adds that image as a raster to the front of masterList. paint projects and
 * renders that list, using the projection saved by projectionChanged.
 */
package mare.balts;

import com.bbn.openmap.Layer;
import com.bbn.openmap.event.ProjectionEvent;
import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;
import com.bbn.openmap.omGraphics.OMRaster;
import com.bbn.openmap.proj.Projection;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.text.AttributedString;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import mare.Global;
import mare.Utilities;

public class NetworkInfoLayer extends Layer {

    Projection projection;
    OMGraphicList masterList = null;
    OMGraphic lastStickie = null;
    /**
     * Indexed [run][source region][receiving region], with one matrix per run as returned by
     * getExternalContribution.
     */
    private double[][][] contribution = null;
    private String contribHeader;
    /**
     * Each name must contain ':'. getLines keeps only the text before it, and a name without ':'
     * makes substring throw.
     */
    private String[] runName = null;

    public NetworkInfoLayer() {

        super();
        masterList = new OMGraphicList(20);
    }

    public void setData(int nutrient, String firstRunName, String firstForces, String firstResults, String secondRunName, String secondForces, String secondResults) {

        // Nutrient 0 gives the nitrogen header; any other value gives phosphorus.
        contribHeader = (nutrient == 0)? "Nitrogen" : "Phosphorus";

        contribution = new double[2][][];
        runName = new String[2];

        // calculate contribution for the first run
        runName[0] = firstRunName;
        NetworkAnalysis analyzer = new NetworkAnalysis(firstForces, firstResults);
        contribution[0] = analyzer.getExternalContribution(nutrient);

        // calculate contribution for the second run
        runName[1] = secondRunName;
        analyzer = new NetworkAnalysis(secondForces, secondResults);
        contribution[1] = analyzer.getExternalContribution(nutrient);
    }

    public void clearLayer() {

        contribution = null;
        runName = null;
        // With contribution set to null, later paintStickie calls only remove the old note and
        // repaint.
        removeLastStickie(true);
    }

    @Override
    public void paint(Graphics g) {

        if (masterList != null) {
            // This uses the projection stored by projectionChanged, so a repaint that comes before
            // any projection event passes null here.
            masterList.project(projection, true);
            masterList.render(g);
        }
        fireStatusUpdate(8359);
    }

    @Override
    public void projectionChanged(ProjectionEvent e) {

        projection = e.getProjection().makeClone();
        repaint();
    }

    private BufferedImage getStickie(String header, double[][] contrib) {

        ArrayList lines = getLines(header, contrib);
        int borderSize = 3;
        Color drawColor = new Color(175, 30, 45);
        Color fillColor = new Color(255,255,225,170); // and alpha - 170
        Color clearColor = new Color(0,0,0,0);
        FontRenderContext frc = new FontRenderContext(null, false, false);
        TextLayout layout = null;

        //get width of the MAX line
        double width = 0;
        for (int i=0;i<lines.size();i++) {
            // getLines always returns at least two header lines, so layout is never null after
            // this loop.
            layout = new TextLayout(((AttributedString)lines.get(i)).getIterator(), frc);
            width = Math.max(width, layout.getBounds().getWidth());
        }
        width = 2*borderSize + width;
        //get line height
        int lineHeight = (int)layout.getBounds().getHeight();
        int descent    = (int)layout.getDescent();
        //get height
        int height = 2*borderSize + lines.size()*lineHeight;

        BufferedImage img = new BufferedImage((int)width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setPaint(fillColor);
        g.fill(new Rectangle(img.getWidth(), img.getHeight()));
        g.setPaint(drawColor);
        g.draw(new Rectangle(img.getWidth()-1, img.getHeight()-1));

        AttributedString line = null;
        int xPos = borderSize;
        for (int i=0;i<lines.size();i++) {

            line = (AttributedString)lines.get(i);

            // Rect
            g.setPaint((Color)line.getIterator().getAttribute(TextAttribute.BACKGROUND));
            // The band behind each line is painted in the line's own background colour.
            g.fill(new Rectangle(borderSize, borderSize + i*lineHeight, (int)width-2*borderSize,lineHeight));
            // Text
            line.addAttribute(TextAttribute.BACKGROUND,clearColor);
            layout = new TextLayout(line.getIterator(), frc);
            // header (i==0) should be right justificated
            xPos = (i==0)?
                (int)(width-borderSize-layout.getBounds().getWidth()):
                 borderSize;
            // The baseline sits one descent above the bottom of row i's band.
            layout.draw(g, xPos, borderSize + (i+1)*lineHeight-descent);
        }
        return img;
    }

    private ArrayList getLines(String header, double[][] contrib) {

        ArrayList<AttributedString> lines = new ArrayList<AttributedString>();
        DecimalFormat df = new DecimalFormat("0");
        Color drawColor  = new Color(175, 30, 45);
        Color clearColor = new Color(0,0,0,0);

        HashMap attributes = new HashMap();
        attributes.put(TextAttribute.FOREGROUND, drawColor);
        attributes.put(TextAttribute.BACKGROUND, clearColor);
        attributes.put(TextAttribute.FONT, new Font("Monospaced", Font.PLAIN, 12));
        attributes.put(TextAttribute.JUSTIFICATION, TextAttribute.JUSTIFICATION_NONE);

        AttributedString line = new AttributedString(header, attributes);
        Font fontPlain = (Font)attributes.get(TextAttribute.FONT);
        Font fontBold = fontPlain.deriveFont(Font.BOLD);
        line.addAttribute(TextAttribute.FONT,fontBold);
        lines.add(line);

        // 1 - make header of the contribution table
        StringBuffer names = new StringBuffer();
        for (int i=0;i<contrib.length;i++) {
            // Header columns follow the same run order as the percentage columns below.
            names.append(" ").
                  append(runName[i].substring(0,runName[i].indexOf(":"))).
                  append(" ");
        }
        names.append("Contribution (%)");
        AttributedString header2 = new AttributedString(names.toString(), attributes);
        header2.addAttribute(TextAttribute.FONT,fontBold);
        lines.add(header2);
        
        //2 get sum of contributions
        double[] sum = new double[contrib.length];
        for (int n=0;n<contrib.length;n++) {
            sum[n] = 0;
            for (int i=0;i<contrib[n].length;i++) {
                sum[n] += contrib[n][i];
            }
        }
        
        StringBuffer buf = new StringBuffer();
        for (int i=0;i<contrib[0].length;i++) {
            buf.delete(0, buf.length());
            //% Contribution
            for (int n=0;n<contrib.length;n++) {
                // Each value is 100 × contribution ÷ run total, and becomes 0 when the total is
                // not positive. For example, contributions [30, 10] give a total of 40 and rows
                // showing 75 and 25.
                buf.append(Utilities.rightFormat(df.format(100d * ((sum[n]>0d)? contrib[n][i]/sum[n] : 0) ), 3));
                buf.append(" ");
            }
            //Region names
            buf.append(Global.regionName[i]);
            line = new AttributedString(buf.toString(), attributes);
            lines.add(line);
        }

        return lines;
    }

    public void removeLastStickie(boolean repaint) {

        if (lastStickie != null) {
            // lastStickie keeps its reference after removal, so calling this again removes an
            // object that is no longer in the list.
            masterList.remove(lastStickie);
            if (repaint) {
                repaint();
            }
        }
    }

    private double[][] getContribution(int iRegion) {

        // If the two run names match, ignoring case, only the first run's column is shown.
        int nRun = runName[0].equalsIgnoreCase(runName[1])? 1 : 2;
        double[][] res = new double[nRun][contribution[0].length];
        for (int n=0;n<nRun;n++) {
            for(int i=0;i<res[0].length;i++) {
                // Taking column iRegion gives how much each source region contributes to the
                // receiving region iRegion.
                res[n][i] = contribution[n][i][iRegion];
            }
        }
        return res;
    }

    public void paintStickie(int iRegion, int mouseX, int mouseY, Rectangle visibleRect, Point2D ll) {

        removeLastStickie(false);
        if(contribution != null) {

        BufferedImage stickie = getStickie(contribHeader + ".  " + Global.regionName[iRegion], getContribution(iRegion));
        // If the image would extend past the visible right or bottom edge, it is shifted by its
        // full width or height to the other side of the point.
        int offset_x = mouseX+stickie.getWidth()  > visibleRect.getMaxX()? -stickie.getWidth()  : 0 ;
        int offset_y = mouseY+stickie.getHeight() > visibleRect.getMaxY()? -stickie.getHeight() : 0 ;
        OMRaster raster = new OMRaster(ll.getY(), ll.getX(), offset_x, offset_y, stickie);
        // Inserting at index 0 puts the note at the front of masterList.
        masterList.add(0,raster);
        lastStickie = raster;

        } // end if contribution != null
        // The repaint runs even when contribution is null, so the earlier removal becomes visible.
        repaint();
    }
}
