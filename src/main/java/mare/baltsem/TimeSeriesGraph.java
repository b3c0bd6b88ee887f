/*
 * Draws depth-time data for one variable in a Swing panel, either as a colour contour picture
 * (time across, depth downward) with palette bar, depth axis and calendar axis, or as a line graph
 * of one depth over time, which in season mode also gets box-and-whisker glyphs. setData reads a
 * TimeDepthData into a grid of Point3d (x days since 1970, y layer-middle depth, z value) and
 * fills gaps by spline. redrawTSGraphic builds the data-to-pixel transforms and paints the contour
 * into imageTS; drawGraphTS paints the line graph into graphTS, and update copies whichever buffer
 * isGraph selects. setData must run before any drawing, and drawing needs the size that the first
 * paint records in dim.
 */
package mare.baltsem;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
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
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToolTip;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import mare.Global;
import mare.MyToolTip;
import mare.Palette;
import mare.Point3d;
import mare.Spline;
import mare.Utilities;

/**
 * The panel keeps two off-screen buffers the size of the panel and never paints itself directly;
 * slider moves and mouse readouts work on top of whichever buffer is shown.
 */
public class TimeSeriesGraph extends JPanel
{

    // define coord's of graphic
    public static final int leftMargin = 35;
    /**
     * Pixel margins around the plot rectangle: the top one holds the header line, the bottom one
     * the stacked date label rows, and the right one the palette colour bar that drawPalette
     * places beyond the plot's right edge.
     */
    public static final int rightMargin = 70;
    public static final int topMargin = 20;
    public static final int bottomMargin = 50;

    // define params of data
    private String dataColor = "chocolate";
    /**
     * Stroke width handed to Utilities.getStroke for the line graph in drawGraphTS.
     */
    private float lineDataWidth = 1.5f;
    public static int halfThumbHeight = 7;

    /**
     * Pixel row of the XOR depth marker now on screen, or -1 when there is none. XOR drawing the
     * same line twice restores the pixels under it, so this value must match the screen for the
     * marker to be erased.
     */
    private int oldHorizontalLine = -1;

    // images of graphic to be drawn
    private BufferedImage imageTS = null;
    /** Set once the depth image is asked for, so that the buffers a paint makes get it drawn. */
    private boolean isDrawn = false;
    /**
     * Buffer for the line graph of one depth; imageTS holds the contour picture.
     */
    private BufferedImage graphTS = null;

    /**
     * True while graphTS is shown; drawFrame sets it from the sign of the horizon it is given, and
     * clear and clearGraphTS reset it.
     */
    private boolean isGraph = false;

    /**
     * Panel size recorded when the buffers were made; all pixel layout reads it, so it stays null
     * until the first paint.
     */
    Dimension dim = null;

    /**
     * Maps (days, depth) to pixels for the contour view; aftGraph maps (days, value) for the graph
     * view, and mouse readouts invert the one in use.
     */
    AffineTransform aftImage = null;
    AffineTransform aftGraph = null;
    /**
     * Grid indexed [layer][column], rebuilt by setData.
     */
    Point3d[][] data = null;
    TimeDepthData tdData = null;
    int variable;
    /**
     * Layer bounds picked by drawImageTS from the depth range; contour cells span layer to
     * layer+1, so maxLayer is used only as the lower edge of the last cell.
     */
    int minLayer, maxLayer;
    int nColumns;
    int nLayers;
    int typeOfData = 0; // 0 - TS, 1 - season
    double fromX, toX; // x-coord in days since 1970

    /**
     * Created on first request by getSliderTS.
     */
    JSlider sliderTS = null;

    /**
     * Source of depth range, palette and scaling choices; getPanelOptions makes a default one when
     * none was set.
     */
    private TimeSeriesOptions panelOptions = null;

    public TimeSeriesGraph()
    {
        initializePanel();
    }

    private void initializePanel()
    {
        this.setLayout(new BorderLayout());
        // Mouse movement feeds the status line readout through this_mouseMoved.
        this.addMouseMotionListener(new MouseMotionAdapter()
        {
 
            public void mouseMoved(MouseEvent e)
            {
                this_mouseMoved(e);
            }
        });
        
        this.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
            }
 
            public void mouseExited(MouseEvent e)
            {
                this_mouseExited(e);
            }
        });
        // A resize drops graphTS so the next paint rebuilds both buffers at the new size.
        this.addComponentListener(new ComponentAdapter()
        {
            public void componentResized(ComponentEvent e)
            {
                this_componentResized(e);
            }
        });
    }

    /**
     * Tooltips on this panel use MyToolTip instead of the default tooltip.
     */
    public JToolTip createToolTip()
    {
        return new MyToolTip();
    }

    /**
     * Skips the default JPanel painting and only copies the current buffer onto the screen.
     */
    public void paint(Graphics g)
    {
        update(g);
    }

    public void update(Graphics g)
    {
        // Both buffers are rebuilt as white images whenever either one is null. This happens on
        // the first paint and after componentResized drops graphTS. Either way the depth image is
        // drawn again if one was asked for, also before this first paint.
        if (imageTS == null || graphTS == null) {
            dim = getSize();
            imageTS = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_ARGB);
            graphTS = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = imageTS.createGraphics();
            g2d.setColor(Color.white);
            g2d.fillRect(0, 0, dim.width, dim.height);
            g2d.dispose();
            g2d = graphTS.createGraphics();
            g2d.setColor(Color.white);
            g2d.fillRect(0, 0, dim.width, dim.height);
            g2d.dispose();
            if (isDrawn) redrawTSGraphic();
        }
        // Graph view shows graphTS, otherwise the contour picture is shown.
        if (isGraph) {
            g.drawImage(graphTS, 0, 0, null);
        } else {
            g.drawImage(imageTS, 0, 0, null);
        }
    }

    public void setTimeSeriesOptions(TimeSeriesOptions panelOptions)
    {
        this.panelOptions = panelOptions;
    }

    /**
     * Creates a default options object on first use, so every drawing method can ask for options
     * even when none were set.
     */
    private TimeSeriesOptions getPanelOptions()
    {
        if (panelOptions == null) {
            panelOptions = new TimeSeriesOptions();
        }
        return panelOptions;
    }

    /**
     * Draws the recorded marker once more in XOR mode, which puts back the pixels it covered, then
     * forgets it. It draws straight to the screen and reads dim, so it needs a prior paint.
     */
    public void removeHorizontalLine()
    {
        if (oldHorizontalLine >= topMargin) {
            Graphics g = getGraphics();
            g.setClip(leftMargin, topMargin, dim.width - leftMargin - rightMargin,
                dim.height - topMargin - bottomMargin);
            g.setColor(Color.white);
            g.setXORMode(Color.black);
            g.drawLine(leftMargin, oldHorizontalLine, dim.width - rightMargin, oldHorizontalLine);
            g.dispose();
        }
        oldHorizontalLine = -1;
    }

    /**
     * Maps a depth linearly onto the plot height and draws an XOR marker there, first erasing the
     * previous one. With depths 0 to 200, a plot 400 px high and horizon 50, y = 20 +
     * round(50/200*400) = 120. The marker goes only onto the screen, not into a buffer, so the
     * next repaint replaces it.
     */
    public void drawHorizontalLine(double horizon)
    {
        Graphics g = getGraphics();
        double minDepth = getPanelOptions().getMinDepth();
        double maxDepth = getPanelOptions().getMaxDepth();
        int paintWidth = dim.width - leftMargin - rightMargin;
        int paintHeight = dim.height - topMargin - bottomMargin;
        g.setClip(leftMargin, topMargin, paintWidth, paintHeight);
        g.setColor(Color.white);
        g.setXORMode(Color.black);
        int y = topMargin +
            (int)Math.round((horizon - minDepth) / (maxDepth - minDepth) * paintHeight);
        if (oldHorizontalLine >= topMargin) {
            g.drawLine(leftMargin, oldHorizontalLine, leftMargin + paintWidth, oldHorizontalLine);
        }
        g.drawLine(leftMargin, y, leftMargin + paintWidth, y);
        oldHorizontalLine = y;
        g.setClip(0, 0, dim.width, dim.height);
        g.dispose();
    }

    /**
     * Whitens both buffers and switches back to the contour view. repaint only queues a paint, so
     * setting isGraph after it still takes effect in that paint.
     */
    public void clear()
    {
        if (imageTS != null) {
            Graphics2D g2d = imageTS.createGraphics();
            g2d.setColor(Color.white);
            g2d.fillRect(0, 0, dim.width, dim.height);
            g2d.dispose();
        }
        if (graphTS != null) {
            Graphics2D g2d = graphTS.createGraphics();
            g2d.setColor(Color.white);
            g2d.fillRect(0, 0, dim.width, dim.height);
            g2d.dispose();
        }
        repaint();
        isGraph = false;
    }

    /**
     * Switches back to the contour picture without erasing graphTS; the coming repaint covers the
     * on-screen marker, so its recorded row is dropped as well.
     */
    public void clearGraphTS()
    {
        isGraph = false;
        oldHorizontalLine = -1;
        repaint();
    }

    /**
     * Builds one grid point: x is the column's date in days since 1970 (milliseconds divided by
     * 86,400,000), y the layer's middle depth and z the value from the time series or the season
     * array, chosen by typeOfData.
     */
    private Point3d getPoint3dValue(int layer, int col)
    {
        double days = tdData.indexToDate(col).getTime() / (24.*60*60*1000);
        // Starts below Global.Empty so that a typeOfData other than 0 or 1 gives a point marked
        // missing.
        double value = Global.Empty - 1.;

        switch (typeOfData) {
            case 0:
                value = tdData.data[variable][layer][col];
                break;
            case 1:
                value = tdData.season[variable][layer][col];
                // Season slots are counted by floor, so a slot's middle lies half a period on.
                days = (tdData.indexToDate(col).getTime() + tdData.indexToDate(col + 1).getTime()) / (2 * 24.*60*60*1000);
                break;
            default:
        }
        return new Point3d(days, tdData.middleOfLayer(layer), value);
    }

 
    /**
     * Fills the grid in two passes: first each column down through depth with a spline over
     * (depth, value), then each layer across time with a spline over (days, value). The second
     * pass already sees the values filled by the first. Only interior indices are filled, so a
     * missing value in the first or last layer or column stays missing.
     */
    private Point3d[][] getData(int numLayers, int numColumns, double maxInterpolDistance)
    {
        Point3d[][] points = new Point3d[numLayers][numColumns];
        // Capacity covers the longer of the two grid directions plus two.
        Spline spl = new Spline(Math.max(numLayers, numColumns) + 2, Global.Empty);

        // y-coord's (layers) if missing - will be interpolated
        for (int col=0; col<numColumns; col++) {
            spl.clear();
            for (int layer=0; layer<numLayers; layer++) {
                points[layer][col] = getPoint3dValue(layer, col);
                spl.add(points[layer][col].y, points[layer][col].z);
            }
            spl.calcSpline(-1.);
            for (int layer=1; layer<numLayers-1; layer++) {
                // Only points still below Global.Empty are replaced; known values are kept.
                if (points[layer][col].z < Global.Empty) {
                    points[layer][col].z = spl.get(points[layer][col].y);
                }
            }
        }
        // x-coord's (time intervals) if missing - will be interpolated
        for (int layer=0; layer<numLayers; layer++) {
            spl.clear();
            for (int col=0; col<numColumns; col++) {
                spl.add(points[layer][col].x, points[layer][col].z);
            }
            spl.calcSpline(-1.);
            for (int col=1; col<numColumns-1; col++) {
                if (points[layer][col].z < Global.Empty) {
                    points[layer][col].z = spl.get(points[layer][col].x, maxInterpolDistance);
                }
            }
        }

        return points;
    }

    /**
     * Reads the value at (days, depth) for the mouse readout by bilinear interpolation: the first
     * column at or past x and the one before it, the first layer from minLayer at or below y and
     * the one above, then interpolation along time on both layers and along depth between the two
     * results. Outside the data range or depth range, or when a corner is missing, the result
     * stays below Global.Empty.
     */
    double getValue(double x, double y)
    {
        double res = Global.Empty - 1.;
        if (data != null && data.length > 0 && data[0].length > 0 &&
                x >= data[0][0].x && x <= data[0][nColumns-1].x &&
                y >= getPanelOptions().getMinDepth() && y <= getPanelOptions().getMaxDepth()) {  
            int cFront;
            for (cFront=0; cFront<nColumns; cFront++) {
                if (x <= data[0][cFront].x) break;
            }
            // When x lies past every column the last column is used.
            cFront = (cFront < nColumns ? cFront : nColumns - 1);
            int cBack = (cFront > 0 ? cFront - 1 : cFront);
            int lFront;
            // The search stops at maxLayer, so depths below that layer still take maxLayer as the
            // lower row.
            for (lFront=minLayer; lFront<maxLayer; lFront++) {
                if (y <= data[lFront][0].y) break;
            }
            int lBack = (lFront > 0 ? lFront - 1 : lFront);
            double maxInterpDistance = Double.MAX_VALUE;
            res = fInterpolated(
                fInterpolated(data[lBack][cBack].z, data[lBack][cFront].z,
                        x - data[lBack][cBack].x,
                        data[lBack][cFront].x - data[lBack][cBack].x,
                        maxInterpDistance),
                fInterpolated(data[lFront][cBack].z, data[lFront][cFront].z,
                        x - data[lFront][cBack].x,
                        data[lFront][cFront].x - data[lFront][cBack].x,
                        maxInterpDistance),
                y - data[lBack][cBack].y,
                data[lFront][cBack].y - data[lBack][cBack].y, Double.MAX_VALUE);
        }
        return res;
    }

    /**
     * Linear interpolation where coord is the offset from f1's position and distance the gap to
     * f2's; with f1 = 10, f2 = 20, coord 1 and distance 4 the result is 12.5. Either value
     * missing, coord outside 0..distance, a gap of at most 1e-5 or one beyond maxDistance gives a
     * result below Global.Empty.
     */
    double fInterpolated(double f1, double f2, double coord, double distance, double maxDistance)
    {
        double emptyCode = Global.Empty;
        double res = emptyCode - 1.;
        if (f1 > emptyCode && f2 > emptyCode && coord >= 0. &&
                coord <= distance && distance > 1.e-5 && distance <= maxDistance) {
            res = f1 + coord * (f2 - f1) / distance;
        }
        return res;
    }

    /**
     * Paints filled contours: each grid cell between two neighbouring columns and two neighbouring
     * layers from minLayer to maxLayer is split into triangles a-b-d and b-c-d, each triangle is
     * cut into bands one palette step tall, and each band is filled with the palette colour of its
     * lower bound. Cells with any missing corner stay white.
     */
    void drawTimeSeries(Graphics2D g, AffineTransform aft)
    {
        if (nColumns > 1) {
            Palette palette = getPanelOptions().getPalette();
            double fStep = getPanelOptions().getStepPalette();
            Point2D.Double p00 = new Point2D.Double(fromX, getPanelOptions().getMinDepth());
            Point2D.Double p11 = new Point2D.Double(toX, getPanelOptions().getMaxDepth());
            aft.transform(p00, p00);
            aft.transform(p11, p11);
            // The clip is the plot rectangle taken from the transformed corners; aftImage scales
            // depth with a positive factor, so p11 lies below p00.
            g.setClip((int)p00.x, (int)p00.y, (int)(p11.x-p00.x), (int)(p11.y-p00.y));

            // check if interpolation is OK
            double maxInterpDistance = Double.MAX_VALUE;
            for (int col=0; col<nColumns-1; col++) {
                if (data[0][col+1].x - data[0][col].x <= maxInterpDistance) {
                    // if interpolation is OK
                    for (int layer=minLayer; layer<maxLayer; layer++) {
                        Point3d a = data[layer][col],
                                b = data[layer][col+1],
                                c = data[layer+1][col+1],
                                d = data[layer+1][col];
                        if (a.z > Global.Empty && b.z > Global.Empty &&
                                c.z > Global.Empty && d.z > Global.Empty) {
                            Triangle3d[] triangles = {new Triangle3d(a, b, d, fStep), new Triangle3d(b, c, d, fStep)};
                            for (int k=0; k<2; k++) {
                                // The first band starts at the step multiple at or below zMin;
                                // with zMin 3.7 and step 0.5 the bands run from 3.5, 4.0 and so on
                                // until zMax is passed. The do-while draws at least one band even
                                // for a flat triangle.
                                double zCur = Math.floor(triangles[k].zMin / triangles[k].zStep) * triangles[k].zStep;
                                do {
                                    Vector polygon = triangles[k].getPolygon(zCur, zCur + triangles[k].zStep);
                                    int nPoints = polygon.size();
                                    if (nPoints >= 3) {
                                        // Consecutive equal points are dropped, so a band reduced
                                        // to fewer than three distinct points is not filled.
                                        Point2D[] xy = new Point2D[nPoints+1];
                                        int ixy = 0;
                                        for (int n=0; n<nPoints; n++) {
                                            Point3d curPoint = (Point3d)polygon.elementAt(n);
                                            Point2D.Double p = new Point2D.Double(curPoint.x, curPoint.y);
                                            if (ixy == 0 || !p.equals(xy[ixy - 1])) {
                                                xy[ixy ++] = p;
                                            }
                                        }
                                        if (ixy >= 3) {                                     
                                            aft.transform(xy, 0, xy, 0, ixy);
                                            Polygon pol = new Polygon();
                                            for (int i=0; i<ixy; i++) {
                                                pol.addPoint(
                                                    (int)Math.round(xy[i].getX()),
                                                    (int)Math.round(xy[i].getY()));
                                            }
                                            // The colour comes from the band's lower bound zCur.
                                            g.setColor(palette.getColorForFunction(zCur));
                                            g.fillPolygon(pol);
                                        }
                                    }
                                    zCur += triangles[k].zStep;
                                } while (zCur < triangles[k].zMax);
                            }
                        }
                    }
                }
            }
            g.setClip(0, 0, dim.width, dim.height);
            g.setColor(Color.black);
        }
    }

    /**
     * Draws up to three label rows under the plot: day numbers every incDay days, month names
     * centred between month ends, and years. incDay and incYear are the smallest steps whose pixel
     * width exceeds the width of "99" or "9999" plus 2. With a 600 px plot over 365 days (1.64 px
     * per day) and "99" 14 px wide, incDay becomes 10, so the day row is hidden.
     */
    private void drawTimeAxis(Graphics g)
    {
        GregorianCalendar cCur = new GregorianCalendar();
        FontMetrics fm = g.getFontMetrics();
        Date beginDate = new Date(Math.round(fromX * (24. * 60 * 60 * 1000)));
        Date endDate = new Date(Math.round(toX * (24. * 60 * 60 * 1000)));
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(endDate);
        // The end is moved to the last day of toX's year, so the month and year rows run on to the
        // year's end and the last year label has a full span.
        cal.set(cal.get(Calendar.YEAR), Calendar.DECEMBER, 31);
        endDate = cal.getTime();

        Date currentDate = beginDate, lastDate;
        int iStr, j, i, incDay = 1, incYear = 1;
        int iForm, lengthTick;
        String[] strForm = {"d", "MMM", "yyyy"};
        boolean[] drawTick = new boolean[] {true, true, true};
        boolean[] drawLabel = new boolean[] {true, true, true};
        SimpleDateFormat df = new SimpleDateFormat(strForm[0]);
        int paintWidth = dim.width - leftMargin - rightMargin;
        int paintHeight = dim.height - topMargin - bottomMargin;
        // Days between the two dates, used to get the pixel width of one day.
        int daysPeriod = dayDistance(beginDate, endDate);
        double dayWidth = (double)paintWidth / (double)daysPeriod;
        for (incDay=1; dayWidth*incDay < fm.stringWidth("99") + 2; incDay++);
        for (incYear=1; dayWidth*incYear*366. < fm.stringWidth("9999") + 2; incYear++);

        g.setColor(Color.black);

        // Day row only when days are labelled closer than every 5 days; month labels when a 31-day
        // month is wider than "M" plus 2 px; month ticks only without the day row and when a month
        // spans more than 4 px; years never in season mode; year ticks only without month labels.
        drawLabel[0] = incDay < 5;
        drawTick[0] = drawLabel[0];
        drawLabel[1] = dayWidth * 31. > fm.stringWidth("M") + 2;
        drawTick[1] = !drawLabel[0] && dayWidth * 31. > 4.;
        drawLabel[2] = !isSeason();
        drawTick[2] = drawLabel[2] && !drawLabel[1];
        // Starts one font height above the plot bottom; each shown row adds one height, so hidden
        // rows leave no gap.
        j = topMargin + paintHeight - fm.getHeight();
        for (iForm=0; iForm<=2; iForm++) {
            currentDate = beginDate;
            // Year labels start at mid-year when several years share a label, centred on that
            // tick, or at the year's end when each year is labelled, centred between the previous
            // and current year end.
            if (iForm == 2) {
                cCur.setTime(beginDate);
                if (incYear > 1) {
                    cCur.set(cCur.get(Calendar.YEAR), Calendar.JUNE, 30);
                } else {
                    cCur.set(cCur.get(Calendar.YEAR), Calendar.DECEMBER, 30);
                }
                currentDate = cCur.getTime();
            }
            lastDate = beginDate;
            j += drawLabel[iForm] ? fm.getHeight() : 0;
            lengthTick = 2;
            df = new SimpleDateFormat(strForm[iForm]);
            iStr = 0;
            while (endDate.after(currentDate)) {
                String str = df.format(currentDate);
                cCur.setTime(currentDate);
                i = 0;
                switch (iForm) {
                    case 0:
                        i = leftMargin + (int)Math.round(dayWidth * dayDistance(beginDate, currentDate));
                        iStr = i - (int)Math.round(fm.stringWidth(str) / 2.);
                        cCur.setTime(currentDate);
                        cCur.add(Calendar.DATE, incDay);
                        currentDate = cCur.getTime();
                        break;
                    case 1: {
                        // Moves to the month's last day, or to endDate if that comes first, which
                        // also turns month ticks off; the label is centred between the previous
                        // month end and this one. A month narrower than "MMM" shows only its first
                        // letter, and nothing when narrower than "M".
                        final int lastDay = cCur.getActualMaximum(Calendar.DAY_OF_MONTH);
                        cCur.set(cCur.get(Calendar.YEAR), cCur.get(Calendar.MONTH), lastDay);
                        if (endDate.before(cCur.getTime())) {
                            cCur.setTime(endDate);
                            drawTick[iForm] = false;
                        }
                        i = leftMargin + (int)Math.round(dayWidth * dayDistance(beginDate, cCur.getTime()));
                        final int iLast = leftMargin + (int)Math.round(dayWidth * dayDistance(beginDate, lastDate));
                        
                        if (lastDay * dayWidth < fm.stringWidth("MMM")) {
                            str = str.substring(0, 1);
                            if (i - iLast < fm.stringWidth("M")) {
                                str = "";
                            }
                        }
                        iStr = (i + iLast - fm.stringWidth(str)) / 2;
                        lastDate = cCur.getTime();
                        // Day 2 of the month plus the month's length lands on day 2 of the next
                        // month, e.g. day 2 of a 31-day month plus 31 days.
                        cCur.set(cCur.get(Calendar.YEAR), cCur.get(Calendar.MONTH), 2);
                        currentDate = cCur.getTime();
                        cCur.setTime(currentDate);
                        cCur.add(Calendar.DATE, lastDay);
                        currentDate = cCur.getTime();
                        break;
                    }
                    case 2: {
                        if (endDate.before(cCur.getTime())) {
                            cCur.setTime(endDate);
                            drawTick[iForm] = false;
                        }
                        final int iLast = leftMargin + (int)Math.round(dayWidth * dayDistance(beginDate, lastDate));
                        i = leftMargin + (int)Math.round(dayWidth * dayDistance(beginDate, cCur.getTime()));
                        // Year ticks are 4 px long, day and month ticks 2 px.
                        lengthTick = 4;
                        if (incYear > 1) {
                            iStr = i - fm.stringWidth(str) / 2;
                        } else {
                            iStr = (i + iLast - fm.stringWidth(str))/2;
                        }
                        lastDate = currentDate;
                        for (int iYear=0; iYear<incYear; iYear++) {
                            cCur.add(Calendar.YEAR, 1);
                        }
                        currentDate = cCur.getTime();
                        break;
                    }
                }
                if (drawTick[iForm]) {
                    g.drawLine(i, topMargin + paintHeight, i, topMargin + paintHeight + lengthTick);
                }
                if (drawLabel[iForm]) {
                    g.drawString(str, iStr, j + fm.getMaxAscent());
                }
            }
        }
    }

    /**
     * Days from dBegin to dCur, one less than the inclusive count, so the same day gives 0 and two
     * days later gives 2. A dCur in an earlier year than dBegin gives -1.
     */
    private int dayDistance(Date dBegin, Date dCur)
    {
        return dayDistance(dBegin, dCur, false) - 1;
    }

    /**
     * Counts days inclusive of both ends. Across years it adds the rest of dBegin's year, each
     * whole year between (366 for leap years) and dCur's day of year: from day 364 of a 365-day
     * year to day 2 of the next, 365 - 364 + 1 + 2 = 4. In annual mode only days of year are
     * compared, wrapping through the year end when dCur's day comes earlier.
     */
    private int dayDistance(Date dBegin, Date dCur, boolean annual)
    {
        Calendar cBegin = new GregorianCalendar();
        Calendar cCur = new GregorianCalendar();
        int distance = 0, iStart;
        cBegin.setTime(dBegin);
        cCur.setTime(dCur);
        if (annual) {
            distance = cCur.get(Calendar.DAY_OF_YEAR) - cBegin.get(Calendar.DAY_OF_YEAR);
            distance += (distance >= 0 ? 1 : cBegin.getActualMaximum(Calendar.DAY_OF_YEAR) + 1);
        } else {
            final int yearBegin = cBegin.get(Calendar.YEAR);
            final int yearCur = cCur.get(Calendar.YEAR);
            if (yearCur > yearBegin) {
                distance = cBegin.getActualMaximum(Calendar.DAY_OF_YEAR)
                    - cBegin.get(Calendar.DAY_OF_YEAR) + 1;
                for (iStart=yearBegin+1; iStart<yearCur; iStart++) {
                    distance += ((GregorianCalendar)cBegin).isLeapYear(iStart) ? 366 : 365;
                }
                distance += cCur.get(Calendar.DAY_OF_YEAR);
            } else if (yearCur == yearBegin) {
                distance = cCur.get(Calendar.DAY_OF_YEAR) - cBegin.get(Calendar.DAY_OF_YEAR) + 1;
            }
        }
        return distance;
    }

    /**
     * Labels depth at multiples of a step from the table, with a 2 px tick left of xzero and the
     * number right-aligned 5 px further left, vertically centred on the tick.
     */
    private void drawDepthAxis(Graphics2D g, AffineTransform aft, double xzero, Color color)
    {
        double minDepth = getPanelOptions().getMinDepth();
        double maxDepth = getPanelOptions().getMaxDepth();
        DecimalFormat df = new DecimalFormat("0");
        AffineTransform tx = AffineTransform.getRotateInstance(0.);
        FontRenderContext frc = new FontRenderContext(tx, true, true);
        Font f = g.getFont();
        f = new Font(f.getName(), f.getStyle(), f.getSize());

        double[] step = {1., 5., 10., 20., 50., 100., 200., 500., 1000.};
        int iStep = 0;
        TextLayout tl = new TextLayout(df.format(99.9), f, frc);
        Rectangle2D rec = tl.getBounds();
        Point2D.Double p = new Point2D.Double(xzero, minDepth); 
        aft.transform(p, p);
        Point2D.Double p1 = new Point2D.Double(xzero, maxDepth); 
        aft.transform(p1, p1);
        // Picks the smallest table step whose tick count fits the height at 1.5 label heights per
        // tick. For depths 0..250 over 200 px with 10 px labels, at most 14 ticks fit: step 10
        // gives 25, step 20 gives 13. A range needing more than step 1000 stops at step 1000.
        while (iStep < step.length - 1 && Math.ceil((maxDepth-minDepth) / step[iStep]) > 
                Math.ceil((p1.y - p.y)/(1.5 * rec.getHeight()))) {
            iStep++;
        }
        g.setColor(color);        
        // Starts at the step multiple at or below minDepth and skips values above it: minDepth 13
        // with step 10 starts at 10, skips it and labels 20, 30 and so on.
        for (double val=Math.floor(minDepth / step[iStep]) * step[iStep]; val<=maxDepth; val+=step[iStep]) {
            if (val >= minDepth) {
                p = new Point2D.Double(xzero, val);
                aft.transform(p, p);
                tl = new TextLayout(df.format(val), f, frc);
                rec = tl.getBounds();
                g.drawLine((int)p.x, (int)p.y, (int)p.x-2, (int)p.y);
                tl.draw(g, (float)(p.x - rec.getWidth() - 5.),
                    (float)(p.y - rec.getMinY() - rec.getHeight()/2.));
            }
        }
    }

    /**
     * Paints the palette bar in the right margin from fMax at the plot top to fMin at the bottom,
     * one band per palette step coloured for the band's middle value. Bands are labelled every
     * incLabel bands, where incLabel is the smallest count whose bands span at least two label
     * heights: 20 px bands with 12 px labels give incLabel 2.
     */
    private void drawPalette(Graphics2D g, AffineTransform aft, double xzero)
    {
        double minDepth = getPanelOptions().getMinDepth();
        double maxDepth = getPanelOptions().getMaxDepth();
        double fMin = getPanelOptions().getMinPaletteAligned();
        double fStep = getPanelOptions().getStepPalette();
        double fMax = getPanelOptions().getMaxPaletteAligned();
        Palette palette = getPanelOptions().getPalette();

        DecimalFormat df = new DecimalFormat("0.00");
        AffineTransform tx = AffineTransform.getRotateInstance(0.);
        FontRenderContext frc = new FontRenderContext(tx, true, true);
        Font ft = g.getFont();
        ft = new Font(ft.getName(), ft.getStyle(), ft.getSize());

        TextLayout tl = new TextLayout(df.format(999.99), ft, frc);
        Rectangle2D rec = tl.getBounds();
        Point2D.Double p = new Point2D.Double(xzero, minDepth); 
        aft.transform(p, p);
        Point2D.Double p1 = new Point2D.Double(xzero, maxDepth); 
        aft.transform(p1, p1);
        int incLabel = 1;
        for (int i=1; i * (p1.y - p.y)*fStep / (fMax - fMin) < 2.*rec.getHeight(); i++) {
            incLabel ++;
        }
        int iLabel = incLabel/2, jNext = (int)p.y,
            xCoord = (int)(p.x + rec.getWidth()), scaleWidth = dim.width - xCoord - 10;
        // Stopping half a step above fMin keeps rounding drift in f from adding one more band.
        for (double f=fMax; f > fMin+0.5*fStep; f-=fStep) {
            int j = jNext;
            // Lower edge of the band from f down to f - fStep, mapped linearly from fMax at p.y to
            // fMin at p1.y.
            jNext = (int)(p.y + (p1.y - p.y)*(f - fMax - fStep)/(fMin - fMax));
            g.setColor(palette.getColorForFunction(f - 0.5*fStep));
            g.fillRect(xCoord, j, scaleWidth, jNext - j);
            if (iLabel == incLabel) {
                iLabel = 0;
                String str = df.format(f);
                tl = new TextLayout(str, ft, frc);
                rec = tl.getBounds();
                int i = (int)(xCoord - rec.getWidth() - 3.);
                g.setColor(Color.black);
                tl.draw(g, i, (float)(j + rec.getHeight()/2.));
                // The tick is XOR drawn so it shows against any band colour.
                g.setXORMode(Color.white);
                g.drawLine(xCoord+1, j, xCoord+3, j);
                g.setPaintMode();
            }
            iLabel ++;
        }
    }

    /**
     * Labels the value axis of the line graph. The wanted step is the value range divided by how
     * many 1.75-label-height slots fit the height; binarySearch's insertion point picks the first
     * table entry not below it, capped at 1000. For values 0 to 20 over 400 px with 10 px labels,
     * 22.9 slots give 0.875 and so step 1.
     */
    private void drawFunctionAxis(Graphics2D g, AffineTransform aft, double xzero,
        double fMin, double fMax)
    {
        double[] fSteps = {0.1, 0.2, 0.5, 1., 2., 5., 10., 20., 50., 100., 200., 500., 1000.};

        DecimalFormat df = new DecimalFormat("0.0");
        AffineTransform tx = AffineTransform.getRotateInstance(0.);
        FontRenderContext frc = new FontRenderContext(tx, true, true);
        Font ft = g.getFont();
        ft = new Font(ft.getName(), ft.getStyle(), ft.getSize());

        TextLayout tl = new TextLayout(df.format(999.99), ft, frc);
        Rectangle2D rec = tl.getBounds();
        Point2D.Double p = new Point2D.Double(xzero, fMin); 
        aft.transform(p, p);
        Point2D.Double p1 = new Point2D.Double(xzero, fMax); 
        aft.transform(p1, p1);
        // aftGraph scales values with a negative factor, so p.y (fMin) lies below p1.y and the
        // difference is positive.
        double fStep = (fMax - fMin) / ((p.y - p1.y)/(1.75*rec.getHeight()));
        int iStep = Arrays.binarySearch(fSteps, fStep);
        iStep = iStep < 0 ? -iStep - 1 : iStep;
        iStep = iStep >= fSteps.length ? fSteps.length - 1 : iStep;
        fStep = fSteps[iStep];
        // Whole steps are printed without decimals.
        if (fStep > 0.999) {
            df = new DecimalFormat("0");
        }

        fMin = Math.floor(fMin / fStep) * fStep;
        fMax = Math.ceil(fMax / fStep) * fStep;
        int xCoord = (int)Math.round(p.x);
        // The range is widened to step multiples and its two ends are left unlabelled.
        for (double f=fMin + fStep; f<=fMax - fStep; f+=fStep) {
            p.x = xzero;
            p.y = f;
            aft.transform(p, p);
            String str = df.format(f);
            tl = new TextLayout(str, ft, frc);
            rec = tl.getBounds();
            int i = (int)Math.round(xCoord - rec.getWidth() - 3.);
            int j = (int)Math.round(p.y);
            g.setColor(Color.black);
            tl.draw(g, i, (float)(j + rec.getHeight()/2.));
            g.setXORMode(Color.white);
            g.drawLine(xCoord+1, j, xCoord+3, j);
            g.setPaintMode();
        }
    }

    /////////////////////////////////////////////
    // class that describes triangle in 3d-space
    /////////////////////////////////////////////

    class Triangle3d
    {
        /**
         * Holds the three corners, then every point where an edge crosses a level at a step
         * multiple strictly between zMin and zMax.
         */
        Vector<Point3d> heap = new Vector<Point3d>(100);
        double zMin, zMax;
        double zStep;

        /**
         * For each step multiple from the one at or above zMin up to below zMax, adds the crossing
         * points of all three edges. With corner values 1.2, 2.7 and 3.1 and step 1, levels 2 and
         * 3 are cut.
         */
        Triangle3d(Point3d A, Point3d B, Point3d C, double zStep)
        {
            heap.removeAllElements();
            heap.addElement(A);
            heap.addElement(B);
            heap.addElement(C);
            this.zStep = zStep;
            zMin = Math.min(A.z, Math.min(B.z, C.z));
            zMax = Math.max(A.z, Math.max(B.z, C.z));
            double z = Math.ceil(zMin / zStep) * zStep;
            while (z < zMax) {
                LineIntersectPlaneZconst(A, B, z);
                LineIntersectPlaneZconst(A, C, z);
                LineIntersectPlaneZconst(B, C, z);
                z += zStep;
            }
        }

        /**
         * Finds t along A to B where z equals zConst and adds that point only for 0 < t < 1, so
         * corners already in the heap are not added twice. An edge of constant z gets t = -99.9
         * and adds nothing. With A.z 1, B.z 3 and zConst 2 the point is the edge's midpoint.
         */
        void LineIntersectPlaneZconst(Point3d A, Point3d B, double zConst)
        {
            double sx = B.x - A.x;
            double sy = B.y - A.y;
            double sz = B.z - A.z;
            double t = Math.abs(sz) > 0 ? (zConst - A.z) / sz : -99.9;
            if (t > 0. && t < 1.) {
                heap.addElement(new Point3d(A.x + sx*t, A.y + sy*t, A.z + sz*t));
            }
        }

        /**
         * Sign test in the x-y plane: the expression equals the cross product of (p2 - p1) and (p
         * - p1), true only for points strictly on one side, false for the other side and for
         * points on the line.
         */
        boolean PointPosition(Point3d p1, Point3d p2, Point3d p)
        {
            double a = -(p2.y - p1.y);
            double b = p2.x - p1.x;
            double c = -(a*p1.x + b*p1.y);

            return (a * p.x + b * p.y + c > 0);
        }

        /**
         * Gathers the heap points with z in the band (1e-10 tolerance at both ends), i.e. corners
         * and crossings bounding the triangle's part in the band, which comes out convex because
         * the triangle is flat. The points arrive unordered, so for more than three it walks the
         * boundary: for each position it finds a later point with all others on one side of the
         * line between them and swaps it in next.
         */
        public Vector getPolygon(double zBegin, double zEnd)
        {
            Vector<Point3d> polygon = new Vector<Point3d>();
            double zero = 1.e-10;
            for (int i=0; i<heap.size(); i++) {
                Point3d p = heap.elementAt(i); 
                if ((p.z > zBegin - zero) && (p.z < zEnd + zero)) {
                    polygon.addElement(p);
                }
            }

            int n = polygon.size();
            if (n > 3) {
                for (int iOK=0; iOK<n-2; iOK++) {
                    for (int i=iOK+1; i<n; i++) {
                        boolean pointPos = true, OK = true;
                        boolean first = true;
                        for (int j=0; j<n && OK; j++) {
                            if (j != iOK && j != i) {
                                if (first) {
                                    pointPos = PointPosition(polygon.elementAt(iOK),
                                        polygon.elementAt(i),
                                        polygon.elementAt(j));
                                    first = false;
                                } else {
                                    OK = (pointPos == PointPosition(
                                        polygon.elementAt(iOK),
                                        polygon.elementAt(i),
                                        polygon.elementAt(j)));
                                }
                            }
                        }
                        // iOK to i is a boundary edge, so i becomes the next corner.
                        if (OK) {
                            // change iOK + 1 vs i
                            Point3d tempPoint = polygon.elementAt(iOK+1);
                            polygon.setElementAt(polygon.elementAt(i), iOK + 1);
                            polygon.setElementAt(tempPoint, i);
                            break;
                        }
                    }
                }
            }

            return polygon;
        }
    }

    /**
     * Only graphTS is dropped; update then rebuilds both buffers at the new size and redraws the
     * contour picture if one was asked for.
     */
    void this_componentResized(ComponentEvent e)
    {
        graphTS = null;
        repaint();
    }

    /**
     * Inside the plot rectangle, maps the cursor back to data coordinates through the transform of
     * the shown view. The graph view shows the date and the value at the cursor height; the
     * contour view shows date, depth and the interpolated value, unless that value is missing.
     * Elsewhere the status line gets a single space.
     */
    void this_mouseMoved(MouseEvent e)
    {
        String res = " ";
        int x = e.getX(), y = e.getY();
        if (x > leftMargin && x < dim.width - rightMargin &&
                y > topMargin && y < dim.height - bottomMargin) {
            DecimalFormat df2 = new DecimalFormat(" 0.00");
            DecimalFormat df1 = new DecimalFormat(" 0.0");
            Point2D.Float p = new Point2D.Float(x, y);
            AffineTransform aft = (isGraph ? aftGraph : aftImage);
            if (aft != null) {
                try {
                    aft.inverseTransform(p, p);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (isGraph) {
                    res = getDateLabel(p.x) +
                        " " + tdData.tdMetadataList.get(variable).getName() +
                        "=" + df2.format(p.y) + " " +
                        tdData.tdMetadataList.get(variable).getUnit();
                } else {
                    double val = getValue(p.x, p.y);
                    if (val > Global.Empty) {
                        res = getDateLabel(p.x) +
                            df1.format(p.y) + "m " +
                            tdData.tdMetadataList.get(variable).getName() +
                            "=" + df2.format(val) + " " +
                            tdData.tdMetadataList.get(variable).getUnit(); 
                    }
                }
            }
        }
        Global.setStatusLine(res);
    }

    /**
     * Turns days since 1970 into a date label; season mode leaves out the year. With no columns
     * the label is a single space.
     */
    private String getDateLabel(double x)
    {
        String res = " ";
        if (nColumns > 0) {
            Date date = new Date(Math.round(x * (24. * 60 * 60 * 1000)));
            SimpleDateFormat df = null;
            df = new SimpleDateFormat(isSeason() ? "MMM, dd" : "yyyy-MM-dd");
            res = df.format(date);
        }
        return res;
    }

    /**
     * Clears the status line when the cursor leaves the panel.
     */
    void this_mouseExited(MouseEvent e)
    {
        Global.setStatusLine(" ");
    }

	/**
	 * Returns the grid itself, so changes made through it change what the next drawing shows.
	 */
	public Point3d[][] getData() {
		return data;
	}
    
    /**
     * Builds aftImage: scale by pixels per day and per metre after shifting the origin to (fromX,
     * minDepth), then move by the margins, so minDepth sits at the plot top. aftGraph is built the
     * same way over the palette range with a negative y scale, which puts the palette maximum at
     * the top; drawGraphTS later rebuilds it from its own range. The transforms must exist before
     * drawImageTS, and the slider range is then reset to the rounded depth range.
     */
    public void redrawTSGraphic()
    {
        isDrawn = true;
        // Without a size from the first paint nothing can be drawn yet; that paint draws.
        if (dim == null) return;
        clear();
        double scaleX = (dim.width - leftMargin - rightMargin) / (toX - fromX);
        double scaleY = (dim.height - topMargin - bottomMargin) /
            (getPanelOptions().getMaxDepth() -
                getPanelOptions().getMinDepth());
        AffineTransform aft = new AffineTransform();
        aft.setToScale(scaleX, scaleY);
        aft.translate(-fromX, -getPanelOptions().getMinDepth());
        aftImage = new AffineTransform();
        aftImage.setToTranslation(leftMargin, topMargin);
        aftImage.concatenate(aft);

        scaleY = (dim.height-topMargin-bottomMargin) /
            (getPanelOptions().getMinPalette() -
            getPanelOptions().getMaxPalette());
        aft.setToIdentity();
        aft.setToScale(scaleX, scaleY);
        aft.translate(-fromX, -getPanelOptions().getMaxPalette());
        aftGraph = new AffineTransform();
        aftGraph.setToTranslation(leftMargin, topMargin);
        aftGraph.concatenate(aft);

        drawImageTS();
        int minDepth = (int)Math.round(getPanelOptions().getMinDepth());
        int maxDepth = (int)Math.round(getPanelOptions().getMaxDepth());
        getSliderTS().setEnabled(false);
        getSliderTS().setMinimum(minDepth);
        getSliderTS().setValue(minDepth);
        getSliderTS().setMaximum(maxDepth);
        getSliderTS().setEnabled(true);
    }

    /**
     * Prepares a buffer: white fill (graphTS's size, which equals imageTS's), plot frame, header
     * and time axis. A horizon of 0 or more marks the graph view, a negative one the contour view.
     */
    private void drawFrame(Graphics2D g2d, double horizon)
    {
        final int paintWidth = dim.width - leftMargin - rightMargin;
        final int paintHeight = dim.height - topMargin - bottomMargin;
        g2d.setColor(Color.white);
        if (graphTS != null) {
            g2d.fillRect(0, 0, graphTS.getWidth(), graphTS.getHeight());
        }
        g2d.setColor(Color.black);
        g2d.drawRect(leftMargin, topMargin, paintWidth, paintHeight);
        drawHeader(g2d, horizon);
        drawTimeAxis(g2d);
        isGraph = (horizon >= 0.);
    }

    /**
     * Draws the contour picture only when there are at least two columns and two layers. For
     * depths rising with layer index, minLayer is the deepest layer above the range and maxLayer
     * the shallowest below it: depths 5, 15, 25, 35, 45 with range 10 to 30 give layers 0 to 3,
     * and the clip trims the cells to the range.
     */
    private void drawImageTS()
    {
        if (nColumns > 1 && nLayers > 1) {
            // restrict drawn layers to the selected depth range
            minLayer = 0;
            maxLayer = nLayers - 1;
            for (int i=0; i<nLayers; i++) {
                final double h = data[i][0].y;
                if (h < getPanelOptions().getMinDepth()) {
                    minLayer = Math.max(minLayer, i);
                } else if (h > getPanelOptions().getMaxDepth()) {
                    maxLayer = Math.min(maxLayer, i);
                }
            }

            Graphics2D g2d = imageTS.createGraphics();
 
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            drawFrame(g2d, -1.);
            // Palette bar at the right edge (toX), depth labels at the left edge (fromX).
            drawPalette(g2d, aftImage, toX);
            drawDepthAxis(g2d, aftImage, fromX, Color.black);

            drawTimeSeries(g2d, aftImage);
            g2d.dispose();

            if (isVisible()) {
                repaint();
            }
        }
    }

    /**
     * Draws the line graph for the layer holding the given depth. The value range comes from every
     * grid point above -98, all layers included, and is widened by about 1% at each end, or taken
     * from the palette range if the options say so. Each segment between two neighbouring columns
     * is drawn only when both values are present, so gaps break the line. If no range is found,
     * only frame and header are drawn. graphTS must exist, so a paint must have run.
     */
    public void drawGraphTS(double horizon)
    {
        // draw horizontal
        int layer = tdData.indexLayer(horizon);
        Graphics2D g2d = graphTS.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        drawFrame(g2d, horizon);
        // find minimum & maximum
        double yMin = Double.MAX_VALUE, yMax = -Double.MAX_VALUE;
        for (int i=0; i<data.length; i++) {
            final Point3d[] column = data[i];
            for (Point3d p : column) {
                if (p.z > -98.) {
                    yMin = Math.min(yMin, p.z);
                    yMax = Math.max(yMax, p.z);
                }
            }
        }
        // autoscale y-axis values
        if (yMin < yMax) {
            if (getPanelOptions().useRealMinMaxPaletteValues()) {
                yMin = yMin - 0.01 * (yMax - yMin) ;
                yMax = yMax + 0.01 * (yMax - yMin) ;
            } else {
                yMin = getPanelOptions().getMinPalette();
                yMax = getPanelOptions().getMaxPalette();
            }
            double scaleX = (dim.width - leftMargin - rightMargin) / (toX - fromX);
            double scaleY = (dim.height - topMargin - bottomMargin) / (yMin - yMax);
            AffineTransform aft = new AffineTransform();
            aft.setToScale(scaleX, scaleY);
            aft.translate(-fromX, -yMax);
            aftGraph = new AffineTransform();
            aftGraph.setToTranslation(leftMargin, topMargin);
            aftGraph.concatenate(aft);
            drawFunctionAxis(g2d, aftGraph, fromX, yMin, yMax);
            // draw graph-TS line
            g2d.setClip(leftMargin, topMargin,
                dim.width - leftMargin - rightMargin, dim.height - topMargin - bottomMargin);
            // The path is built in days and values, then moved to pixels by aftGraph in one step.
            GeneralPath gp = new GeneralPath();
            for (int col=0; col<nColumns-1; col++) {
                double x1 = data[layer][col].x;
                double y1 = data[layer][col].z;
                double x2 = data[layer][col+1].x;
                double y2 = data[layer][col+1].z;
                if (y1 > Global.Empty && y2 > Global.Empty) {
                    gp.moveTo((float)x1, (float)y1);
                    gp.lineTo((float)x2, (float)y2);

                }
            }
            g2d.setColor(Utilities.getHTMLColor(dataColor));
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setStroke(Utilities.getStroke(lineDataWidth, 0));
            gp.transform(aftGraph);
            g2d.draw(gp);
            g2d.setStroke(new BasicStroke());
            g2d.setPaintMode();
            g2d.setClip(0, 0, dim.width, dim.height);
            g2d.setColor(Color.black);
            if (typeOfData == 1) {
                // if season - draw boxes
                drawBoxes(g2d, layer);
            }
        }
        g2d.dispose();
        repaint();
    }

    /**
     * Writes the centred title: variable name, basin, year span and, in the graph view, the
     * horizon. An end year sharing its first two digits with the begin year keeps only its last
     * two digits.
     */
    private void drawHeader(Graphics g, double horizon)
    {
        String header = tdData.tdMetadataList.get(variable).getName() + ", " + 
            tdData.getBasinName();
        SimpleDateFormat df = new SimpleDateFormat("yyyy");
        final String begin = df.format(tdData.getFromDate().getTime());
        String end = df.format(tdData.getToDate().getTime());
        if (end.startsWith(begin.substring(0, 2))) {
            end = end.substring(2);
        }
        header += String.format(" (%s-%s)", begin, end);
        if (horizon >= 0.) {
            header += ", Horizon " + horizon + "m";
        }
        FontMetrics fm = g.getFontMetrics();
        g.setColor(Color.black);
        g.drawString(header, (dim.width - fm.stringWidth(header))/2, fm.getMaxAscent());
    }

    /**
     * Creates the depth slider once: vertical and inverted so its minimum sits at the top like the
     * shallowest depth. Each change moves the XOR marker and updates its tooltip and status hint;
     * a press returns to the contour view; a release below the minimum snaps the depth to the
     * middle of its layer, draws that layer's graph and moves the slider to the snapped value.
     */
    public JSlider getSliderTS()
    {
        if (sliderTS == null) {
            sliderTS = new JSlider(JSlider.VERTICAL, 0, 100, 0);
            sliderTS.setInverted(true);
            sliderTS.setEnabled(false);
            sliderTS.addChangeListener(new ChangeListener() {
               public void stateChanged(ChangeEvent e) {
                    drawHorizontalLine(sliderTS.getValue());
                    sliderTS.setToolTipText(sliderTS.getValue() + "m");
                    switch (typeOfData) {
                        case 0:
                            Global.setStatusLine(Global.getTip("baltsem.timeseries.data.graph"));
                            break;
                        case 1:
                            Global.setStatusLine(Global.getTip("baltsem.timeseries.season.boxes"));
                            break;
                        default:
                    }
                }
            });
            sliderTS.addMouseListener(new MouseListener() {
                public void mouseExited(MouseEvent e) {
                }
 
                public void mouseEntered(MouseEvent e) {
                }
 
                public void mouseReleased(MouseEvent e) {
                    int depth = sliderTS.getValue();
                    if (tdData != null && depth > sliderTS.getMinimum()) {
                        removeHorizontalLine();
                        // The snapped depth is rounded to whole metres because the slider holds
                        // ints.
                        depth = (int)Math.round(
                            tdData.middleOfLayer((double)depth));
                        drawGraphTS(depth);
                        sliderTS.setValue(depth);
                    }
                }
 
                public void mousePressed(MouseEvent e) {
                    clearGraphTS();
                }
 
                public void mouseClicked(MouseEvent e) {
                }
            });
        }
        return sliderTS;
    }
 
    private boolean isSeason()
    {
        return typeOfData == 1;
    }

    /**
     * Stores the source and rebuilds the grid, but draws nothing; the pictures change only when
     * redrawTSGraphic or drawGraphTS runs. Dates become whole days by integer division of
     * milliseconds. In season mode the span is one 365.25-day year less one time step, so a 30-day
     * step gives toX = fromX + 335.25, and there is one column per point of the year. lastLayer 0
     * or less gives no layers.
     */
    public void setData(TimeDepthData tdData, int variable, int typeOfData)
    {
        this.tdData = tdData;
        this.variable = variable;
        this.typeOfData = typeOfData;
        fromX = tdData.getFromDate().getTime() / 86400000L;
        toX = tdData.getToDate().getTime() / 86400000L;
        if (isSeason()) {
            toX = fromX + 365.25 - tdData.timeStep / 86400000L;
        }
        switch (typeOfData) {
            case 0:
                nColumns = tdData.nColumns;
                break;
            case 1:
                nColumns = tdData.getPointsPerYear();
                break;
            default:
        }
        nLayers = tdData.lastLayer > 0 ? tdData.lastLayer + 1 : 0;
        data = getData(nLayers, nColumns, Double.MAX_VALUE);
    }

    /**
     * Rebuilds the grid for another variable, keeping the source and data type.
     */
    public void setVariable(int iVar)
    {
        variable = iVar;
        setData(tdData, iVar, typeOfData);
    }

    /**
     * Draws one box for each entry of the summary arrays at this layer. Centres run from fromX -
     * halfStep + meanMonth/2 in even steps to toX - meanMonth/2 at k = 11; meanMonth is 365.25 /
     * 12 days.
     */
    void drawBoxes(Graphics2D g, int layer)
    {
            g.setClip(leftMargin, topMargin,
                dim.width - leftMargin - rightMargin, dim.height - topMargin - bottomMargin);
            g.setColor(Color.black);
            double halfStep = 0.5 * tdData.timeStep / (24.*60*60*1000);
            double meanMonth = 30.4375;
            for (int k=0; k<tdData.m0[0][0].length; k++) {
                double days = fromX - halfStep + 0.5 * meanMonth +
                    k * ((toX - fromX + halfStep - meanMonth) / 11.);
                drawBoxAndWhiskers(g, aftGraph, meanMonth, days,
                    tdData.m0[variable][layer][k],
                    tdData.m100[variable][layer][k], tdData.m25[variable][layer][k],
                    tdData.m50[variable][layer][k], tdData.m75[variable][layer][k]);
            }
            g.setPaintMode();
            g.setClip(0, 0, dim.width, dim.height);
    }

    /**
     * The glyph is half as wide as averagingInterval days in pixels: 30.4375 days at 1.6 px per
     * day give width 24, halfWidth 12 and caps 6 px each side. The box spans m25 to m75 with an
     * m50 line and whiskers to min and max. aftGraph's y scale is negative, so f25 lies below f75
     * and the box height is positive. Nothing is drawn unless max exceeds min.
     */
    void drawBoxAndWhiskers(Graphics2D g, AffineTransform aft, double averagingInterval,
            double xDay, double min, double max, double m25, double m50, double m75)
    {
        Point2D.Double p = new Point2D.Double(xDay + averagingInterval, min);
        Point2D.Double pMin = new Point2D.Double(xDay, min);
        Point2D.Double p25 = new Point2D.Double(xDay, m25);
        Point2D.Double p50 = new Point2D.Double(xDay, m50);
        Point2D.Double p75 = new Point2D.Double(xDay, m75);
        Point2D.Double pMax = new Point2D.Double(xDay, max);
        aft.transform(p, p);
        aft.transform(pMin, pMin);
        aft.transform(p25, p25);
        aft.transform(p50, p50);
        aft.transform(p75, p75);
        aft.transform(pMax, pMax);
        final int width = (int)Math.round(0.5 * (p.x - pMin.x));
        final int halfWidth = width / 2;
        final int quarterWidth = width / 4;
        final int x = (int)Math.round(pMin.x);
        final int fMin = (int)Math.round(pMin.y);
        final int f25 = (int)Math.round(p25.y);
        final int f50 = (int)Math.round(p50.y);
        final int f75 = (int)Math.round(p75.y);
        final int fMax = (int)Math.round(pMax.y);
        if (max > min) {
            // draw box
            g.drawRect(x - halfWidth, f75, width, f25 - f75);
            g.drawLine(x - halfWidth, f50, x + halfWidth, f50);
            // draw whiskers
            g.drawLine(x, f75, x, fMax);
            g.drawLine(x, f25, x, fMin);
            g.drawLine(x - quarterWidth, fMax, x + quarterWidth, fMax);
            g.drawLine(x - quarterWidth, fMin, x + quarterWidth, fMin);
        }
    }
}
