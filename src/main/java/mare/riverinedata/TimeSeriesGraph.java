/*
 * Plots chosen rows of a table as coloured polylines onto an off-screen image, then paints that
 * image. drawFunctions stores the table, column count, row indices and colours. redrawFunctions
 * then clears the image and builds one path per row in data coordinates, with x as the column
 * index and y as the cell value. drawGraphics maps the paths into the panel inside fixed margins
 * and adds both axes. The image is made in update once the panel has a size, and a resize drops it
 * so the next paint rebuilds it at the new size.
 */
package mare.riverinedata;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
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
import java.util.ArrayList;

import javax.swing.JPanel;

import mare.Global;
import mare.MyJTable;
import mare.Utilities;

public class TimeSeriesGraph extends JPanel
{
  BorderLayout borderLayout1 = new BorderLayout();
  BufferedImage graphTS = null;
  Dimension dim = null;
  MyJTable tbTS = null;
  int numColumns = 0;
  ArrayList selectedColors = null;
  ArrayList selectedRows = null;
  GeneralPath[] pathes = null;
  double fMin = Double.MAX_VALUE;
  double fMax = Double.MIN_VALUE;
  /**
   * Starts true because fMin holds Double.MAX_VALUE, which exceeds fMax (the smallest positive
   * double); drawFunctions overwrites all three.
   */
  boolean isAutoScale = fMin > fMax;
  AffineTransform aftFinal = null;
  TimeSeriesPanel pnTS = null;
  
  public void drawFunctions(TimeSeriesPanel panelTS, MyJTable tableTS, int nCol
      , ArrayList colors, ArrayList rows, double fMin, double fMax, boolean isAutoScale)
  {
    pnTS = panelTS;
    tbTS = tableTS;
    numColumns = nCol;
    selectedColors = colors;
    selectedRows = rows;
    // One path per selected row, at the same index as its colour in selectedColors; the two lists
    // must stay parallel.
    pathes = new GeneralPath[selectedRows.size()];
    this.fMin = fMin;
    this.fMax = fMax;
    this.isAutoScale = isAutoScale;
    redrawFunctions();
  }
  
  private void redrawFunctions()
  {
    clear();
    // After clearData sets numColumns to 0, a redraw only blanks the image.
    if (numColumns > 0)
    {
      for (int i = 0; i < selectedRows.size(); i++)
        pathes[i] = drawPath((Integer) selectedRows.get(i)
            , numColumns, (Color) selectedColors.get(i));
      drawGraphics();
      repaint();
    }    
  }
  
  private GeneralPath drawPath(int row, int nCol, Color color)
  {
    GeneralPath path = new GeneralPath();
    boolean isFirst = true;
    for (int i = 0; i < nCol; i ++)
    {
      float val;
      try
      {
        // The cell must hold a Double; a NaN cell fails the later comparison and is skipped like
        // an empty one.
        val = ((Double) tbTS.getValueAt(row, i)).floatValue();
      }
      catch (Exception e)
      {
        // Any failed read maps to a value below Global.Empty, so that column is skipped.
        val = (float) (Global.Empty - 1.0);
      }
      float x = i;
      // Skipped cells leave no break: the next valid point is joined by lineTo to the previous
      // one, so gaps are bridged by a straight segment.
      if (val > Global.Empty)
      {
        if (isFirst)
        {
          path.moveTo(x, val);
          isFirst = false;
        }
        else path.lineTo(x, val);
      }
    }
    return path;
  }
  
  private void drawGraphics()
  {
    float leftMargin = 60;
    float rightMargin = 20;
    float topMargin = 10;
    float bottomMargin = 45;
    // Bounds start inverted so the first path's bounds replace them.
    double xMin = Double.MAX_VALUE;
    double xMax = -xMin;
    double yMin = Double.MAX_VALUE;
    double yMax = -yMin;
    if (pathes != null && pathes.length > 0 && graphTS != null)
    {
      Graphics2D g2d = graphTS.createGraphics();
      Rectangle2D rect = null;
      for (int i = 0; i < pathes.length; i++)
      {
        if (pathes[i] != null)
        {
          rect = pathes[i].getBounds2D();
          xMin = Math.min(xMin, rect.getMinX());
          xMax = Math.max(xMax, rect.getMaxX());
          yMin = Math.min(yMin, rect.getMinY());
          yMax = Math.max(yMax, rect.getMaxY());
        }
      }
      // A fixed range replaces only the y bounds; x still spans the data.
      if (!isAutoScale)
      {
        yMin = fMin;
        yMax = fMax;
      }
      // Flat data would give zero height and divide by zero in scaleY; all values at 3 become the
      // range 2.5 to 3.5.
      if (yMin == yMax)
      {
        yMin -= 0.5;
        yMax += 0.5;
      }
      if (xMin >= xMax)
      {
        xMin -= 0.5;
        xMax += 0.5;
      }
      if (rect != null)
      {
        double scaleX = (dim.width - (leftMargin + rightMargin))/(xMax - xMin);
        double scaleY = (dim.height - (topMargin + bottomMargin))/(yMax - yMin);
        AffineTransform aft = new AffineTransform();
        // Points are translated first, then scaled, with y negated so larger values sit higher.
        // For example, width 580 and columns 0 to 10 give scaleX = 500/10 = 50, so column 2 lands
        // at 60 + 100 = 160 px.
        aft.setToScale(scaleX, -scaleY);
        aft.translate(-xMin, -yMax);
        aftFinal = new AffineTransform();
        // The margin shift is applied last. With height 255 and y from 0 to 10, scaleY = 200/10 =
        // 20, so 10 maps to 10 px and 0 to 210 px.
        aftFinal.setToTranslation(leftMargin, topMargin);
        aftFinal.concatenate(aft);
        for (int i = 0; i < pathes.length; i++)
        {
          g2d.setColor((Color) selectedColors.get(i));
          g2d.setStroke(Utilities.getStroke(2.f, 0.f));
          g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
          g2d.draw(aftFinal.createTransformedShape(pathes[i]));
          // Resets to a thin, unaliased stroke so the axes drawn afterwards stay crisp.
          g2d.setStroke(Utilities.getStroke(1.f, 0.f));
          g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        }
        // The horizontal axis sits at the lowest y value and the vertical axis at the first
        // column, which are the bottom and left edges of the plot.
        drawHorAxis(g2d, aftFinal, yMin, Color.black);
        drawVertAxis(g2d, aftFinal, xMin, yMin, yMax, Color.black);
      }
      g2d.dispose();
    }
  }
  
  private void drawHorAxis(Graphics2D g, AffineTransform aft, double yZero, Color color)
  {
    // Candidate label steps, in columns
    int[] step={1, 3, 6, 12, 24, 60, 120};
    AffineTransform tx = AffineTransform.getRotateInstance(-Math.PI/4);
    FontRenderContext frc = new FontRenderContext(tx, true, true); 
    Font f = g.getFont();
    // Column 0's name is used as the sample width for choosing the label step.
    String label = tbTS.getColumnName(0);
    // Layouts here use a render context rotated by minus a quarter of pi.
    TextLayout tl = new TextLayout(label, f, frc);
    Rectangle2D rec = tl.getBounds();
    Point2D.Float p1 = new Point2D.Float(0.f, (float) yZero);
    Point2D.Float p2 = new Point2D.Float(numColumns - 1, (float) yZero);
    aft.transform(p1, p1);
    aft.transform(p2, p2);
    g.setColor(color);
    g.drawLine((int)p1.x, (int)p1.y, (int)p2.x, (int)p2.y);
    int istep = 0;
    // Picks the smallest step whose label spacing in pixels reaches the sample label width, capped
    // at 120. For example, 500 px over 101 columns is 5 px per column; with a 30 px label, step 3
    // gives 15 and step 6 gives 30, so 6 is kept. With one column the ratio is NaN, the test fails
    // and step 1 stays.
    while (((p2.x - p1.x)/(numColumns - 1)*step[istep]) < rec.getWidth() && istep < (step.length - 1))
      istep++;
    for (int i = 0; i < numColumns; i+=step[istep])
    {
      p1 = new Point2D.Float(i, (float) yZero);
      aft.transform(p1, p1);
      label = tbTS.getColumnName(i);
      tl = new TextLayout(label, f, frc);
      rec = tl.getBounds();
      g.drawLine((int) p1.x, (int) p1.y, (int) p1.x, (int) p1.y + 2);
      // Centres the label under its tick, one label height plus 5 px below the axis.
      tl.draw(g, (float)(p1.x - rec.getMinX() - rec.getWidth()/2), (float)(p1.y + rec.getHeight() + 5));
    }
  }

  private void drawVertAxis(Graphics2D g, AffineTransform aft, double xzero, double ymin, double ymax, Color color)
  {
    // Fewer decimals for wider ranges: a range of 0.5 gets three, 5 gets two, 50 gets one and 500
    // gets none.
    DecimalFormat df = (ymax - ymin < 1) ? new DecimalFormat("0.000") :
      (ymax - ymin < 10) ? new DecimalFormat("0.00") :
      (ymax - ymin < 100) ? new DecimalFormat("0.0") : new DecimalFormat("0");
    AffineTransform tx = AffineTransform.getRotateInstance(0);
    FontRenderContext frc = new FontRenderContext(tx, true, true); 
    Font f = g.getFont();
    Point2D.Float   p1, p2;
    p1 = new Point2D.Float((float) xzero, (float) ymin);
    p2 = new Point2D.Float((float) xzero, (float) ymax);
    aft.transform(p1, p1);
    aft.transform(p2, p2);
    g.setColor(color);
    g.drawLine((int)p1.x, (int)p1.y, (int)p2.x, (int)p2.y);
    // Labels ymin, the midpoint and ymax; a tolerance of a quarter of the range keeps float rounding
    // from dropping ymax, e.g. 0..10 gives 0, 5 and 10.
    for (float val = (float) ymin; val <= ymax + (ymax - ymin)/4; val += (ymax - ymin)/2)
    {
      Point2D.Float p = new Point2D.Float((float) xzero, val);
      aft.transform(p, p);
      TextLayout tl = new TextLayout(df.format(val), f, frc);
      Rectangle2D rec = tl.getBounds();
      g.drawLine((int) p.x, (int) p.y, (int) p.x - 2, (int) p.y);
      // Right-aligns the value 5 px left of the axis, centred vertically on its tick.
      tl.draw(g, (float)(p.x - rec.getWidth() - 5.0), (float)(p.y - rec.getMinY() - rec.getHeight()/2));
    }
  }
  
  public void paint(Graphics g)
  {
    // Routes painting through update so only the cached image is drawn.
    update(g);
  }
  
  public void update(Graphics g)
  {
    if (graphTS == null)
    {
      dim = getSize();
      // With no size yet nothing is drawn; the image is built on a later paint.
      if (dim.width > 0 && dim.height > 0)
      {
        graphTS = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_ARGB);
        redrawFunctions();
        g.drawImage(graphTS, 0, 0, null);
      }
    }
    else g.drawImage(graphTS, 0, 0, null);
  }
  
  public TimeSeriesGraph()
  {
    try
    {
      jbInit();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  private void jbInit() throws Exception
  {
    addComponentListener(new ComponentAdapter()
    {
      public void componentResized(ComponentEvent e)
      {
        this_componentResized(e);
      }
    });
    setLayout(borderLayout1);
  }

  void this_componentResized(ComponentEvent e)
  {
    // Dropping the image makes the next update rebuild it at the new size and redraw the paths.
    graphTS = null;
    repaint();
  }
  
  public void clear()
  {
    if (graphTS != null)
    {
      Graphics2D gp2 = graphTS.createGraphics();
      gp2.setColor(Color.white);
      // dim is always set when graphTS exists, since update assigns both.
      gp2.fillRect(0, 0, dim.width, dim.height);
      gp2.dispose();
      repaint();
    }
  }

  public void clearData()
  {
    numColumns = 0;
    clear();
  }
  
}
