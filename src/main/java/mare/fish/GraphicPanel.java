/*
 * Draws model runs as line graphs into an off-screen image that is then copied onto the panel, and
 * shows the year and value under the mouse on the global status line. setData stores a table whose
 * rows are series and whose columns after the first are years. drawGraph turns each row into a
 * path, fits a data rectangle around them and builds the affine transform that the mouse handler
 * later inverts. The image is dropped on resize and rebuilt lazily by update. With no table, or a
 * table with no rows, only the background and the optional scheme picture are drawn.
 */
package mare.fish;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D.Float;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JTable;

import mare.Global;
import mare.Utilities;

public class GraphicPanel extends JPanel{
  /**
   * Off-screen copy of the whole panel; null means it must be rebuilt at the next paint.
   */
  private BufferedImage image = null;
  /**
   * Maps data coordinates (x = column offset from startYear, y = value) to pixels; set by
   * drawGraph and inverted by the mouse handler.
   */
  AffineTransform aft = null;
  /**
   * Data-space bounds of the plotted area, used for clipping, for the axes and for hit-testing the
   * mouse.
   */
  Rectangle2D rect = null;
  JTable table = null;
  /**
   * One Color per table row, read by index, so it needs at least as many entries as the table has
   * rows.
   */
  ArrayList colors = null;
  /**
   * Double values plotted as points at x = list index, the same year offsets the table columns
   * use.
   */
  ArrayList calibrationData = null;
  /**
   * First year, parsed from the name of table column 1; x coordinate 0 stands for this year.
   */
  int startYear = 0;
  /**
   * Year where the calibration period ends; its offset from startYear places the marker line.
   */
  int calibrationEnd = 2000;
  double minY = 0d;
  /**
   * A value not above zero makes drawGraph take the vertical range from the data bounds instead of
   * maxY - minY.
   */
  double maxY = -1d;
  Color backgroundColor = Color.white;
  private boolean useSchemeAsBackground = true;
  private boolean isAbsValue = false;

  public GraphicPanel() {

    initPanel();
  }

  private void initPanel() {
    this.addComponentListener(new ComponentAdapter() {
      public void componentResized(ComponentEvent e) {
        image = null;
        repaint();
      }
    });
    addMouseMotionListener(new MouseMotionAdapter() {
      public void mouseMoved(MouseEvent e) {
        GraphicPanel.this.this_mouseMoved(e);
      }
    });
  }

  /**
   * Converts the pointer position back through the inverse transform; e.g. x = 12.4 with startYear
   * 1974 shows Year= 1986.4. Outside rect, or with no rows, the empty string clears the status
   * line. The empty catch swallows the exception inverseTransform throws for a non-invertible
   * transform.
   */
  protected void this_mouseMoved(MouseEvent e) {
    DecimalFormat dfYear = new DecimalFormat("0.0");
    DecimalFormat df = new DecimalFormat("0");
    String str = "";
    String unit = isAbsValue? " [ton]" : " [% of initial value (1974)]";
    if(image != null && table != null && table.getRowCount() > 0){
      Float point = new Float((float) e.getX(), (float) e.getY());
      try{
        aft.inverseTransform(point, point);
        if(rect.contains(point)){
          str = " Year= " + dfYear.format(startYear + point.getX()) +
              "  f= " + df.format(point.getY()) + unit;
        }
      }catch(Exception ex){
      }
    }
    Global.setStatusLine(str);
  }

  /**
   * paint delegates to update, which builds the image only when it is missing, so later repaints
   * just copy the cached image.
   */
  public void paint(Graphics g){
    update(g);
  }

  public void update(Graphics g){
    if(image == null){
      Dimension dim = getSize();
      // ARGB image matching the current panel size; a resize nulls it so the next paint
      // reallocates it at the new size.
      image = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_ARGB);
      if(table != null){
        drawGraph();
      }else{
        drawBackground(useSchemeAsBackground);
      }
    }
    g.drawImage(image, 0, 0, null);
  }

  /**
   * Fills the image with backgroundColor and can centre the scheme icon; an icon larger than the
   * panel gets negative offsets and is cropped on both sides.
   */
  private void drawBackground(boolean drawScheme){
    Graphics2D g2 = image.createGraphics();
    g2.setColor(backgroundColor);
    g2.fillRect(0, 0, image.getWidth(), image.getHeight());
    if(drawScheme){
      ImageIcon scheme = Global.fishSchemeIcon;
      g2.drawImage(scheme.getImage(), (image.getWidth() - scheme.getIconWidth())/2,
          (image.getHeight() - scheme.getIconHeight())/2, null);
    }
    g2.dispose();
  }



  public void setData(JTable table, ArrayList colors, ArrayList calibrationData, double minY, double maxY, boolean isAbsValue){
    this.minY = minY;
    this.maxY = maxY;
    this.table = table;
    this.colors = colors;
    this.calibrationData = calibrationData;
    this.isAbsValue = isAbsValue;
    // Draws into the existing image; without one, update() draws the graph when it creates it.
    if(image != null){
      drawGraph();
    }
    repaint();
  }

  private void drawGraph() {
    float leftMargin = 70f;
    float rightMargin = 20f;
    float topMargin = 10f;
    float bottomMargin = 45f;
    Graphics2D g = image.createGraphics();
    int width = image.getWidth();
    int height = image.getHeight();

    // The scheme shows only when there is nothing to plot; with data the plain background is used
    // whatever the flag says.
    drawBackground(table.getRowCount() > 0 ? false : useSchemeAsBackground);

  	if(table.getRowCount() > 0){
      // Column 0 is skipped throughout; the name of column 1 must parse as an integer year or
      // valueOf throws NumberFormatException.
      startYear = Integer.valueOf(table.getColumnName(1)).intValue();
      GeneralPath[] path = new GeneralPath[table.getRowCount()];
      for(int row=0; row < table.getRowCount(); row++){
        path[row] = new GeneralPath();
    	  boolean isFirst = true;
        for(int column=1; column < table.getColumnCount(); column++){
    	    if(isFirst){
    		    // Column c becomes x = c-1, so the first year sits at x 0; cells must hold Double
    		    // values.
    		    path[row].moveTo((float) column-1, ((Double) table.getValueAt(row,column)).floatValue());
    		    isFirst = false;
    	    }else{
    		    path[row].lineTo((float) column-1, ((Double) table.getValueAt(row,column)).floatValue());
    	    }
        }
      }
      // Union of all series bounds; path[0] exists because the enclosing check guarantees at least
      // one row.
      rect = path[0].getBounds2D();
      for(int row=0; row < table.getRowCount(); row++){
         rect.add(path[row].getBounds2D());
      }
      // A non-negative minY is pulled into the bounds so the height measured below covers it.
      if(minY >= 0){
        rect.add(rect.getMinX(), minY);
      }

      //set range of y values
      double rectHeight = maxY > 0d ? (maxY-minY) : rect.getHeight();
      // The bottom edge is always minY; e.g. minY 0 and maxY 150 give a rectangle from 0 to 150
      // whatever the data span, and values outside it are clipped.
      rect.setRect(rect.getMinX(), minY, rect.getWidth(), rectHeight);
      // Pixels per data unit; e.g. a 600-pixel wide panel leaves 510 pixels, and 50 years (x
      // 0..49, width 49) give about 10.4 pixels per year.
      double scaleX = (width - (leftMargin+rightMargin))/rect.getWidth();
      double scaleY = (height - (topMargin+bottomMargin))/rect.getHeight();
      aft = new AffineTransform();
      // Applied right to left: shift y so maxY lands at 0, flip and scale, then move by the
      // margins, so maxY maps to pixel y 10 and minY to height - 45.
      aft.setToTranslation(leftMargin, topMargin);
      aft.scale(scaleX, -scaleY);
      aft.translate(0d, -rect.getMaxY());

      //draw biologycal graphics
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setStroke(Utilities.getStroke(2F, 0F));
      Float p1 = new Float((float)rect.getMinX(), (float)rect.getMinY());
      Float p2 = new Float((float)rect.getMaxX(), (float)rect.getMaxY());
      aft.transform(p1, p1);
      aft.transform(p2, p2);
      // p1 is the bottom-left and p2 the top-right corner on screen, so the clip is exactly the
      // plot area and lines leaving the range are cut off.
      g.setClip((int)p1.x, (int)p2.y, (int)(p2.x-p1.x), (int)(p1.y-p2.y));
      for(int i=0; i < path.length; i++){
        g.setColor((Color)colors.get(i));
        g.draw(aft.createTransformedShape(path[i]));
      }
      //draw calibration data if any
      if(calibrationData != null){
        g.setColor(Utilities.getHTMLColor("lightslategray"));
        for(int i=0; i < calibrationData.size(); i++){
          p1 = new Float((float) i, ((Double) calibrationData.get(i)).floatValue());
          aft.transform(p1, p1);
          // Each calibration value is drawn as a tiny circle at its pixel position.
          g.drawArc((int)p1.x, (int)p1.y, 1, 1, 0, 360);
        }
      }
      // The clip is reset so the axis labels in the margins are not cut off.
      g.setClip(0, 0, width, height);

      //set rendering and draw axes
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
      g.setStroke(Utilities.getStroke(1f, 0f));
      drawVertAxis(g, aft, (float)rect.getMinX(), (float)rect.getMinY(), (float)rect.getMaxY(),
                   Color.black);
      drawTimeAxis(g, aft, table, (float)rect.getMinY(), Color.black);
  	}
    g.dispose();
  }


  /**
   * Draws the y axis at x = xzero with ticks and labels on its left; the number of decimals falls
   * as the range grows, from three below 1 to none from 100 up.
   */
  private void drawVertAxis(Graphics2D g, AffineTransform aft, float xzero,
                            float ymin, float ymax, Color color){
    DecimalFormat df = (ymax-ymin) < 1f ? new DecimalFormat("0.000") :
                      ((ymax-ymin) < 10f ? new DecimalFormat("0.00") :
                      ((ymax-ymin) < 100f ? new DecimalFormat("0.0") :
                                            new DecimalFormat("0")));
    float step[] = {1f, 2f, 5f, 10f, 20f, 50f, 100f, 200f, 500f, 1000f, 2000f, 5000f,
                    10000f, 20000f, 50000f, 100000f, 200000f, 500000f, 1000000f,
                    2000000f, 5000000f, 10000000f};
    int iStep = 0;
    int nLabels = 10;

    // Picks the smallest step giving at most ten intervals over the range; e.g. a range of 0..150
    // passes 1, 2, 5 and 10 and stops at 20, giving labels 0, 20, ... 140.
    while((nLabels * step[iStep]) < (ymax-ymin)){
      iStep++;
    }
    FontRenderContext frc = g.getFontRenderContext();
    Font f = g.getFont();
    Float p1 = new Float(xzero, ymin);
    Float p2 = new Float(xzero, ymax);
    aft.transform(p1,p1);
    aft.transform(p2,p2);
    g.setColor(color);
    g.drawLine((int)p1.x, (int)p1.y, (int)p2.x, (int)p2.y);

    // Starts at the first multiple of the step not below ymin and stops before ymax, so a top
    // value that is itself a multiple gets no label.
    for(float val = ((float)Math.ceil(ymin/step[iStep]))*step[iStep]; val < ymax;
        val += step[iStep]){
      Float p = new Float(xzero, val);
      aft.transform(p, p);
      TextLayout tl = new TextLayout(df.format(val), f, frc);
      Rectangle2D rec = tl.getBounds();
      g.drawLine((int)p.x, (int)p.y, (int)p.x-2, (int)p.y);
      // Text is right-aligned 5 pixels left of the tick and centred vertically on it using the
      // layout bounds.
      tl.draw(g, (float)(p.x-rec.getWidth()-5f), (float)(p.y - rec.getMinY() - rec.getHeight()/2d));
    }
  }

  /**
   * Draws the time axis along y = yZero with year labels below it, then marks the calibration end;
   * the marker's vertical extent comes from the field rect rather than from a parameter.
   */
  private void drawTimeAxis(Graphics2D g, AffineTransform aft, JTable table, float yZero,
                            Color color){
    int step[] = {1, 5, 10, 20, 50};
    int nYear = table.getColumnCount()-1;
    int istep;
    FontRenderContext frc = g.getFontRenderContext();
    Font f = g.getFont();
    String label = Integer.toString(startYear);
    TextLayout tl = new TextLayout(label, f, frc);
    Rectangle2D rec = tl.getBounds();

    Float p1 = new Float(0F, yZero);
    Float p2 = new Float((float)(nYear-1), yZero);
    aft.transform(p1, p1);
    aft.transform(p2, p2);
    g.setColor(color);
    g.drawLine((int)p1.x, (int)p1.y, (int)p2.x, (int)p2.y);

    istep=0;
    // Widens the year step until one step is at least as wide in pixels as the startYear label,
    // stopping at 50; e.g. 4 pixels per year and a 24-pixel label go through 1 and 5 and stop at
    // 10.
    while(((p2.x-p1.x)/(nYear-1))*step[istep] < rec.getWidth() && istep < step.length-1){
      istep++;
    }
    // The first tick is the next year after startYear that is a multiple of the step, e.g. 1974
    // with step 5 gives offset 1, year 1975; when startYear is itself a multiple, the offset is a
    // full step.
    for(int i=step[istep]-(startYear%step[istep]); i < nYear; i+=step[istep]){
      p1 = new Float((float)i, yZero);
      aft.transform(p1, p1);
      label = Integer.toString(startYear+i);
      tl = new TextLayout(label, f, frc);
      rec = tl.getBounds();
      g.drawLine((int)p1.x, (int)p1.y, (int)p1.x, (int)p1.y + 2);
      tl.draw(g, (float)(p1.x - rec.getMinX() - rec.getWidth()/2d), (float)(p1.y+rec.getHeight()+5));
    }
    //mark the calibration period
    label = "Calibration period";
    tl = new TextLayout(label, f, frc);
    rec = tl.getBounds();
    // The caption is centred halfway between the first year and calibrationEnd, one text row below
    // the year labels.
    p1 = new Float(0.5f * (calibrationEnd-startYear), yZero);
    aft.transform(p1, p1);
    tl.draw(g, (float)(p1.x - rec.getMinX() - rec.getWidth()/2d), (float)(p1.y+2d*(rec.getHeight()+5)));
    p1 = new Float((float)(calibrationEnd-startYear), (float)rect.getMinY());
    p2 = new Float((float)(calibrationEnd-startYear), (float)rect.getMaxY());
    aft.transform(p1, p1);
    aft.transform(p2, p2);
    g.setColor(Utilities.getHTMLColor("lightslategray"));
    g.setStroke(Utilities.getStroke(1f, 8f));
    // Vertical line at calibrationEnd across the plot, then a short piece continuing it below the
    // axis between the year-label row and the caption row.
    g.drawLine((int)p1.x, (int)p1.y, (int)p2.x, (int)p2.y);
    g.drawLine((int)p1.x, (int)(p1.y+rec.getHeight()+5), (int)p2.x, (int)(p1.y+2d*(rec.getHeight()+5)));
  }

  public void setUseSchemeAsBackground(boolean useSchemeAsBackground) {
    this.useSchemeAsBackground = useSchemeAsBackground;
    // As in setData, without an image update() draws when it creates one.
    if(image == null){
    }else if(table != null){
      drawGraph();
    }else{
      drawBackground(useSchemeAsBackground);
    }
    repaint();
  }
}
