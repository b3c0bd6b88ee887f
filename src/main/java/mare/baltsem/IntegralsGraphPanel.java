/*
 * Draws yearly integral values of the variables selected in an options panel as a line graph into
 * an off-screen image, and copies that image onto the panel when painted. update allocates the
 * image at the panel's size when none exists, and a resize discards it, so drawGraph draws nothing
 * until a paint has recreated it. drawGraph reads the year range, averaging and value limits from
 * the options panel, builds one data-to-pixel transform, then draws each selected variable and the
 * axes. The transform is kept so mouse moves can be mapped back to year and value. setOptions must
 * be called before drawGraph.
 */
package mare.baltsem;

import java.awt.BasicStroke;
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
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;

import javax.swing.JPanel;

import mare.Global;
import mare.Utilities;

public class IntegralsGraphPanel
    extends JPanel {
  /**
   * Pixel gaps around the plot area; the axis tick labels are drawn inside them.
   */
  private static final int leftMargin = 40;
  private static final int rightMargin = 20;
  private static final int topMargin = 30;
  private static final int bottomMargin = 20;

  private IntegralsData data = null;
  /**
   * Off-screen image holding the finished plot; null until update allocates it and again after
   * every resize.
   */
  private BufferedImage graph = null;
  /**
   * Panel size captured when the image was allocated; the mouse handler uses it to test whether
   * the cursor is inside the plot area.
   */
  private Dimension dim = null;
  /**
   * Maps (year, value) to pixels for the current plot; clearGraph sets it to null, which turns the
   * mouse readout off.
   */
  private AffineTransform aftGraph = null;
  /**
   * Copied from the options at each drawGraph, so the curves, the readout format and the unit all
   * agree.
   */
  private boolean isNormalised = false;

  private IntegralsOptionsPanel panelOptions = null;

  public IntegralsGraphPanel() {
    this.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
      public void mouseMoved(MouseEvent e) {
        this_mouseMoved(e);
      }
    });
    this.addComponentListener(new java.awt.event.ComponentAdapter() {
      public void componentResized(ComponentEvent e) {
        // Dropping the image makes the next update allocate one at the new size; the plot stays
        // blank until drawGraph runs again.
        graph = null;
        repaint();
      }
    });
  }

  /**
   * Writes the cursor's year and value to the status line while it is inside the plot area;
   * otherwise the status line is set to a single space.
   */
  void this_mouseMoved(MouseEvent e) {
    String res = " ";
    int x = e.getX();
    int y = e.getY();

    // dim is safe to read here because update sets it in the same step that creates graph.
    if (graph != null && x > leftMargin && x < dim.width - rightMargin &&
        y > topMargin &&
        y < dim.height - bottomMargin) {
      DecimalFormat df = new DecimalFormat(isNormalised ? " 0.0000" : " 0.0");
      String unit = isNormalised ? "g m-2/year" : "kt/year";
      Point2D.Float p = new Point2D.Float(x, y);
      if (aftGraph != null) {
        try {
          // Reverses the plot transform in place, turning the pixel position back into year and
          // value.
          aftGraph.inverseTransform(p, p);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        // The year is rounded, so a cursor at x = 1995.4 in data units reads as Year=1995.
        res = String.format("Year=%d value=%s %s", Math.round(p.x), df.format(p.y), unit);
      }
    }
    Global.setStatusLine(res);
  }

  public void setOptions(IntegralsOptionsPanel panelOptions) {
    this.panelOptions = panelOptions;
  }

  private IntegralsOptionsPanel getOptions() {
    return panelOptions;
  }

  public void setData(IntegralsData data) {
    this.data = data;
  }

  public void drawGraph() {
    // Clearing first also nulls aftGraph, so an early return leaves the mouse readout off.
    clearGraph();
    // Nothing is drawn before a paint has created the image, or when the image is no larger than
    // the margins.
    if (data == null || graph == null || graph.getHeight() <= topMargin + bottomMargin ||
        graph.getWidth() <= leftMargin + rightMargin) {
      return;
    }
    double xMin = getOptions().getYearBegin();
    double xMax = getOptions().getYearEnd();
    isNormalised = getOptions().isNormalised();
    // Called before the value limits are read, so yMin and yMax come after it runs.
    getOptions().setMinMaxValues();
    double yMin = getOptions().getYmin();
    double yMax = getOptions().getYmax();

    // Example: a 560 px wide image leaves 500 px for the plot; with years 1950 to 2000 that gives
    // 10 px per year.
    double scaleX = (graph.getWidth() - (leftMargin + rightMargin)) / (xMax - xMin);
    double scaleY = (graph.getHeight() - (topMargin + bottomMargin)) / (yMax - yMin);

    AffineTransform aft = new AffineTransform();
    // The negative y scale makes larger values go up. With the translation, (xMin, yMax) lands at
    // (0, 0), and the outer translation then moves it to (40, 30), the top-left corner of the plot
    // area.
    aft.setToScale(scaleX, -scaleY);
    aft.translate(-xMin, -yMax);

    aftGraph = new AffineTransform();
    aftGraph.setToTranslation(leftMargin, topMargin);
    aftGraph.concatenate(aft);

    java.awt.Graphics2D g2d = graph.createGraphics();
    g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    boolean isEmpty = true;
    // Block averaging with a period above one is drawn as steps; yearly values and moving averages
    // are drawn as a polyline.
    for (int i = 0; i < getOptions().getTableModel().varSelected.length; i++) {
      if (getOptions().getTableModel().varSelected[i]) {
        if (getOptions().getAveragingPeriod() > 1 && !getOptions().isMovingAverage()) {
          drawStairCaseVariable(g2d, aftGraph, i, xMin, xMax);
        }
        else {
          drawVariable(g2d, aftGraph, i, xMin, xMax);
        }
        isEmpty = false;
      }
    }
    if (!isEmpty) {
      // Axes are drawn only when at least one variable was plotted: the x axis along yMin and the
      // y axis along xMin, so they sit on the bottom and left edges.
      drawXaxis(g2d, aftGraph, xMin, xMax, yMin, "BLACK");
      drawYaxis(g2d, aftGraph, xMin, yMin, yMax, "BLACK");
    }
    g2d.setClip(leftMargin, topMargin, graph.getWidth() - rightMargin - leftMargin, graph.getHeight() - topMargin - bottomMargin);

    g2d.setStroke(new BasicStroke());
    g2d.setPaintMode();
    g2d.setClip(0, 0, graph.getWidth(), graph.getHeight());
    g2d.setColor(Color.black);
    g2d.dispose();
    // With no variable selected the image is blanked again, and aftGraph is null, so hovering
    // reports nothing.
    if (isEmpty) {
      clearGraph();
    }
    repaint();

  }

  /**
   * Fills x and y arrays with the points to plot, then joins consecutive points with straight
   * segments drawn in the variable's colour.
   */
  private void drawVariable(Graphics2D g, AffineTransform aft, int varIndex, double xMin, double xMax) {
    g.setColor(getOptions().getTableModel().varColor[varIndex]);
    g.setStroke(Utilities.getStroke(2, 0));
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    int nAverage = getOptions().getAveragingPeriod();
    int yearBegin = (int) Math.round(xMin);
    double[] x;
    double[] y;
    int length;
    if (nAverage > 1 && getOptions().isMovingAverage()) {
      // Moving-average case: one point per window of nAverage years. For 1950 to 2000 with
      // nAverage 5 this gives 46 points; the first sits at 1952.5 and averages 1950 to 1954.
      length = (int) Math.round(xMax - xMin - nAverage + 1 + (nAverage == 1 ? 1 : 0));
      x = new double[length];
      y = new double[length];
      for (int i = 0; i < length; i++) {
        x[i] = xMin + nAverage / 2. + i;
        y[i] = 0;
        for (int j = 0; j < nAverage; j++) {
          y[i] += data.allData.get(yearBegin + i + j)[varIndex];
        }
        y[i] /= nAverage;
      }
    }
    else {
      // Reached with a period of one, where the extra 1 includes both end years: 1950 to 2000
      // gives 51 yearly points.
      length = (int) Math.floor((xMax - xMin) / nAverage + (nAverage == 1 ? 1 : 0));
      x = new double[length];
      y = new double[length];
      for (int i = 0; i < length; i++) {
        x[i] = xMin + i;
        y[i] = data.allData.get(yearBegin + i)[varIndex];
      }
    }
    // When normalised, every value is multiplied by 1e9 divided by the basin area before it is
    // transformed.
    double coef = isNormalised ? 1.e9 / data.basinArea : 1.0;
    // length points give length - 1 segments; pixel coordinates are truncated to int.
    for (int i = 0; i < length - 1; i++) {
      Point2D.Double startPoint = new Point2D.Double(x[i], y[i] * coef);
      aft.transform(startPoint, startPoint);
      Point2D.Double endPoint = new Point2D.Double(x[i + 1], y[i + 1] * coef);
      aft.transform(endPoint, endPoint);
      if (nAverage == 1 || getOptions().isMovingAverage()) {
        g.drawLine((int) startPoint.x, (int) startPoint.y, (int) endPoint.x, (int) endPoint.y);
      }
      else {
        g.drawLine((int) startPoint.x, (int) startPoint.y, (int) endPoint.x, (int) endPoint.y);
      }
    }
    // Restores a thin stroke and turns antialiasing off, so the axes drawn next are not affected.
    g.setStroke(Utilities.getStroke(1, 0));
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
  }

  /**
   * Splits the years into whole blocks of nAverage and draws each block's mean as a horizontal
   * step. For 1950 to 2000 with period 10 there are 5 steps, the first averaging 1950 to 1959 and
   * spanning 1950 to 1960. Years left over after the last whole block are not drawn.
   */
  private void drawStairCaseVariable(Graphics2D g, AffineTransform aft, int varIndex, double xMin, double xMax) {
    g.setColor(getOptions().getTableModel().varColor[varIndex]);
    g.setStroke(Utilities.getStroke(2, 0));
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    int nAverage = getOptions().getAveragingPeriod();
    int yearBegin = (int) Math.round(xMin);
    int length = (int) Math.floor((xMax - xMin) / nAverage);
    double[] x = new double[length];
    double[] y = new double[length];
    // average each block of nAverage consecutive years
    for (int i = 0; i < length; i++) {
      x[i] = xMin + nAverage * i;
      y[i] = 0;
      for (int j = 0; j < nAverage; j++) {
        y[i] += data.allData.get(yearBegin + i * nAverage + j)[varIndex];
      }
      y[i] /= nAverage;
    }

    double coef = isNormalised ? 1.e9 / data.basinArea : 1.0;
    Point2D.Double previousPoint = null;
    for (int i = 0; i < length; i++) {
      Point2D.Double startPoint = new Point2D.Double(x[i], y[i] * coef);
      aft.transform(startPoint, startPoint);
      Point2D.Double endPoint = new Point2D.Double(x[i] + nAverage, y[i] * coef);
      aft.transform(endPoint, endPoint);
      g.drawLine((int) startPoint.x, (int) startPoint.y, (int) endPoint.x, (int) endPoint.y);
      // Draws a vertical riser at the boundary where the previous step ends, from the previous
      // level to the current one; the previous end x equals the current start x.
      if (i > 0) {
        g.drawLine((int) previousPoint.x, (int) previousPoint.y, (int) previousPoint.x, (int) endPoint.y);
      }
      previousPoint = endPoint;
    }

    g.setStroke(Utilities.getStroke(1, 0));
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
  }

  /**
   * Draws the horizontal axis and year labels. The tick step is the first entry in the list whose
   * tick count fits the axis at 1.5 label widths per tick.
   */
  private void drawXaxis(Graphics2D g, AffineTransform aft, double xMin, double xMax, double yZero, String colorName) {

    DecimalFormat df;
    df = new DecimalFormat("0");

    AffineTransform transform = AffineTransform.getRotateInstance(0);
    FontRenderContext frc = new FontRenderContext(transform, true, true);

    Font font = g.getFont();
    font = new Font(font.getName(), font.getStyle(), font.getSize());

    double[] step = {1, 2, 5, 10, 20, 50, 100, 200, 500, 1000};
    int iStep;
    iStep = 0;

    Point2D.Double startPoint;
    Point2D.Double endPoint;

    TextLayout layout;
    Rectangle2D bounds;

    layout = new TextLayout(df.format(xMax), font, frc);
    bounds = layout.getBounds();

    startPoint = new Point2D.Double(xMin, yZero);
    aft.transform(startPoint, startPoint);
    endPoint = new Point2D.Double(xMax, yZero);
    aft.transform(endPoint, endPoint);

    // pick the smallest tick step whose labels fit without overlapping
    while (Math.ceil((xMax - xMin) / step[iStep]) > Math.ceil((endPoint.x - startPoint.x) / (1.5 * bounds.getWidth()))) {
      iStep++;
    }

    g.setColor(Utilities.getHTMLColor(colorName));
    startPoint = new Point2D.Double(xMin, yZero);
    aft.transform(startPoint, startPoint);
    endPoint = new Point2D.Double(xMax, yZero);
    aft.transform(endPoint, endPoint);
    g.drawLine((int) startPoint.x, (int) startPoint.y, (int) endPoint.x, (int) endPoint.y);

    // Starts at the multiple of the step at or below xMin and skips values below xMin, so ticks
    // fall on round years.
    for (double val = Math.floor(xMin / step[iStep]) * step[iStep]; val <= xMax; val += step[iStep]) {
      if (val >= xMin) {
        startPoint = new Point2D.Double(val, yZero);
        aft.transform(startPoint, startPoint);
        layout = new TextLayout(df.format(val), font, frc);
        bounds = layout.getBounds();
        g.drawLine((int) Math.round(startPoint.x), (int) Math.round(startPoint.y), (int) Math.round(startPoint.x), (int) Math.round(startPoint.y) + 2);
        // Labels are centred under a 2 px tick that points down.
        layout.draw(g, (float) (startPoint.x - bounds.getWidth() / 2), (float) (startPoint.y + bounds.getMaxY() + bounds.getHeight() + 4));
      }
    }

  }

  /**
   * Draws the vertical axis with its labels. Tick spacing is sized by the height of a sample label
   * at 1.5 label heights per tick, searching a list that starts at 0.001.
   */
  private void drawYaxis(Graphics2D g, AffineTransform aft, double xZero, double yMin, double yMax, String colorName) {

    DecimalFormat df;
    df = new DecimalFormat("0");

    AffineTransform transform = AffineTransform.getRotateInstance(0);
    FontRenderContext frc = new FontRenderContext(transform, true, true);

    Font font = g.getFont();
    font = new Font(font.getName(), font.getStyle(), font.getSize());

    double[] step = {1.e-3, 5.e-3, 1.e-2, 5.e-2, 1.e-1, 5.e-1, 1, 5, 10, 20, 50, 100, 200, 500, 1000, 10000, 1000000};
    int iStep;
    iStep = 0;

    Point2D.Double startPoint;
    Point2D.Double endPoint;

    TextLayout layout;
    Rectangle2D bounds;

    layout = new TextLayout(df.format(99.9), font, frc);
    bounds = layout.getBounds();

    startPoint = new Point2D.Double(xZero, yMin);
    aft.transform(startPoint, startPoint);
    endPoint = new Point2D.Double(xZero, yMax);
    aft.transform(endPoint, endPoint);

    // pick the smallest tick step whose labels fit without overlapping
    while (Math.ceil((yMax - yMin) / step[iStep]) > Math.ceil((startPoint.y - endPoint.y) / (1.5 * bounds.getHeight()))) {
      iStep++;
    }

    // Steps below 1 get three decimals, so labels such as 0.005 do not all round to 0.
    df = new DecimalFormat(step[iStep] < 1 ? "0.000" : "0");

    g.setColor(Utilities.getHTMLColor(colorName));
    startPoint = new Point2D.Double(xZero, yMin);
    aft.transform(startPoint, startPoint);
    endPoint = new Point2D.Double(xZero, yMax);
    aft.transform(endPoint, endPoint);
    g.drawLine((int) startPoint.x, (int) startPoint.y, (int) endPoint.x, (int) endPoint.y);

    for (double val = Math.floor(yMin / step[iStep]) * step[iStep]; val <= yMax; val += step[iStep]) {
      if (val >= yMin) {
        startPoint = new Point2D.Double(xZero, val);
        aft.transform(startPoint, startPoint);
        layout = new TextLayout(df.format(val), font, frc);
        bounds = layout.getBounds();
        g.drawLine((int) startPoint.x, (int) startPoint.y, (int) startPoint.x - 2, (int) startPoint.y);
        // Labels are right-aligned 5 px left of the axis and centred vertically on their 2 px
        // tick.
        layout.draw(g, (float) (startPoint.x - bounds.getWidth() - 5), (float) (startPoint.y - bounds.getMinY() - bounds.getHeight() / 2));
      }
    }

  }

  /**
   * Painting only copies the off-screen image; all drawing happens in drawGraph.
   */
  public void paint(Graphics g) {
    update(g);
  }

  /**
   * Whitens the whole image and drops the transform, so the mouse readout stops until the next
   * successful drawGraph.
   */
  private void clearGraph() {
    if (graph != null) {
      aftGraph = null;
      java.awt.Graphics2D g2d = graph.createGraphics();
      g2d.setColor(Color.white);
      g2d.fillRect(0, 0, graph.getWidth(), graph.getHeight());
      g2d.dispose();
    }
  }

  /**
   * Allocates the image at the panel's current size on the first paint after construction or after
   * a resize, then copies it to the screen at the origin.
   */
  public void update(Graphics g) {
    if (graph == null) {
      dim = this.getSize();
      graph = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_ARGB_PRE);
      clearGraph();
    }
    g.drawImage(graph, 0, 0, null);
  }

}
