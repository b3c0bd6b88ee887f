package mare.marinedata;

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

import portal.Hydrography;

/**
 * Contains common functionality for drawing data using <code>Graphics2D</code>.
 * 
 */
public class TimeSeriesGraph extends JPanel
{
    public static final int leftMargin = 35;
    public static final int rightMargin = 70;
    public static final int topMargin = 20;
    public static final int bottomMargin = 50;
    public static int halfThumbHeight = 7;
    /**
     * Pixel row of the XOR line on screen; -1 means none.
     */
    private int oldHorizontalLine = -1;

    private BufferedImage imageTS = null;
    private BufferedImage graphTS = null;
    /** Set once the depth image is asked for, so that the buffers a paint rebuilds get it drawn again. */
    private boolean isDrawn = false;

    private String dataColor = "chocolate";
    private float lineDataWidth = 1.5f;
    private boolean isGraph = false;

    Dimension dim = null;
    AffineTransform aftImage = null;
    AffineTransform aftGraph = null;
    // Prepared data, set in setData().
    Point3d data[][] = null;
    Hydrography hydro = null;
    int variable, minLayer, maxLayer;
    int nColumns, nLayers; // number of columns and layers in "data"
    int typeOfData = 0;
    /**
     * Displayed time range in days since the epoch.
     */
    double fromX, toX;
    JSlider sliderTS = null;

    /**
     * Helper class: option dialog panel for the case of time series data.
     * Initialized lazily.
     * 
     * @see TimeSeriesGraph#getPanelOptions()
     */
    private TimeSeriesOptions panelOptions = null;

    public TimeSeriesGraph()
    {
        initializePanel();
    }

    /**
     * Initializes this panel and its listeners.
     */
    private void initializePanel()
    {
        this.setLayout(new BorderLayout());
        this.addMouseMotionListener(new MouseMotionAdapter()
        {
            public void mouseMoved(MouseEvent e)
            {
                TimeSeriesGraph.this.this_mouseMoved(e);
            }
        });
        this.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
            }

            public void mouseExited(MouseEvent e)
            {
                TimeSeriesGraph.this.this_mouseExited(e);
            }
        });
        this.addComponentListener(new ComponentAdapter()
        {
            public void componentResized(ComponentEvent e)
            {
                TimeSeriesGraph.this.this_componentResized(e);
            }
        });
    }

    /**
     * Creates a specialized tooltip for this panel.
     */
    public JToolTip createToolTip()
    {
        return new MyToolTip();
    }

    /**
     * Calls the <code>update</code> method.
     */
    public void paint(Graphics g)
    {
        // Painting goes through update(), so Swing does not clear the background first. The buffer
        // covers the whole panel.
        update(g);
    }

    /**
     * Prepares this panel to be ready to be drawn on, then draws it.
     * 
     * @param g the specified graphics context.
     */
    public void update(Graphics g)
    {
        // Both buffers are rebuilt, filled white, at the current size when either is missing. A
        // resize clears graphTS, so the next paint replaces both, and the depth image is drawn
        // again if one was asked for.
        if (imageTS == null || graphTS == null)
        {
            dim = getSize();
            imageTS = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_ARGB_PRE);
            graphTS = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_ARGB_PRE);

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
        // isGraph selects which buffer is shown, the value graph or the depth-time image.
        if (isGraph)
        {
            g.drawImage(graphTS, 0, 0, null);
        }
        else
        {
            g.drawImage(imageTS, 0, 0, null);
        }
    }

    /**
     * Sets this panels options if provided from the outside.
     */
    public void setTimeSeriesOptions(TimeSeriesOptions panelOptions)
    {
        this.panelOptions = panelOptions;
    }

    /**
     * Returns the <code>TimeSeriesOptions</code> for this panel.
     */
    private TimeSeriesOptions getPanelOptions()
    {
        // If the options have not been supplied from the outside, create new.
        // In this sense, this initialization is "lazy".
        if (panelOptions == null)
        {
            panelOptions = new TimeSeriesOptions();
        }
        return panelOptions;
    }

    /**
     * Remove the last horizontal line.
     * 
     */
    public void removeHorizontalLine()
    {
        if (oldHorizontalLine >= topMargin)
        {
            Graphics g = getGraphics();
            g.setClip(leftMargin, topMargin, dim.width - (leftMargin + rightMargin), dim.height - (topMargin + bottomMargin));
            g.setColor(Color.white);
            g.setXORMode(Color.black);
            g.drawLine(leftMargin, oldHorizontalLine, dim.width - rightMargin, oldHorizontalLine);
            g.dispose();
        }
        oldHorizontalLine = -1;
    }

    /**
     * Draw a horizontal line.
     * 
     */
    public void drawHorizontalLine(double horizon)
    {
        // The line goes straight onto the screen, not into a buffer, so any repaint wipes it.
        // clearGraphTS() resets oldHorizontalLine for that reason.
        Graphics g = getGraphics();
        double minDepth = getPanelOptions().getMinDepth();
        double maxDepth = getPanelOptions().getMaxDepth();
        int paintWidth = dim.width - (leftMargin + rightMargin);
        int paintHeight = dim.height - (topMargin + bottomMargin);
        g.setClip(leftMargin, topMargin, paintWidth, paintHeight);
        g.setColor(Color.white);
        // XOR mode makes drawing the same line twice erase it. The old line is drawn again first,
        // then the new one.
        g.setXORMode(Color.black);
        // Example: depth 0 to 100 over 200 px with horizon 25 gives y = 20 + 50 = 70.
        int y = topMargin + (int) Math.round((horizon - minDepth) / (maxDepth - minDepth) * (double) paintHeight);
        // -1 marks that no line is on screen.
        if (oldHorizontalLine >= topMargin)
        {
            g.drawLine(leftMargin, oldHorizontalLine, leftMargin + paintWidth, oldHorizontalLine);
        }
        g.drawLine(leftMargin, y, leftMargin + paintWidth, y);
        oldHorizontalLine = y;

        g.setClip(0, 0, dim.width, dim.height);
        g.dispose();
    }

    public void clear()
    {
        if (imageTS != null)
        {
            Graphics2D g2d = imageTS.createGraphics();
            g2d.setColor(Color.white);
            g2d.fillRect(0, 0, dim.width, dim.height);
            g2d.dispose();
        }
        if (graphTS != null)
        {
            Graphics2D g2d = graphTS.createGraphics();
            g2d.setColor(Color.white);
            g2d.fillRect(0, 0, dim.width, dim.height);
            g2d.dispose();
        }
        repaint();
        // isGraph is reset only after repaint() is requested. The repaint runs later, so it shows
        // the image buffer.
        isGraph = false;
    }

    public void clearGraphTS()
    {
        isGraph = false;
        oldHorizontalLine = -1;
        repaint();
    }

    /**
     * Returns a Point3d object with the proper coordinates for the current
     * variable.
     * 
     */
    private Point3d getPoint3dValue(int layer, int col)
    {
        // x is in days since the epoch: 8.64E07 ms per day. Example: 172,800,000 ms gives 2.0.
        double days = (double) hydro.indexToDate(col).getTime() / 8.64E07;
        // Starts below Global.Empty, so the point reads as missing if typeOfData is neither 0 nor
        // 1.
        double value = Global.Empty - 1d;
        switch (typeOfData)
        {
            case 0: // get data values
                value = hydro.data[variable][layer][col];
                break;
            case 1: // get averages
                value = hydro.season[variable][layer][col];
                break;
        }
        return new Point3d(days, hydro.middleOfLayer(layer), value);
    }

    /**
     * Returns the data array prepared for drawing. Missing values are filled by
     * spline interpolation along the depth and then along the time axis.
     * 
     */
    private Point3d[][] getData(int numLayers, int numColumns, double maxInterpolDistance)
    {
        Point3d points[][] = new Point3d[numLayers][numColumns];
        // One spline serves both passes. It is sized for the longer of a column or a row, and
        // cleared before each one.
        Spline spl = new Spline(Math.max(numLayers, numColumns) + 2, Global.Empty);

        for (int col = 0; col < numColumns; col++)
        {
            // Interpolate along the depth.
            spl.clear();
            for (int layer = 0; layer < numLayers; layer++)
            {
                points[layer][col] = getPoint3dValue(layer, col);
                spl.add(points[layer][col].y, points[layer][col].z);
            }
            spl.calcSpline(-1.0);
            // The first and the last values in the column mustn't be interpolated.
            for (int layer = 1; layer < numLayers - 1; layer++)
            {
                // Values below Global.Empty count as missing. Only interior layers are filled, so
                // the column ends are never extrapolated.
                if (points[layer][col].z < Global.Empty)
                {
                    points[layer][col].z = spl.get(points[layer][col].y);
                }
            }
        }

        // Interpolate along the time axis.
        for (int layer = 0; layer < numLayers; layer++)
        {
            spl.clear();
            for (int col = 0; col < numColumns; col++)
            {
                spl.add(points[layer][col].x, points[layer][col].z);
            }
            spl.calcSpline(-1.0);
            // The first and the last value in the row mustn't be interpolated.
            // Gaps longer than maxInterpolDistance are not filled either.
            for (int col = 1; col < numColumns - 1; col++)
            {
                // The extra argument leaves gaps wider than maxInterpolDistance (in days) empty.
                if (points[layer][col].z < Global.Empty)
                {
                    points[layer][col].z = spl.get(points[layer][col].x, maxInterpolDistance);
                }
            }
        }
        return points;
    }

    /**
     * Returns the data value measured (modeled, computed) at the specific spot
     * in the graph.
     * 
     */
    double getValue(double x, double y)
    {
        double res = Global.Empty - 1d;
        if (data.length > 0 && data[0].length > 0 // if we have index bounds...
                && (x >= data[0][0].x && x <= data[0][nColumns - 1].x) // ... & are within...
                && (y >= getPanelOptions().getMinDepth() && y <= getPanelOptions().getMaxDepth())) // ...our x,y values,...
        {
            // First, narrow down the rectangle enclosing our target point.
            int cFront = 0;
            // cFront becomes the first column at or past x. It is clamped to the last column, and
            // cBack is the one before it.
            for (; cFront < nColumns && x > data[0][cFront].x; cFront++);
            cFront = (cFront < nColumns) ? cFront : nColumns - 1;
            int cBack = (cFront > 0) ? cFront - 1 : cFront;
            int lFront = minLayer;
            // The layer search starts at minLayer and stops at maxLayer, so lFront stays inside
            // the drawn depth window.
            for (; y > data[lFront][0].y && lFront < maxLayer; lFront++);
            int lBack = (lFront > 0) ? lFront - 1 : lFront;

            // Interpolation along the x-axis of hydrograms
            // and then interpolation along the depth of both hydrogram values.
            double maxInterpDistance = getPanelOptions().getMaxGap();
            // Only the time step is limited by maxGap. The depth step passes Double.MAX_VALUE, so
            // any layer spacing is accepted. If any corner is missing, the result stays below
            // Global.Empty. A zero-width span, such as x on the first column, also yields the
            // empty result.
            res = fInterpolated(// Interpolate along y-axis.
                    fInterpolated(// Interpolate along x-axis, back layer.
                    data[lBack][cBack].z, // back layer, back column
                    data[lBack][cFront].z, // back layer, front column
                    x - data[lBack][cBack].x, data[lBack][cFront].x - data[lBack][cBack].x, maxInterpDistance),
                    fInterpolated(// Interpolate along x-axis, front layer.
                    data[lFront][cBack].z, // front layer, back column
                    data[lFront][cFront].z, // front layer, front column
                    x - data[lFront][cBack].x, data[lFront][cFront].x - data[lFront][cBack].x, maxInterpDistance),
                    y - data[lBack][cBack].y, data[lFront][cBack].y - data[lBack][cBack].y, Double.MAX_VALUE);
        }
        return res;
    }

    /**
     * Interpolates a value at coord boundaries given boundary values and the
     * distance between them, if this distance is not too large.
     * 
     */
    double fInterpolated(double f1, double f2, double coord, double distance, double maxDistance)
    {
        double emptyCode = Global.Empty;

        double res = emptyCode - 1d;
        // Linear interpolation with no extrapolation: coord must lie within [0, distance]. The
        // 1e-5 floor avoids dividing by a near-zero span.
        if (f1 > emptyCode && f2 > emptyCode // if values are normal...
                && coord >= 0d && coord <= distance // if inside the range...
                && distance > 1e-5 && distance <= maxDistance) // if range not too large or too small...
        {
            // Example: f1=10, f2=20, coord=1, distance=4 gives 12.5.
            res = f1 + coord * (f2 - f1) / distance;
        }
        return res;
    }

    /**
     * Draws the image.
     * 
     */
    void drawTimeSeries(Graphics2D g, AffineTransform aft)
    {
        if (nColumns > 1) // cannot draw an image with less than 2 columns
        {
            // Prepare a flexible palette
            Palette palette = getPanelOptions().getPalette();
            double fStep = getPanelOptions().getStepPalette(); // palette discretization step
            // Set clipping area
            Point2D.Double p00 = new Point2D.Double(fromX, getPanelOptions().getMinDepth());
            Point2D.Double p11 = new Point2D.Double(toX, getPanelOptions().getMaxDepth());
            // The clip corners are taken from the data range through the same transform as the
            // cells. Depth grows downward, so p11 lies below and right of p00.
            aft.transform(p00, p00);
            aft.transform(p11, p11);
            g.setClip((int) p00.x, (int) p00.y, (int) (p11.x - p00.x), (int) (p11.y - p00.y));

            // Each cell between two columns and two layers is split into two
            // triangles, which are then filled band by band.
            double maxInterpDistance = getPanelOptions().getMaxGap();
            for (int col = 0; col < nColumns - 1; col++)
            { // all columns (except for the last one)
                // A pair of columns further apart than maxGap (in days) is left blank rather than
                // bridged.
                if (data[0][col + 1].x - data[0][col].x <= maxInterpDistance)
                {
                    for (int layer = minLayer; layer < maxLayer; layer++)
                    { // break rectangle to two triangles
                        Point3d a = data[layer][col];
                        Point3d b = data[layer][col + 1];
                        Point3d c = data[layer + 1][col + 1];
                        Point3d d = data[layer + 1][col];

                        // Draw only if all 4 values are not empty
                        if (a.z > Global.Empty && b.z > Global.Empty && c.z > Global.Empty && d.z > Global.Empty)
                        {
                            // The cell a-b-c-d is split along the diagonal b-d into triangles abd
                            // and bcd.
                            Triangle3d[] triangles = new Triangle3d[]
                            {
                                    new Triangle3d(a, b, d, fStep),
                                    new Triangle3d(b, c, d, fStep)
                            };
                            // Divide each of newly created triangles along color
                            // boundaries and then draw the separated areas.
                            for (int k = 0; k < 2; k++)
                            {
                                // Bands start at a multiple of zStep at or below zMin, the same
                                // grid the Triangle3d constructor cuts on, so neighbouring
                                // triangles split at identical levels. Example: zMin=3.2,
                                // zStep=0.5 gives bands from 3.0, 3.5 and so on until zCur reaches
                                // zMax.
                                double zCur = Math.floor(triangles[k].zMin / triangles[k].zStep) * triangles[k].zStep;
                                // do-while runs at least once, so a flat triangle (zMin == zMax)
                                // is still filled with the colour of its band.
                                do
                                {
                                    Vector polygon = triangles[k].getPolygon(zCur, zCur + triangles[k].zStep);

                                    // Check the polygon to have at least 3 unique points
                                    int nPoints = polygon.size();
                                    if (nPoints >= 3)
                                    {
                                        Point2D[] xy = new Point2D[nPoints + 1];
                                        int ixy = 0;
                                        for (int n = 0; n < nPoints; n++)
                                        {
                                            Point3d curPoint = (Point3d) polygon.elementAt(n);
                                            Point2D.Double p = new Point2D.Double(curPoint.x, curPoint.y);
                                            if (ixy == 0 || !p.equals(xy[ixy - 1]))
                                            {
                                                xy[ixy++] = p;
                                            }
                                        }
                                        if (ixy >= 3)
                                        {
                                            // Transform data coordinates to device space
                                            aft.transform(xy, 0, xy, 0, ixy);
                                            Polygon pol = new Polygon();
                                            for (int i = 0; i < ixy; i++)
                                            {
                                                pol.addPoint((int) Math.round(xy[i].getX()),
                                                        (int) Math.round(xy[i].getY()));
                                            }
                                            // Fill the polygon with the proper color
                                            g.setColor(palette.getColorForFunction(zCur));
                                            g.fillPolygon(pol);
                                        }
                                    }
                                    zCur += triangles[k].zStep;
                                }
                                while (zCur < triangles[k].zMax);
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
     * Draws tick marks on time axis.
     * 
     * @param g the Graphics context used for the drawing.
     */
    private void drawTimeAxis(Graphics g)
    {
        GregorianCalendar cCur = new GregorianCalendar();
        FontMetrics fm = g.getFontMetrics();

        // Convert the axis range from days to dates
        Date beginDate = new Date(Math.round(fromX * 8.64E07));
        Date endDate = new Date(Math.round(toX * 8.64E07));
        Date currentDate = beginDate;
        int incDate = 1;
        String[] strForm =
        {
                "d", "MMM", "yyyy"
        };
        boolean[] drawTick =
        {
                true, true, true
        };
        boolean[] drawLabel =
        {
                true, true, true
        };
        SimpleDateFormat df = new SimpleDateFormat(strForm[0]);
        int paintWidth = dim.width - (leftMargin + rightMargin);
        int paintHeight = dim.height - (topMargin + bottomMargin);

        int daysPeriod = dayDistance(beginDate, endDate);
        double dayWidth = (double) paintWidth / daysPeriod; // pixels per day
        // incDate is the smallest day step whose pixel span fits a two-digit label plus 2 px.
        // Example: 600 px over 365 days is about 1.64 px per day. With "99" 14 px wide, incDate is
        // 10.
        for (incDate = 1; dayWidth * incDate < fm.stringWidth("99") + 2; incDate++);

        // Now draw
        g.setColor(Color.black);
        // Day labels appear only when fewer than five days fall between them. Day ticks follow the
        // same rule.
        drawLabel[0] = (incDate < 5);
        drawTick[0] = drawLabel[0];
        drawLabel[1] = ((dayWidth * 31.) > fm.stringWidth("M") + 2);
        // Month ticks replace day ticks. They are drawn only when a 31-day month spans more than 4
        // px.
        drawTick[1] = !(drawLabel[0]) && ((dayWidth * 31.) > 4.);
        // Season data has no year row. Year ticks are drawn only when the month row has no labels.
        drawLabel[2] = !(isSeason());
        drawTick[2] = (drawLabel[2] && !drawLabel[1]);

        int j = topMargin + paintHeight - fm.getHeight();
        for (int iForm = 0; iForm <= 2; iForm++)
        {
            currentDate = beginDate;
            Date lastDate = beginDate;
            // The three rows (day, month, year) stack downward. j advances only for rows that
            // carry labels.
            j += (drawLabel[iForm] ? fm.getHeight() : 0);
            int lengthTick = 2;
            df = new SimpleDateFormat(strForm[iForm]);

            // Loop through the line
            int iStr = 0;
            while (currentDate.before(endDate)) // do not draw if after endDate
            {
                String str = df.format(currentDate); // prepare the next label
                cCur.setTime(currentDate);

                // Calculate horizontal position of the current tick mark
                int i = 0,
                shiftDate = 0;
                switch (iForm)
                {
                    case 0: // daily
                        i = leftMargin + (int) Math.round(dayWidth * dayDistance(beginDate, currentDate));
                        iStr = i - fm.stringWidth(str) / 2;
                        shiftDate = incDate;
                        break;
                    case 1: // monthly
                        int lastDay = cCur.getActualMaximum(Calendar.DAY_OF_MONTH);
                        cCur.set(cCur.get(Calendar.YEAR), cCur.get(Calendar.MONTH), lastDay);
                        // The last period is cut at endDate, and its closing tick is suppressed
                        // from then on.
                        if (endDate.before(cCur.getTime()))
                        {
                            cCur.setTime(endDate);
                            drawTick[iForm] = false;
                        }
                        i = leftMargin + (int) Math.round(dayWidth * dayDistance(beginDate, cCur.getTime()));
                        int iLast = leftMargin + (int) Math.round(dayWidth * dayDistance(beginDate, lastDate));
                        // A month too narrow for three letters is shortened to its first letter,
                        // and left blank when even "M" does not fit.
                        if (((double) lastDay * dayWidth) < fm.stringWidth("MMM"))
                        {
                            str = str.substring(0, 1);
                            if (i - iLast < fm.stringWidth("M"))
                            {
                                str = "";
                            }
                        }
                        iStr = (i + iLast - fm.stringWidth(str)) / 2;
                        lastDate = cCur.getTime();

                        cCur.set(cCur.get(Calendar.YEAR), cCur.get(Calendar.MONTH), 2); // second day of month
                        currentDate = cCur.getTime();
                        shiftDate = lastDay;
                        break;
                    case 2: // yearly
                        cCur.set(cCur.get(Calendar.YEAR), Calendar.DECEMBER, 31);
                        if (endDate.before(cCur.getTime()))
                        {
                            cCur.setTime(endDate);
                            drawTick[iForm] = false;
                        }
                        i = leftMargin + (int) Math.round(dayWidth * dayDistance(beginDate, cCur.getTime()));
                        iLast = leftMargin + (int) Math.round(dayWidth * dayDistance(beginDate, lastDate));
                        // When a year is narrower than "0000", the label is cut to its last two
                        // digits.
                        if ((366. * dayWidth) < fm.stringWidth("0000"))
                        {
                            str = str.substring(2);
                        }
                        if (i - iLast < fm.stringWidth(str))
                        {
                            str = "";
                        }
                        iStr = (i + iLast - fm.stringWidth(str)) / 2;
                        lengthTick = 4;
                        lastDate = cCur.getTime();

                        cCur.set(cCur.get(Calendar.YEAR), Calendar.JANUARY, 15);
                        currentDate = cCur.getTime();
                        shiftDate = cCur.getActualMaximum(Calendar.DAY_OF_YEAR);
                        break;
                }
                // Draw tick mark and label and move to next tick mark
                if (drawTick[iForm])
                {
                    g.drawLine(i, topMargin + paintHeight, i, topMargin + paintHeight + lengthTick);
                }
                if (drawLabel[iForm])
                {
                    g.drawString(str, iStr, j + fm.getMaxAscent());
                }
                cCur.setTime(currentDate);
                cCur.add(Calendar.DATE, shiftDate);
                currentDate = cCur.getTime();
            }
        }
    }

    /**
     * Returns the number of days between two dates.
     * 
     * @param dBegin the start date.
     * @param dCur the end date of the period.
     * @return the number of days between two dates.
     */
    private int dayDistance(Date dBegin, Date dCur)
    {
        // The inclusive count minus one. The same day gives 0. Example: Jan 1 to Jan 3 gives 2.
        return dayDistance(dBegin, dCur, false) - 1;
    }

    /**
     * Returns the number of days between two dates, both days included.
     * 
     * @param dBegin the start date.
     * @param dCur the end date of the period.
     * @param annual <code>true</code>, to consider dates only within a year;
     *            <code>false</code>, otherwise.
     * @return the number of days between two dates.
     */
    private int dayDistance(Date dBegin, Date dCur, boolean annual)
    {
        Calendar cBegin = new GregorianCalendar(), cCur = new GregorianCalendar();
        int distance = 0;

        cBegin.setTime(dBegin);
        cCur.setTime(dCur);
        if (annual)
        {
            distance = cCur.get(Calendar.DAY_OF_YEAR) - cBegin.get(Calendar.DAY_OF_YEAR);
            // In annual mode the count wraps across the year end.
            distance += (distance >= 0) ? 1 : cBegin.getMaximum(Calendar.DAY_OF_YEAR) + 1;
        }
        else
        {
            int yearBegin = cBegin.get(Calendar.YEAR), yearCur = cCur.get(Calendar.YEAR);
            // When dCur's year is before dBegin's, distance stays 0.
            if (yearCur > yearBegin)
            {
                distance = cBegin.getActualMaximum(Calendar.DAY_OF_YEAR) - cBegin.get(Calendar.DAY_OF_YEAR) + 1;
                for (int i = yearBegin + 1; i < yearCur; i++)
                {
                    distance += ((GregorianCalendar) cBegin).isLeapYear(i) ? 366 : 365;
                }
                distance += cCur.get(Calendar.DAY_OF_YEAR);
            }
            else if (yearCur == yearBegin)
            {
                distance = cCur.get(Calendar.DAY_OF_YEAR) - cBegin.get(Calendar.DAY_OF_YEAR) + 1;
            }
        }
        return distance;
    }

    /**
     * Draws a depth axis.
     * 
     */
    private void drawDepthAxis(Graphics2D g, AffineTransform aft, double xzero, Color color)
    {
        double minDepth = getPanelOptions().getMinDepth();
        double maxDepth = getPanelOptions().getMaxDepth();

        DecimalFormat df = new DecimalFormat("0");
        AffineTransform tx = AffineTransform.getRotateInstance(0.0);
        FontRenderContext frc = new FontRenderContext(tx, true, true);
        Font f = g.getFont();
        f = new Font(f.getName(), f.getStyle(), f.getSize());

        // Begin with some possible steps to choose from
        double[] step =
        {
                1., 5., 10., 20., 50., 100., 200., 500., 1000.
        };
        int iStep = 0;

        // Determine the minimum distance between isobaths from the
        // height of the label and check whether the depth range fits this range.
        // If not, choose the next step.
        TextLayout tl = new TextLayout(df.format(99.9d), f, frc);
        Rectangle2D rec = tl.getBounds();
        Point2D.Double p = new Point2D.Double(xzero, minDepth);
        aft.transform(p, p);
        Point2D.Double p1 = new Point2D.Double(xzero, maxDepth);
        aft.transform(p1, p1);
        // Picks the smallest step whose label count fits when labels are 1.5 label heights apart.
        // Example: depth 0 to 200 over 300 px with 10 px labels fits 20 labels, so step 10 is
        // chosen.
        while (iStep < step.length - 1
                && Math.ceil((maxDepth - minDepth) / step[iStep]) > Math.ceil((p1.y - p.y) / (1.5 * rec.getHeight())))
        {
            iStep++;
        }

        // Paint the labels of depth axis.
        g.setColor(color);
        // The first label is the step multiple at or above minDepth. Multiples below it are
        // skipped.
        double val = Math.floor(minDepth / step[iStep]) * step[iStep];
        while (val <= maxDepth)
        {
            if (val >= minDepth)
            {
                p = new Point2D.Double(xzero, val);
                aft.transform(p, p);
                tl = new TextLayout(df.format(val), f, frc);
                rec = tl.getBounds();
                g.drawLine((int) p.x, (int) p.y, (int) p.x - 2, (int) p.y);
                // Right-aligned 5 px left of the axis. rec.getMinY() is negative (the ascent), so
                // this centres the text on the tick.
                tl.draw(g, (float) (p.x - rec.getWidth() - 5.),
                        (float) (p.y - rec.getMinY() - rec.getHeight() / 2.));
            }
            val += step[iStep];
        }
    }

    /**
     * Draws palette (color scale).
     * 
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
        AffineTransform tx = AffineTransform.getRotateInstance(0.0);
        FontRenderContext frc = new FontRenderContext(tx, true, true);
        Font ft = g.getFont();
        ft = new Font(ft.getName(), ft.getStyle(), ft.getSize());

        TextLayout tl = new TextLayout(df.format(999.99d), ft, frc);
        Rectangle2D rec = tl.getBounds();
        Point2D.Double p = new Point2D.Double(xzero, minDepth);
        aft.transform(p, p);
        Point2D.Double p1 = new Point2D.Double(xzero, maxDepth);
        aft.transform(p1, p1);

        int incLabel = 1;
        // incLabel is the number of colour bands between labels, chosen so labels stand at least
        // two label heights apart.
        for (int i = 1; ((double) i) * (p1.y - p.y) * fStep / (fMax - fMin) < 2 * rec.getHeight(); i++)
        {
            incLabel++;
        }
        // Starting at half of incLabel delays the first label. Example: incLabel=4 puts it on the
        // third band from the top.
        int iLabel = incLabel / 2;
        int j = (int) p.y;
        int xCoord = (int) (p.x + rec.getWidth());
        int scaleWidth = dim.width - xCoord - 10;

        // Fill the color bands from the top (maximum) down to the minimum.
        double f = fMax;
        int jNext = (int) p.y;
        // The half-step margin keeps floating-point drift from adding a band below fMin.
        while (f > fMin + 0.5 * fStep)
        {
            j = jNext;
            // jNext maps f - fStep linearly from fMax at p.y to fMin at p1.y. Example: fMax 20,
            // fMin 0, step 1, p.y 20, p1.y 330 gives a first band from 20 to 35.
            jNext = (int) (p.y + (p1.y - p.y) * (f - fMax - fStep) / (fMin - fMax));
            // Each band is coloured at its midpoint value.
            g.setColor(palette.getColorForFunction(f - 0.5 * fStep));
            g.fillRect(xCoord, j, scaleWidth, jNext - j);

            if (iLabel == incLabel)
            {
                iLabel = 0;
                String str = df.format(f);
                tl = new TextLayout(str, ft, frc);
                rec = tl.getBounds();
                int i = (int) (xCoord - rec.getWidth() - 3.);
                g.setColor(Color.black);
                tl.draw(g, i, (float) (j + rec.getHeight() / 2.));

                // Draw a small black segment, showing where we are at the moment.
                g.setXORMode(Color.white);
                g.drawLine(xCoord + 1, j, xCoord + 3, j);
                g.setPaintMode();
            }
            f -= fStep;
            iLabel++;
        }
    }

    /**
     * Draws a function axis.
     * 
     */
    private void drawFunctionAxis(Graphics2D g, AffineTransform aft, double xzero, double fMin, double fMax)
    {
        double[] fSteps =
        {
                0.1, 0.2, 0.5, 1., 2., 5., 10., 20., 50., 100., 200., 500., 1000.
        };

        DecimalFormat df = new DecimalFormat("0.0");
        AffineTransform tx = AffineTransform.getRotateInstance(0.0);
        FontRenderContext frc = new FontRenderContext(tx, true, true);
        Font ft = g.getFont();
        ft = new Font(ft.getName(), ft.getStyle(), ft.getSize());

        TextLayout tl = new TextLayout(df.format(999.99d), ft, frc);
        Rectangle2D rec = tl.getBounds();
        Point2D.Double p = new Point2D.Double(xzero, fMin);
        aft.transform(p, p);
        Point2D.Double p1 = new Point2D.Double(xzero, fMax);
        aft.transform(p1, p1);

        // Find the element of the "fSteps" array for which the label height
        // (with an 75% spacing) is enough for all the labels to fit vertically.
        double fStep = (fMax - fMin) / ((p.y - p1.y) / (1.75 * rec.getHeight()));
        // A miss gives the insertion point, which is the smallest listed step at or above the
        // estimate. It is clamped to 1000. Example: range 30 over 300 px with 10 px labels gives
        // an estimate of about 1.75, so step 2.
        int iStep = Arrays.binarySearch(fSteps, fStep);
        iStep = iStep < 0 ? -iStep - 1 : iStep;
        iStep = iStep >= fSteps.length ? fSteps.length - 1 : iStep;
        fStep = fSteps[iStep];
        // 0.999 rather than 1 tolerates rounding. Steps of 1 and above print as integers.
        if (fStep > 0.999)
        {
            df = new DecimalFormat("0");
        }

        // Now paint step labels of the function axis
        fMin = Math.floor(fMin / fStep) * fStep;
        fMax = Math.ceil(fMax / fStep) * fStep;
        int i, j, xCoord = (int) Math.round(p.x);
        // The rounded outer values are not labelled, so labels do not collide with the frame.
        for (double f = fMin + fStep; f <= fMax - fStep; f += fStep)
        {
            p.x = xzero;
            p.y = f;
            aft.transform(p, p);
            String str = df.format(f);
            tl = new TextLayout(str, ft, frc);
            rec = tl.getBounds();
            i = (int) Math.round(xCoord - rec.getWidth() - 3.);
            j = (int) Math.round(p.y);
            g.setColor(Color.black);
            tl.draw(g, i, (float) (j + rec.getHeight() / 2.));
            g.setXORMode(Color.white);
            g.drawLine(xCoord + 1, j, xCoord + 3, j);
            g.setPaintMode();
        }
    }

    class Triangle3d
    {
        Vector<Point3d> heap = new Vector<Point3d>(100);
        double zMin, zMax, zStep;

        Triangle3d(Point3d A, Point3d B, Point3d C, double zStep)
        {
            heap.removeAllElements();
            heap.addElement(A);
            heap.addElement(B);
            heap.addElement(C);
            this.zStep = zStep;

            zMin = Math.min(A.z, Math.min(B.z, C.z));
            zMax = Math.max(A.z, Math.max(B.z, C.z));
            // Adds the edge crossings for every zStep level strictly inside (zMin, zMax). With the
            // three vertices, this gives all corners of every band region.
            for (double z = Math.ceil(zMin / zStep) * zStep; z < zMax; z += zStep)
            {
                LineIntersectPlaneZconst(A, B, z);
                LineIntersectPlaneZconst(A, C, z);
                LineIntersectPlaneZconst(B, C, z);
            }
        }

        /**
         * Calculates cross point of the line and specified constant zCoordinate.
         * 
         * @param A first edge of the triangle
         * @param B second edge of the triangle
         * @param zConst z coordinate where we seek for intersection point
         */
        void LineIntersectPlaneZconst(Point3d A, Point3d B, double zConst)
        {
            // A horizontal edge (sz == 0) gets t = -99.9, which fails the range test and adds no
            // point. Example: A.z=1, B.z=3, zConst=2 gives t=0.5, the edge midpoint.
            double sx = B.x - A.x, sy = B.y - A.y, sz = B.z - A.z,
            t = Math.abs(sz) > 0 ? (zConst - A.z) / sz : -99.9d;
            // t is kept strictly inside (0, 1), so a vertex lying exactly on a level is not added
            // twice.
            if (t > 0. && t < 1.)
            {
                heap.addElement(new Point3d(A.x + sx * t, A.y + sy * t, A.z + sz * t));
            }
        }

        /**
         * Returns <code>true</code> if point "p" lies right side of the (p1, p2)
         * vector.
         * 
         * @param p1 the first point of the vector.
         * @param p2 the second point of the vector.
         * @param p the checked point.
         * @return <code>true</code> if point "p" lies right side of the
         *         (p1, p2) vector; <code>false</code> otherwise.
         */
        boolean PointPosition(Point3d p1, Point3d p2, Point3d p)
        {
            // (a, b) is the normal of the line through p1 and p2. A point exactly on the line
            // gives 0 and counts as not right of it.
            double a = -(p2.y - p1.y), b = p2.x - p1.x, c = -(a * p1.x + b * p1.y);
            return (a * p.x + b * p.y + c > 0.);
        }

        /**
         * Returns the points of the triangle lying between zBegin and zEnd,
         * sorted so that they can be drawn as a polygon.
         * 
         * @param zBegin the lower z bound.
         * @param zEnd the upper z bound.
         * @return the sorted points.
         */
        public Vector getPolygon(double zBegin, double zEnd)
        {
            // Points within 1e-10 of either bound are kept, so points lying on a band boundary
            // belong to both adjacent bands.
            Vector<Point3d> polygon = new Vector<Point3d>();
            double zero = 1e-10;
            for (int i = 0; i < heap.size(); i++)
            {
                Point3d p = heap.elementAt(i);
                if (p.z > zBegin - zero && p.z < zEnd + zero)
                {
                    polygon.addElement(p);
                }
            }
            int n = polygon.size();
            // Three points or fewer already form a triangle in any order. Larger sets are
            // reordered below.
            if (n > 3)
            {
                // For each position, the loop finds a point such that every remaining point lies
                // on one side of the line from the current point to it. That line is then a hull
                // edge, and the point is swapped in next. The part of a linearly interpolated
                // triangle between two z levels is convex, so this yields the outline in drawing
                // order.
                for (int iOK = 0; iOK < n - 2; iOK++)
                {
                    for (int i = iOK + 1; i < n; i++)
                    {
                        boolean pointPos = true, OK = true, first = true;
                        for (int j = 0; j < n && OK; j++)
                        {
                            if (j != iOK && j != i)
                            {
                                if (first)
                                {
                                    pointPos = PointPosition(polygon.elementAt(iOK), polygon.elementAt(i), polygon.elementAt(j));
                                    first = false;
                                }
                                else
                                {
                                    OK = pointPos == PointPosition(polygon.elementAt(iOK), polygon.elementAt(i), polygon.elementAt(j));
                                }
                            }
                        }
                        if (OK) // swap the iOK+1 and i elements
                        {
                            Point3d tempPoint = polygon.elementAt(iOK + 1);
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

    // ==============================================================
    // Listeners
    // ==============================================================

    void this_componentResized(ComponentEvent e)
    {
        // Clearing one buffer is enough: update() rebuilds both when either is null.
        graphTS = null; // re-create
        repaint();
    }

    void this_mouseMoved(MouseEvent e)
    {
        String res = " ";
        int x = e.getX(), y = e.getY();
        if (x > leftMargin && x < dim.width - rightMargin && y > topMargin && y < dim.height - bottomMargin)
        {
            DecimalFormat df2 = new DecimalFormat(" 0.00"), df1 =
                    new DecimalFormat(" 0.0");
            Point2D.Float p = new Point2D.Float(x, y);
            // The inverse of the shown view's transform gives (days, value) in graph mode and
            // (days, depth) in image mode. Before the first redraw the transform is null and the
            // status line stays blank.
            AffineTransform aft = isGraph ? aftGraph : aftImage;
            if (aft != null)
            {
                try
                {
                    aft.inverseTransform(p, p);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                if (isGraph)
                {
                    res = getDateLabel(p.x) + " " + Hydrography.fullName[variable] + "=" + df2.format(p.y) + " " +
                            Hydrography.unitName[variable];
                }
                else
                {
                    double val = getValue(p.x, p.y);
                    if (val > Global.Empty)
                    {
                        res = getDateLabel(p.x) + df1.format(p.y) + "m " + Hydrography.fullName[variable] + "=" +
                                df2.format(val) + " " + Hydrography.unitName[variable];
                    }
                }
            }
        }
        Global.setStatusLine(res);
    }

    /**
     * Returns formatted date as specified by x coordinate.
     * 
     */
    private String getDateLabel(double x)
    {
        String res = " ";
        if (nColumns > 0)
        {
            Date date = new Date(Math.round(x * 8.64E07));
            SimpleDateFormat df = null;
            // Season data is labelled without a year.
            df = new SimpleDateFormat(isSeason() ? "MMM, dd" : "yyyy-MM-dd");
            res = df.format(date);
        }
        return res;
    }

    void this_mouseExited(MouseEvent e)
    {
        Global.setStatusLine(" ");
    }

    // ==============================================================
    // Getters/setters
    // ==============================================================

    public Point3d[][] getData()
    {
        return data;
    }

    public void redrawTSGraphic()
    {
        isDrawn = true;
        clear();
        // aftImage maps (days, depth) to pixels as leftMargin + (x - fromX) * scaleX. Depth grows
        // downward from topMargin.
        double scaleX = (dim.width - (leftMargin + rightMargin)) / (toX - fromX);
        double scaleY = (dim.height - (topMargin + bottomMargin)) / (getPanelOptions().getMaxDepth() - getPanelOptions().getMinDepth());
        AffineTransform aft = new AffineTransform();
        aft.setToScale(scaleX, scaleY);
        aft.translate(-fromX, -getPanelOptions().getMinDepth());
        aftImage = new AffineTransform();
        aftImage.setToTranslation(leftMargin, topMargin);
        // Concatenation applies the scale and shift first and the margin offset last.
        aftImage.concatenate(aft);
        // minPalette - maxPalette is negative, so the graph transform flips y. maxPalette lands on
        // topMargin and larger values plot higher.
        scaleY = (dim.height - (topMargin + bottomMargin)) / (getPanelOptions().getMinPalette() - getPanelOptions().getMaxPalette());
        aft.setToIdentity();
        aft.setToScale(scaleX, scaleY);
        aft.translate(-fromX, -getPanelOptions().getMaxPalette());
        aftGraph = new AffineTransform();
        aftGraph.setToTranslation(leftMargin, topMargin);
        aftGraph.concatenate(aft);
        drawImageTS();
        int minDepth = (int) Math.round(getPanelOptions().getMinDepth());
        int maxDepth = (int) Math.round(getPanelOptions().getMaxDepth());
        // The slider is reset to the current depth range with its value at the top (minDepth).
        getSliderTS().setEnabled(false);
        // setValue comes before setMaximum, so the value is placed inside the old maximum first.
        getSliderTS().setMinimum(minDepth);
        getSliderTS().setValue(minDepth);
        getSliderTS().setMaximum(maxDepth);
        getSliderTS().setEnabled(true);
    }

    /**
     * Draws a frame of the graph or time series.
     * 
     * @param g2d the specified graphics context.
     * @param horizon the horizon of the graph; negative for the image.
     */
    private void drawFrame(Graphics2D g2d, double horizon)
    {
        int paintWidth = dim.width - (leftMargin + rightMargin);
        int paintHeight = dim.height - (topMargin + bottomMargin);

        g2d.setColor(Color.white);
        if (graphTS != null)
        {
            g2d.fillRect(0, 0, graphTS.getWidth(), graphTS.getHeight());
        }
        g2d.setColor(Color.black);
        g2d.drawRect(leftMargin, topMargin, paintWidth, paintHeight);
        drawHeader(g2d, horizon);
        drawTimeAxis(g2d);
        // A negative horizon marks the image. Any horizon of 0 or more switches the panel to graph
        // mode.
        isGraph = horizon >= 0d;
    }

    /**
     * Draws an image "Depth vs. Time", filling all the available screen space.
     * 
     */
    private void drawImageTS()
    {
        if (nColumns > 1 && nLayers > 1)
        {
            // Initialize minLayer, maxLayer as indices of subareas with designated depth area.
            minLayer = 0;
            maxLayer = nLayers - 1;
            for (int i = 0; i < nLayers; i++)
            {
                // Layers are scanned by the depth of the first column. minLayer ends at the last
                // layer above minDepth and maxLayer at the first layer below maxDepth. This keeps
                // one layer beyond each side, so the cells cover the whole clip region. Example:
                // layers at 0, 10, 20, 30, 40 with range 15 to 35 give minLayer 1 and maxLayer 4.
                double h = data[i][0].y;
                if (h < getPanelOptions().getMinDepth())
                {
                    minLayer = Math.max(minLayer, i);
                }
                else if (h > getPanelOptions().getMaxDepth())
                {
                    maxLayer = Math.min(maxLayer, i);
                }
            }
            // imageTS exists only after update() has run once, so this path needs a prior paint.
            Graphics2D g2d = imageTS.createGraphics();
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            drawFrame(g2d, -1d);
            drawPalette(g2d, aftImage, toX);
            drawDepthAxis(g2d, aftImage, fromX, Color.black);
            drawTimeSeries(g2d, aftImage);
            g2d.dispose();
            if (isVisible())
            {
                repaint();
            }
        }
    }

    /**
     * Draws graphs for specified horizon (or box-and-whiskers diagram, if data
     * specified as season averages), filling all available screen space.
     * 
     */
    public void drawGraphTS(double horizon)
    {
        int layer = hydro.indexLayer(horizon);
        Graphics2D g2d = graphTS.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        drawFrame(g2d, horizon);

        // Find minimum and maximum data value for the given layer
        double yMin = Double.MAX_VALUE;
        double yMax = -Double.MAX_VALUE;
        for (Point3d p : data[layer])
        {
            if (p.z > -98.0)
            {
                yMin = Math.min(yMin, p.z);
                yMax = Math.max(yMax, p.z);
            }
        }

        if (typeOfData == 1)
        {
            for (int i = 0; i < hydro.m0[variable][layer].length; i++)
            {
                // A month without data (-999.9 from the portal) stays out of the range, as the missing values above do.
                if (hydro.m0[variable][layer][i] <= -98.0) continue;
                yMin = Math.min(yMin, hydro.m0[variable][layer][i]);
                yMax = Math.max(yMax, hydro.m0[variable][layer][i]);
                yMin = Math.min(yMin, hydro.m100[variable][layer][i]);
                yMax = Math.max(yMax, hydro.m100[variable][layer][i]);
            } // of for i
        }// of if

        // With no valid values, or a constant series, only the frame and header are drawn.
        if (yMin < yMax)
        { // if the minimum is < the maximum...
            // Either extend the real data range by 1 percent, so that the
            // curve does not touch the top/bottom edges of the graph, or
            // use the palette range.
            if (getPanelOptions().useRealMinMaxPaletteValues())
            {
                // yMax widens by 1% of the already lowered range. Example: 0 to 100 becomes -1 to
                // 101.01.
                yMin -= 0.01 * (yMax - yMin);
                yMax += 0.01 * (yMax - yMin);
            }
            else
            {
                yMin = getPanelOptions().getMinPalette();
                yMax = getPanelOptions().getMaxPalette();
            }
            double scaleX = (dim.width - (leftMargin + rightMargin)) / (toX - fromX);
            double scaleY = (dim.height - (topMargin + bottomMargin)) / (yMin - yMax);
            AffineTransform aft = new AffineTransform();
            aft.setToScale(scaleX, scaleY);
            aft.translate(-fromX, -yMax);
            aftGraph = new AffineTransform();
            aftGraph.setToTranslation(leftMargin, topMargin);
            aftGraph.concatenate(aft);
            drawFunctionAxis(g2d, aftGraph, fromX, yMin, yMax);
            g2d.setClip(leftMargin, topMargin, dim.width - (leftMargin + rightMargin), dim.height - (topMargin + bottomMargin));

            // Use general path to draw the entire curve at once instead of
            // drawing separate tiny lines.
            GeneralPath gp = new GeneralPath();
            for (int col = 0; col < nColumns - 1; col++)
            {
                double x1 = data[layer][col].x;
                double y1 = data[layer][col].z;
                double x2 = data[layer][col + 1].x;
                double y2 = data[layer][col + 1].z;
                // Skip segments with an empty end point
                if (y1 > Global.Empty && y2 > Global.Empty)
                {
                    gp.moveTo((float) x1, (float) y1);
                    gp.lineTo((float) x2, (float) y2);
                }
            }

            g2d.setColor(Utilities.getHTMLColor(dataColor));
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setStroke(Utilities.getStroke(lineDataWidth, 0f));
            // The path is transformed rather than the Graphics2D, so the stroke width stays in
            // pixels and is not scaled with the data.
            gp.transform(aftGraph);
            g2d.draw(gp);
            g2d.setStroke(new BasicStroke());
            g2d.setPaintMode();
            g2d.setClip(0, 0, dim.width, dim.height);
            g2d.setColor(Color.black);

            // Draw season boxes, if any.
            if (typeOfData == 1)
            {
                drawBoxes(g2d, layer);
            }
        }
        g2d.dispose();
        repaint();
    }

    /**
     * Draws boxes with whiskers in time series diagram.
     */
    void drawBoxes(Graphics2D g, int layer)
    {
        g.setClip(leftMargin, topMargin, dim.width - (leftMargin + rightMargin), dim.height - (topMargin + bottomMargin));
        g.setColor(Color.black);
        Date from = hydro.getFromDate();
        Calendar cal = new GregorianCalendar();
        cal.setTime(from);
        int month = cal.get(Calendar.MONTH);

        // One box per month.
        for (int k = 0; k < hydro.m0[0][0].length; k++)
        {
            // Box k is centred in the k-th twelfth of a year after the from date. Integer division
            // by 86400000L truncates to whole days.
            long curTime = from.getTime() + Math.round((k + 0.5) * Hydrography.yearMillis / 12.0);
            double days = curTime / 86400000L;
            // 30.436875 is 365.2425 / 12 days, the width of one twelfth of that year.
            drawBoxAndWhiskers(g, aftGraph, 30.436875, days, hydro.m0[variable][layer][month], hydro.m100[variable][layer][month],
                    hydro.m25[variable][layer][month], hydro.m50[variable][layer][month], hydro.m75[variable][layer][month]);
            // month starts at the from date's month and wraps modulo 12, so box k reads the
            // statistics of the k-th month after the start.
            month = (month + 1) % 12;
        }
        g.setPaintMode();
        g.setClip(0, 0, dim.width, dim.height);
    }

    /**
     * Draws a box-and-whiskers for current season.
     */
    void drawBoxAndWhiskers(Graphics2D g, AffineTransform aft, double averagingInterval, double xDay, double min,
            double max, double m25, double m50, double m75)
    {
        // p lies one averaging interval to the right, and is used only to measure the interval in
        // pixels. The box is half that wide. Example: 30.44 days at 2 px per day gives width 30,
        // half 15, quarter 7.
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
        int halfWidth, width, quarterWidth;
        width = (int) Math.round(0.5 * (p.x - pMin.x));
        halfWidth = width / 2;
        quarterWidth = width / 4;
        int x = (int) Math.round(pMin.x);
        int fMin = (int) Math.round(pMin.y);
        int f25 = (int) Math.round(p25.y);
        int f50 = (int) Math.round(p50.y);
        int f75 = (int) Math.round(p75.y);
        int fMax = (int) Math.round(pMax.y);
        if (max > min) // if not, there will be no data, so don't draw at all
        {
            // In the flipped graph space m75 has the smaller pixel y, so the box runs from f75
            // down to f25.
            g.drawRect(x - halfWidth, f75, width, f25 - f75);
            g.drawLine(x - halfWidth, f50, x + halfWidth, f50);
            g.drawLine(x, f75, x, fMax);
            g.drawLine(x, f25, x, fMin);
            g.drawLine(x - quarterWidth, fMax, x + quarterWidth, fMax);
            g.drawLine(x - quarterWidth, fMin, x + quarterWidth, fMin);
        }
    }

    /**
     * Draws the header.
     * 
     */
    private void drawHeader(Graphics g, double horizon)
    {
        String header = Hydrography.fullName[variable] + ", " + hydro.getName();
        if (horizon >= 0)
        {
            // Only the graph header names the horizon.
            header += ", Horizon " + horizon + "m";
        }
        FontMetrics fm = g.getFontMetrics();
        g.setColor(Color.black);
        g.drawString(header, (dim.width - fm.stringWidth(header)) / 2, fm.getMaxAscent());
    }

    /**
     * Gets the <code>sliderTS</code> property (<code>JSlider</code>) value.
     * 
     */
    public JSlider getSliderTS()
    {
        if (sliderTS == null)
        {
            sliderTS = new JSlider(JSlider.VERTICAL, 0, 100, 0);
            // Inverted, so the minimum sits at the top, matching depth growing downward in the
            // image.
            sliderTS.setInverted(true);
            sliderTS.setEnabled(false);
            sliderTS.addChangeListener(new ChangeListener()
            {
                public void stateChanged(ChangeEvent e)
                {
                    TimeSeriesGraph.this.drawHorizontalLine(sliderTS.getValue());
                    sliderTS.setToolTipText(sliderTS.getValue() + "m");
                    switch (typeOfData)
                    {
                        case 0: // hydrographs data
                            Global.setStatusLine(Global.getTip("loads.hydrography.timeseries.data.graph"));
                            break;
                        case 1: // season averages
                            Global.setStatusLine(Global.getTip("loads.hydrography.timeseries.season.boxes"));
                            break;
                    }
                }
            });
            // On mouse button release, draw the graph for the selected depth.
            sliderTS.addMouseListener(new MouseListener()
            {
                public void mouseExited(MouseEvent e)
                {
                }

                public void mouseEntered(MouseEvent e)
                {
                }

                public void mouseReleased(MouseEvent e)
                {
                    // Releasing at the slider minimum (the top) draws nothing and leaves the image
                    // shown.
                    int depth = sliderTS.getValue();
                    if (depth > sliderTS.getMinimum())
                    {
                        removeHorizontalLine();
                        // The depth is snapped to a layer middle before the graph is drawn. The
                        // setValue below fires the change listener if the value changes, which
                        // draws the XOR line at the snapped depth.
                        depth = (int) Math.round(hydro.middleOfLayer((double) depth));
                        TimeSeriesGraph.this.drawGraphTS(depth);
                        sliderTS.setValue(depth);
                    }
                }

                public void mousePressed(MouseEvent e)
                {
                    // Pressing the slider returns to the image view while the depth is chosen.
                    clearGraphTS();
                }

                public void mouseClicked(MouseEvent e)
                {
                }
            });
        }
        return sliderTS;
    }

    /**
     * Returns flag whether data has the 'season' type.
     */
    private boolean isSeason()
    {
        return typeOfData == 1;
    }

    /**
     * Sets image data.
     * 
     */
    public void setData(Hydrography hydro, int variable, int typeOfData)
    {
        this.hydro = hydro;
        this.variable = variable;
        this.typeOfData = typeOfData;

        // Whole days since the epoch: the long division truncates before the value is stored as a
        // double.
        fromX = hydro.getFromDate().getTime() / 86400000L;
        toX = hydro.getToDate().getTime() / 86400000L;
        if (isSeason())
        {
            // Season data spans one averaging window from the start date, not the full date range.
            toX = fromX + hydro.getWindowInterval();
        }
        switch (typeOfData)
        {
            case 0: // Hydrographic data
                nColumns = hydro.nColumns;
                break;
            case 1: // Season averages
                nColumns = hydro.getFrequency();
                break;
        }
        // lastLayer of 0 or less leaves no layers, and drawImageTS then draws nothing.
        nLayers = hydro.lastLayer > 0 ? hydro.lastLayer + 1 : 0;
        // The grid is rebuilt and re-interpolated on every call, including every variable change.
        data = getData(nLayers, nColumns, getPanelOptions().getMaxGap());
    }

    public void setVariable(int iVar)
    {
        variable = iVar;
        setData(hydro, iVar, typeOfData);
    }

}
