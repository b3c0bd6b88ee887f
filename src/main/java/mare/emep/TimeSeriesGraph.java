/*
 * Plots one year's series of (day-of-year, value) points as a line over a date axis and a value
 * axis in a Swing panel. All drawing goes into the off-screen image graphTS, and paint/update only
 * copy that image to the screen. setData stores the points and widens their x range to whole
 * months. drawGraphTS then rebuilds the image: frame, time axis, value range, data-to-pixel
 * transform, value labels and finally the clipped curve. setData must run before drawGraphTS,
 * because the time axis reads year, fromX and toX; resizing discards the image and redraws it at
 * the new size.
 */
package mare.emep;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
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
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.UIManager;

import mare.Global;
import mare.MyToolTip;
import mare.Utilities;

class TimeSeriesGraph
    extends JPanel
{
  /**
   * Pixel gaps between the panel edge and the plotting rectangle; the bottom gap holds up to three
   * rows of date labels.
   */
  final static int leftMargin = 35;
  final static int rightMargin = 35;
  final static int topMargin = 20;
  final static int bottomMargin = 50;

  private BufferedImage graphTS = null; //-- image with grid on which curves are drawn
  private String dataColor   = "chocolate";
  private float lineDataWidth = 1.5f;

  /**
   * Size of graphTS, set only when the image is created; it can differ from the panel size when
   * drawGraphTS falls back to 600x220.
   */
  Dimension dim = null;

  /**
   * Maps data units (day of year, value) to image pixels, including the margins; rebuilt by each
   * drawGraphTS that has at least two points.
   */
  AffineTransform aftGraph      = null;
  /**
   * x is a day of the year in year; first and last entries are taken as the range ends, and a y
   * not above Global.Empty breaks the curve.
   */
  Point2D[] data  = null;
  int year;
  double fromX, toX;

  TimeSeriesGraph()
  {
    this.setLayout(new BorderLayout());
    this.addComponentListener(new ComponentAdapter() {
      public void componentResized(ComponentEvent e) {
        this_componentResized(e);
      }
    });
  }

  /**
   * Requires a non-empty array. Example for 2019: first x 15 is Jan 15, so fromX = 15-15+1 = 1;
   * last x 350 is Dec 16, so toX = 350-16+31 = 365.
   */
  void setData(int year, Point2D[] data)
  {
    this.year = year;
    this.data = data;
    Calendar cal = new GregorianCalendar();
    cal.set(Calendar.YEAR,year);
    cal.set(Calendar.DAY_OF_YEAR, (int)data[0].getX());
    fromX = (int)data[0].getX() - cal.get(Calendar.DAY_OF_MONTH) + 1;
    // The second lookup starts from cleared fields, so only YEAR and DAY_OF_YEAR decide the date.
    cal.clear();
    cal.set(Calendar.YEAR,year);
    cal.set(Calendar.DAY_OF_YEAR, (int)data[data.length-1].getX());
    toX   = data[data.length-1].getX() - cal.get(Calendar.DAY_OF_MONTH) + cal.getActualMaximum(Calendar.DAY_OF_MONTH);
  }

  public JToolTip createToolTip()
  {
    JToolTip tip = new MyToolTip();
    return tip;
  }

  public void paint(Graphics g)
  {
    update(g);
  }

  /**
   * Painting never draws data itself; if drawGraphTS has not run yet, this only creates and shows
   * a blank white image of the current size.
   */
  public void update(Graphics g)
  {
    if(graphTS==null) {
      dim  = this.getSize();
      graphTS = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_ARGB_PRE);
      Graphics2D g2d = graphTS.createGraphics();
      g2d.setColor(Color.white);
      g2d.fillRect(0,0,dim.width,dim.height);
    }
    g.drawImage(graphTS,0,0,null);
  }

  /**
   * Blanks the image but keeps data, so the next drawGraphTS redraws the same curve.
   */
  public void clear()
  {
    if(graphTS!=null) {
      Graphics2D g2d = graphTS.createGraphics();
      g2d.setColor(Color.white);
      g2d.fillRect(0,0,dim.width, dim.height);
    }
    repaint();
  }

  public void clearGraphTS()
  {
    repaint();
  }

  // interpolate data
  double fInterpolated(double f1, double f2, double d1, double d2, double d2max)
  {
    // Returned as the missing-value marker when either value is missing, d1 lies outside 0..d2, d2
    // is near zero (avoiding the division) or d2 exceeds d2max. Example: f1=2, f2=4, d1=1, d2=4
    // gives 2+1*2/4 = 2.5.
    double res = Global.Empty - 1.0;
    if( (f1>Global.Empty) && (f2>Global.Empty) &&
        (d1>=0.0) && (d1<=d2) && (d2>1e-5) && (d2<=d2max)
      ) {
      res = f1 + d1*(f2-f1)/d2;
    }
    return res;
  }

  /**
   * Draws up to three label rows below the plot (day numbers, month names, years), one pass each;
   * a row whose labels are hidden takes no vertical space.
   */
  private void drawTimeAxis(Graphics g)
  {
    GregorianCalendar  cCur   = new GregorianCalendar();
    FontMetrics fm = g.getFontMetrics();
    Calendar c = new GregorianCalendar();
    c.set(Calendar.YEAR,year);
    c.set(Calendar.DAY_OF_YEAR, (int)Math.round(fromX));
    Date beginDate = c.getTime();
    c.clear();
    c.set(Calendar.YEAR,year);
    c.set(Calendar.DAY_OF_YEAR, (int)Math.round(toX));
    Date endDate   = c.getTime();
    Date currentDate = beginDate;
    int  incDate        = 1;
    String  strForm[]     = new String[3];
    boolean drawTick[]    = new boolean[3];
    boolean drawLabel[]   = new boolean[3];
    String  str           = "";
    SimpleDateFormat sdf;

    strForm[0] = "d";
    strForm[1] = "MMM";
    strForm[2] = "yyyy";
    drawTick[ 0] = drawTick[ 1] = drawTick[ 2] = true;
    drawLabel[0] = drawLabel[1] = drawLabel[2] = true;

    sdf = new SimpleDateFormat(strForm[0]);
    int iDate, iStr;
    int j;
    int paintWidth  = dim.width - leftMargin - rightMargin;
    int paintHeight = dim.height - topMargin - bottomMargin;
    int daysPeriod;

    // dayDistance gives an offset, so 1..365 spans 364 days.
    daysPeriod = dayDistance(beginDate, endDate);
    double dayWidth = ((double)(paintWidth))/daysPeriod;
    // Smallest day step whose pixel width fits a two-digit label plus 2 px; e.g. at 0.9 px per day
    // and a label needing 16 px, the step is 18.
    for(incDate=1; dayWidth*incDate < (fm.stringWidth("99")+2); incDate++);
    g.setColor(Color.black);

    // Day numbers appear only when they fit at a step under 5 days; month ticks replace day ticks
    // when day labels are off, and year ticks appear only when month labels are off.
    drawLabel[0] = incDate < 5;
    drawTick[0] = drawLabel[0];
    drawLabel[1] = dayWidth*31. > fm.stringWidth("M")+2;
    drawTick[1] = !drawLabel[0] && (dayWidth*31. > 4.);
    drawLabel[2] = true;
    drawTick[2] = drawLabel[2] && !drawLabel[1];


    // Starts one line above the plot bottom because each visible row adds a line height before it
    // draws, so the first visible row sits right under the frame.
    j = topMargin+paintHeight-fm.getHeight();
    int iForm;
    for(iForm=0; iForm<=2; iForm++) {
      int newIncr;
      currentDate = beginDate;
      Date lastDate = currentDate;
      j +=  drawLabel[iForm] ? fm.getHeight() : 0;
      int lengthTick = 2;
      iDate = 0;
      iStr = 0;
      sdf = new SimpleDateFormat(strForm[iForm]);
      while(currentDate.before(endDate)) {
        str = sdf.format(currentDate);
        cCur.setTime(currentDate);
        switch(iForm) {
          case 0: // days
            iDate = leftMargin + (int)Math.round(dayWidth*dayDistance(beginDate,currentDate));
            iStr = iDate - fm.stringWidth(str)/2;
            newIncr = incDate;
            break;
          case 1: // months
            lengthTick = 2;
            int lastDay = cCur.getActualMaximum(Calendar.DAY_OF_MONTH);
            // Moves to the month's last day; if that passes endDate, the month is cut at endDate
            // and ticks stay off for the rest of this pass, since the flag is not reset.
            cCur.set(cCur.get(Calendar.YEAR), cCur.get(Calendar.MONTH), lastDay);
            if(endDate.before(cCur.getTime())) {
              cCur.setTime(endDate);
              drawTick[iForm] = false;
            }
            iDate  = leftMargin + (int)Math.round(dayWidth*dayDistance(beginDate,cCur.getTime()));
            iStr = leftMargin + (int)Math.round(dayWidth*dayDistance(beginDate,lastDate));
            // A month narrower than "MMM" gets its first letter only, and none at all if the span
            // is narrower than "M"; the label is then centred between the previous month end and
            // this one.
            if(lastDay*dayWidth < fm.stringWidth("MMM")) {
              str = str.substring(0,1);
              if(iDate-iStr < fm.stringWidth("M"))
                str = "";
            }
            iStr =  ((iDate+iStr) - fm.stringWidth(str))/2;
            lastDate = cCur.getTime();
            // Steps from the 2nd of this month by the month's length, which lands on the 2nd of
            // the next month (Jan 2 + 31 = Feb 2).
            cCur.set(cCur.get(Calendar.YEAR), cCur.get(Calendar.MONTH), 2);
            currentDate = cCur.getTime();
            newIncr = lastDay;
            break;
          case 2: //years
            lengthTick = 4;
            // Same scheme per year: the span ends Dec 31 or at endDate, a label wider than the
            // span is dropped, and a narrow year shows two digits.
            cCur.set(cCur.get(Calendar.YEAR), 11, 31);
            if(endDate.before(cCur.getTime())) {
              cCur.setTime(endDate);
              drawTick[iForm] = false;
            }
            iDate  = leftMargin + (int)Math.round(dayWidth*dayDistance(beginDate,cCur.getTime())); // ticks on the date axis
            iStr = leftMargin + (int)Math.round(dayWidth*dayDistance(beginDate,lastDate));            // start of bar
            if(366.*dayWidth < fm.stringWidth("0000"))
              str = str.substring(2);
            if(iDate-iStr<fm.stringWidth(str))
              str = "";
            iStr =  ((iDate+iStr) - fm.stringWidth(str))/2;
            lastDate = cCur.getTime();
            // Jan 15 plus the year's length lands in mid-January of the following year.
            cCur.set(cCur.get(Calendar.YEAR), 0, 15);
            currentDate = cCur.getTime();
            newIncr = cCur.getActualMaximum(Calendar.DAY_OF_YEAR);
            break;
          default: // others
            iDate = 0;
            newIncr = 0;
            break;
        }//switch
        if(drawTick[iForm]) { // draw the tick marker
          g.drawLine(iDate,
                     topMargin+paintHeight,
                     iDate,
                     topMargin+paintHeight+lengthTick);
        }
        if(drawLabel[iForm]) { // write the label
          g.drawString(str,
                       iStr,
                       j+fm.getMaxAscent());
        }
        cCur.setTime(currentDate);
        cCur.add(Calendar.DATE,newIncr);
        currentDate = cCur.getTime();
      }
    }
  }

  // ========================================================================
  // === number of days between two dates
  private int dayDistance(Date dBegin, Date dCur)
  {
    // Turns the inclusive count into an offset: the same day gives 0, the next day 1.
    return  dayDistance(dBegin, dCur, false)-1;
  }

  // ========================================================================
  // === number of days between two dates
  private int dayDistance(Date dBegin, Date dCur, boolean annual)
  {
    Calendar cBegin = new GregorianCalendar();
    Calendar cCur   = new GregorianCalendar();
    int distance = 0;
    cBegin.setTime(dBegin);
    cCur.setTime(dCur);
    if(annual) {
      distance = cCur.get(Calendar.DAY_OF_YEAR) - cBegin.get(Calendar.DAY_OF_YEAR);
      distance += (distance>=0) ? 1 : (cBegin.getMaximum(Calendar.DAY_OF_YEAR)+1);
    } else {
      int yearB = cBegin.get(Calendar.YEAR);
      int yearC = cCur.get(Calendar.YEAR);
      if(yearC > yearB) {            // more than 1 year distance
        distance = cBegin.getActualMaximum(Calendar.DAY_OF_YEAR) - cBegin.get(Calendar.DAY_OF_YEAR) + 1;
        for(int i=yearB+1; i<yearC; i++)
          distance += ((GregorianCalendar)cBegin).isLeapYear(i) ? 366 : 365;
        distance += cCur.get(Calendar.DAY_OF_YEAR);
      } else if(yearC == yearB) {   // distance less than 1 year
        distance = cCur.get(Calendar.DAY_OF_YEAR) - cBegin.get(Calendar.DAY_OF_YEAR) + 1;
      }
    }
    return distance;
  }

  // ========================================================================
  // === draw axis for "y" value
  private void drawFunctionAxis(Graphics2D g,
                                AffineTransform aft,
                                double xzero,
                                double fMin, double fMax)
  {
    // Label steps to choose from, ascending, as binarySearch needs.
    double fSteps[] = { 0.1, 0.2, 0.5, 1., 2., 5., 10., 20., 50., 100., 200., 500., 1000. };
    DecimalFormat df = new DecimalFormat("0.0");
    AffineTransform tx = AffineTransform.getRotateInstance(0.);
    FontRenderContext frc = new FontRenderContext(tx,true,true);
    Font ft = g.getFont();
    ft = new Font(ft.getName(), ft.getStyle(), ft.getSize());
    TextLayout tl = new TextLayout(df.format(999.99),ft,frc);
    Rectangle2D rec = tl.getBounds();
    Point2D.Double p = new Point2D.Double(xzero, fMin);
    aft.transform(p, p);
    Point2D.Double p1 = new Point2D.Double(xzero, fMax);
    aft.transform(p1, p1);
    // Required step = value range divided by how many label slots of 1.75 text heights fit the
    // axis pixel height; e.g. a range of 4 over 150 px with 10 px text gives 4/8.57 ≈ 0.47, which
    // rounds up to 0.5.
    double fStep = (fMax-fMin)/((p.y-p1.y)/(1.75*rec.getHeight()));
    int iStep = Arrays.binarySearch(fSteps, fStep);
    // The insertion point picks the smallest listed step not below the required one; anything
    // above 1000 is capped at 1000.
    iStep = (iStep<0 ? -iStep-1 : iStep); // index of insertion place
    iStep = (iStep >= fSteps.length ? fSteps.length-1 : iStep); // if max iStep
    fStep = fSteps[iStep];
    if(fStep > 0.999) {
      df = new DecimalFormat("0");
    }
    // Snaps the range outward to step multiples; the loop below labels only interior multiples and
    // skips both ends.
    fMin  = Math.floor(fMin/fStep)*fStep;
    fMax  = Math.ceil(fMax/fStep)*fStep;
    int xCoord = (int)Math.round(p.x);
    double f;
    for(f = fMin+fStep; f <= fMax-fStep; f += fStep) {
      p.x = xzero;
      p.y = f;
      aft.transform(p,p);
      String str = df.format(f);
      tl = new TextLayout(str,ft,frc);
      rec = tl.getBounds();
      int i = (int)Math.round(xCoord-rec.getWidth()-3.);
      int j = (int)Math.round(p.y);
      g.setColor(Color.black);
      tl.draw(g, i, (float)(j+rec.getHeight()/2.));
      // XOR against white inverts whatever is under the 2 px tick, so it shows on both the white
      // plot and the black frame line.
      g.setXORMode(Color.white);
      g.drawLine(xCoord+1,j,xCoord+3,j);
      g.setPaintMode();
    }
  }

  void this_componentResized(ComponentEvent e) {
    // Dropping the image makes drawGraphTS allocate one that matches the new size.
    graphTS = null;
    drawGraphTS();
    repaint();
  }

  // === draw a graph frame absent timeseries
  private void drawFrame(Graphics2D g2d)
  {
    int paintWidth  = dim.width - leftMargin - rightMargin;
    int paintHeight = dim.height - topMargin - bottomMargin;

    g2d.setColor(Color.white);

    if(graphTS!=null)
      g2d.fillRect(0,0,graphTS.getWidth(),graphTS.getHeight());

    g2d.setColor(Color.black);
    g2d.drawRect(leftMargin,topMargin,paintWidth,paintHeight);

    drawTimeAxis(g2d); // draw axis
  }

  // === draw a graph with time series and grid axis
  void drawGraphTS()
  {
    if(graphTS==null) {
      dim  = this.getSize();
      // Below 50 px in either direction, e.g. before layout, a 600x220 image is used instead.
      if(dim.getWidth() < 50. || dim.getHeight() < 50.)
        dim  = new Dimension(600, 220);
      graphTS = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_ARGB_PRE);
      Graphics2D g2d = graphTS.createGraphics();
      g2d.setColor(Color.white);
      g2d.fillRect(0,0,dim.width,dim.height);
    }
    Graphics2D g2d = graphTS.createGraphics();
    g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

    drawFrame(g2d);

    if(data!=null && data.length>1) {
      double yMin = Double.MAX_VALUE;
      double yMax = -Double.MAX_VALUE;

      for(Point2D p : data) {
        double y = p.getY();
        // Values at or below -98 are left out of the range.
        if(y > -98) {
          yMin = Math.min(yMin,y);
          yMax = Math.max(yMax,y);
        }
      }
      if(yMin < yMax) {
        // Pads 1% each way; the upper pad uses the already lowered yMin, so 0..100 becomes
        // -1..101.01.
        yMin -= 0.01*(yMax-yMin);
        yMax += 0.01*(yMax-yMin);
      } else {
        // A flat or empty range is widened by one unit each way around its value, or around 0.
        if(yMin > yMax)
          yMin = yMax = 0.;
        // e.g. all values 3 give 2..4; no usable values give -1..1.
        yMin -= 1.;
        yMax += 1.;
      }
      // compute scale factors
      double scaleX = (dim.width - leftMargin - rightMargin)/(toX - fromX);
      // Negative because yMin - yMax < 0, which flips the axis so larger values are drawn higher.
      double scaleY = (dim.height - topMargin - bottomMargin)/(yMin - yMax);

      // compute transformation for data
      AffineTransform aft  = new AffineTransform();
      aft.setToScale(scaleX, scaleY);
      // With scale applied after this translation, (x, y) maps to (scaleX*(x-fromX),
      // scaleY*(y-yMax)), so yMax lands on 0 and yMin on the plot height; aftGraph then shifts by
      // the margins.
      aft.translate(-fromX, -yMax);
      // compute transformation for whole graph
      aftGraph = new AffineTransform();
      aftGraph.setToTranslation((double)leftMargin, (double)topMargin);
      aftGraph.concatenate(aft);

      drawFunctionAxis(g2d, aftGraph, fromX, yMin, yMax); // draw axis

      // Keeps strokes inside the frame.
      g2d.setClip(leftMargin,topMargin,dim.width - leftMargin - rightMargin, dim.height - topMargin - bottomMargin);
      GeneralPath gp = new GeneralPath();
      for(int n=0; n<data.length-1; n++) {
        double x1 = data[n  ].getX();
        double y1 = data[n  ].getY();
        double x2 = data[n+1].getX();
        double y2 = data[n+1].getY();
        // Each segment gets its own moveTo, so a missing value at either end leaves a gap instead
        // of joining across it.
        if(y1>Global.Empty && y2>Global.Empty) {
          gp.moveTo((float)x1,(float)y1);
          gp.lineTo((float)x2,(float)y2);
        }
      }
      // === draw simulation results
      g2d.setColor(Utilities.getHTMLColor(dataColor));
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2d.setStroke(Utilities.getStroke(lineDataWidth,0.f));
      // transform curves and draw
      gp.transform(aftGraph);
      g2d.draw(gp);
      // Restores stroke, paint mode, clip and colour once the curve is drawn.
      g2d.setStroke(new BasicStroke()); // clear stroke
      g2d.setPaintMode();
      g2d.setClip(0, 0, dim.width, dim.height);
      g2d.setColor(Color.black);
    }
    repaint();
  }

  public static void main(String[] args)
  {
    // Sample monthly values for 2019 shown in a non-modal, resizable dialog; setSize comes before
    // drawGraphTS so the first image is 400x200, and any later resize redraws at the laid-out
    // size.
    Point2D[] data = { new Point2D.Double(15.,4.248509407043457),
                       new Point2D.Double(59.,2.785797119140625),
                       new Point2D.Double(90.,1.002007961273193),
                       new Point2D.Double(120., 1.492953777313232),
                       new Point2D.Double(151., 0.796276748180389),
                       new Point2D.Double(181., 0.675251424312591),
                       new Point2D.Double(212., 0.442016124725341),
                       new Point2D.Double(243., 0.722850978374481),
                       new Point2D.Double(273., 0.827089369297027),
                       new Point2D.Double(304., 1.398347020149231),
                       new Point2D.Double(334., 2.437804698944092),
                       new Point2D.Double(350., 2.402494192123413) };
    try {
      UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
      JDialog.setDefaultLookAndFeelDecorated(true);
      TimeSeriesGraph graph = new TimeSeriesGraph();
      graph.clearGraphTS();
      graph.setData(2019, data);
      graph.setSize(new Dimension(400, 200));
      graph.drawGraphTS();
      JOptionPane pane = new JOptionPane(graph, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[] {}, null);
      JDialog optionsDialog = pane.createDialog(null, "Options...");
      optionsDialog.setModal(false);
      optionsDialog.setResizable(true);
      optionsDialog.pack();
      optionsDialog.setVisible(true);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }
}
