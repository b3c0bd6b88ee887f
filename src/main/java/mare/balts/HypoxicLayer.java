/*
 * Draws a raster of the Baltic that marks the cells deeper than a hypoxic depth, and fires
 * property changes when the mouse moves over or clicks in that area. On the first setHypoxicArea
 * call, readDepth loads a bathymetry grid from a classpath resource and builds a hypsographic
 * curve, where entry k is the area in km² deeper than k metres. setGrid then resamples that
 * bathymetry onto a finer 1'×2' OMGrid by bilinear interpolation. hypoxicDepth turns an area into
 * a depth using the curve, the color generator gets the new and old depths, and generateRaster
 * reprojects and recolors the grid. The shared hash holds the current areas, depths and mouse
 * flags and is passed whole to listeners.
 */
package mare.balts;

import com.bbn.openmap.Layer;
import com.bbn.openmap.event.MapMouseListener;
import com.bbn.openmap.event.ProjectionEvent;
import com.bbn.openmap.omGraphics.OMGrid;
import com.bbn.openmap.omGraphics.OMRaster;
import com.bbn.openmap.proj.Projection;
import com.bbn.openmap.proj.coords.LatLonPoint;

import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import mare.Nest;
import mare.Utilities;

/**
 * Shows an extent of a hypoxic area and a color band of cells between
 * the old and the new hypoxic depths in the Baltic.
 * 
 * @see HypoxicColorGenerator
 * 
 */
public class HypoxicLayer extends Layer implements MapMouseListener
{
  /**
   * Property names fired with the hash as the new value and null as the old value.
   */
  public static final String MOUSE_IN_HYPOXIC_AREA = "MouseInHypoxicArea";
  public static final String MOUSE_CLICK_IN_HYPOXIC_AREA = "MouseClickInHypoxicArea";

  /**
   * Clone of the last map projection, used both to generate the grid and to invert mouse points;
   * it is null until projectionChanged runs.
   */
  private Projection projection;

  /*
   * Graphical components.
   */
  private OMGrid grid = null;
  private OMRaster raster = null;
  private HypoxicColorGenerator colorGenerator = new HypoxicColorGenerator();
  
  /*
   * Bathymetry depth array.
   */
  private double depth[][] = null;
  
  /*
   * Hypsographical curve.
   */
  private double hypsoCurve[] = new double[500];

  /*
   * Bathymetry parameters.
   */
  private double depthLatBegin, depthLatStep, depthLonBegin, depthLonStep;
  
  /*
   * Service values passed to property change listeners.
   */
  private Map<String, Comparable> hash = new HashMap();
  /**
   * Starting at Double.MAX_VALUE, no integer depth can test as inside the area before
   * setHypoxicArea sets real bounds.
   */
  private double minHypoxicDepth = Double.MAX_VALUE;
  private double maxHypoxicDepth = Double.MAX_VALUE;

  /* (non-Javadoc)
   * @see com.bbn.openmap.Layer#projectionChanged(com.bbn.openmap.event.ProjectionEvent)
   */
  public void projectionChanged(ProjectionEvent e)
  {
    projection = e.getProjection().makeClone();
    generateRaster();
  }

  private void readDepth(String fileName) 
  {
    // Inclusive index window of bathymetry cells summed into the hypsographic curve; it must lie
    // inside the iLength×jLength array read below.
    int iBegin = 32, iEnd = 88, jBegin = 8, jEnd = 69;
    
    try
    {
      // Resource paths resolve against the Nest class, so a leading "/" means the classpath root.
      InputStream inpStream = Nest.class.getResourceAsStream(fileName);
      InputStreamReader inp = new InputStreamReader(inpStream);
      BufferedReader in = new BufferedReader(inp);
      
      StringTokenizer token = null;
      // The header line holds, in order: column count, row count, minimum depth, maximum depth,
      // start latitude and start longitude.
      token = new StringTokenizer(in.readLine(), " ");
      
      int iLength = Integer.parseInt(token.nextToken());
      int jLength = Integer.parseInt(token.nextToken());

      // Minimum and maximum depths are skipped.
      token.nextToken();
      token.nextToken();

      /*
       * Latitude and longitude degrees and minutes are transformed into
       * "pure" degrees, e.g. 58N30.000 becomes 58.5 and 017E47.000 become
       * 17.783333
       */
      depthLatBegin = Utilities.coordDDMMtoDD(Double.parseDouble(token
          .nextToken()));
      depthLonBegin = Utilities.coordDDMMtoDD(Double.parseDouble(token
          .nextToken()));

      /*
       * Latitude and longitude steps of 5 and 10 minutes in pure degrees.
       */
      depthLatStep = 5.0f/60.0f;
      depthLonStep = 10.0f/60.0f;

      // The second header line is read and discarded.
      in.readLine();
      
      /*
       * Reading the depth array.
       */
      depth = new double[iLength][jLength];
      
      // Rows are filled from the highest j down, so the first data row in the file becomes the
      // last j index. Each row must hold iLength tokens.
      for (int j = jLength - 1; j >= 0 ; j--)
      {
        token = new StringTokenizer(in.readLine(), " ");
        for (int i = 0; i < iLength; i++)
        {
          depth[i][j] = Double.parseDouble(token.nextToken());
        }
      }
      inp.close();
      
      /*
       * Calculating grid areas and the hypsographical curve.
      */
      double  mile = 1852, stepY;
      Arrays.fill(hypsoCurve, 0);  
      // North-south cell size in metres: 1852 × 5 minutes = 9260 m.
      double stepX = mile * depthLatStep * 60;
      for (int j = jBegin; j <= jEnd; j++)
      {
        double lat = depthLatBegin + depthLatStep*j;
        // East-west size shrinks with latitude; at 60° it is 1852 × 10 × 0.5 = 9260 m, giving a
        // cell of about 85.7 km².
        stepY = mile * depthLonStep * 60 * Math.cos(Math.toRadians(lat));
        double cellArea = stepX * stepY * 1e-6;
        // A cell of depth 3.5 adds its area to entries 0 to 3, so entry k counts cells deeper than
        // k metres. A depth of 500 or more indexes past the array, and the exception is only
        // logged below.
        for (int i = iBegin; i <= iEnd; i++)
          for (int k = 0; k < depth[i][j]; k++)
            hypsoCurve[k] += cellArea;
      }
    }
    catch(Exception ex)
    {
      // Errors are only logged, so the caller still goes on to setGrid with whatever depth data
      // was read.
      System.err.println("Error in HypoxicLayer.readDepth()");
      ex.printStackTrace();
    }
  }

  /**
   * Prints hypsographical curve to a LaTeX table.
   * @param fileName
   */
  private void printHypsoTable(String fileName)
  {
    try
    {
      FileOutputStream stream = new FileOutputStream(fileName);
      PrintWriter out = new PrintWriter(stream);
      DecimalFormat df = new DecimalFormat("0.00");

      out.println("%See mare.balts.HypoxicLayer.printHypsoTable");
      
      out.println("\\begin{tabular}{|r|r|}");
      out.println("\\hline");
      out.println("Depth [$m$] & Area [$10^3 km^2$]\\\\");
      out.println("\\hline");
      // Fifteen rows, for depths 60 to 200 m in 10 m steps, with area in thousands of km².
      for (int k = 60; k <= 200; k += 10)
        out.println(k + " & " + df.format(hypsoCurve[k]/1e3) + "\\\\");
      out.println("\\hline");
      out.println("\\end{tabular}");
      out.close();
    }
    catch(FileNotFoundException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Prints hypsographical curve to LaTeX code.
   * @param fileName
   */
  private void printHypsoCurve(String fileName)
  {
    try
    {
      FileOutputStream stream = new FileOutputStream(fileName);
      PrintWriter out = new PrintWriter(stream);
      DecimalFormat df = new DecimalFormat("0.00");

      out.println("%See mare.balts.HypoxicLayer.printHypsoCurve");
      
      //Axes with ticks
      out.println("\\setlength{\\unitlength}{1mm}");
      out.println("\\begin{picture}(100,140)");
      out.println("\\put(0,140){\\vector(1,0){100}}");
      out.println("\\multiput(0,140)(10,0){10}{\\line(0,1){1}}");
      out.println("\\put(-1,142){$0$}");
      out.println("\\put(18,142){$20$}");
      out.println("\\put(38,142){$40$}");
      out.println("\\put(58,142){$60$}");
      
      out.println("\\put(83,142){$S [10^3km^2]$}");

      // The depth axis points down from y = 140, so depth d is drawn at y = 200 − d.
      out.println("\\put(0,140){\\vector(0,-1){140}}");
      out.println("\\multiput(0,140)(0,-10){14}{\\line(-1,0){1}}");
      out.println("\\put(-5,139){$60$}");
      out.println("\\put(-7,99){$100$}");
      out.println("\\put(-7,49){$150$}");
      out.println("\\put(-10,0){$h [m]$}");
      
      //Curve itself
      out.println("\\linethickness{0.5mm}");
      /*
       * The curve is approximated by Bezier segments between depth steps.
       */
      double hMax = 200;
      // x is area in 10³ km², taken as millimetres; depth 60 starts at y = 140.
      double h = hMax - 60;
      double s = hypsoCurve[60]/1e3;
      for (int k = 61; k < 200; k++)
      {
        double hOld = h;
        double sOld = s;
        h = hMax - k;
        s = hypsoCurve[k]/1e3;
        // The control point is the midpoint of the two ends, so each qbezier draws a straight
        // segment between consecutive metre steps, from k = 61 up to 199.
        out.println("\\qbezier(" + df.format(sOld) +
                      "," + df.format(hOld) + ")("
                    + df.format((s+sOld)/2.0) +
                      "," + df.format((h+hOld)/2.0) + ")("
                    + df.format(s) +
                      "," + df.format(h) + ")");
      }

      out.println("\\end{picture}"); 
      out.close();
    }
    catch(FileNotFoundException e)
    {
      e.printStackTrace();
    }
  }

  public void paint(Graphics g)
  {
    if (raster != null)
    {
      raster.render(g);
      // Status: finished working.
      fireStatusUpdate(8359);
    }
  }

  private void generateRaster()
  {
    if (grid != null)
    {
      // The grid must be projected before the color generator builds a raster from it.
      grid.generate(projection);
      raster = (OMRaster) colorGenerator.generate(grid, projection);
      repaint();
    }
  }
  
  private void setGrid()
  {
    float latBegin = 54.458332F, latEnd = 59.625F;
    float lonBegin = 14.583333F, lonEnd = 24.083334F;
    float latStep = (float) (1.0 / 60), lonStep = (float) (2.0 / 60);
    // nx = round(9.5 / (2/60)) = 285 columns and ny = round(5.166668 × 60) = 310 rows.
    int nx = Math.round((lonEnd-lonBegin)/lonStep);
    int ny = Math.round((latEnd-latBegin)/latStep);
    int[][] depthGrid = new int[nx][ny]; 
    double lat, lon;
    
    for (int i = 0; i < nx; i++)
    {
      // Each sample is taken at the centre of its cell, half a step in from the edge.
      lon = lonBegin + 0.5*lonStep + i*lonStep;
      for (int j = 0; j < ny; j++)
      {
        lat = latBegin + 0.5*latStep + j*latStep;
        depthGrid[i][j] = getDepth(lat, lon);
      }
    }
    // depthGrid is indexed [lon][lat], matching how it was filled above.
    grid = new OMGrid(latBegin,lonBegin,latStep,lonStep,depthGrid);
  }
  
  /**
   * Returns depth at a (lat,lon) point. Linear interpolation 
   * of the four surrounding points is involved.
   * @param lat
   * @param lon
   * @return
   */
  private int getDepth(double lat, double lon)
  {
    double dx,dy,r,depthLow,depthHigh;
    int nx, ny;
    // nx and ny index the bathymetry node to the south-west of the point. There is no bounds
    // check, so nx+1 and ny+1 must also exist in the depth array.
    nx = (int) Math.floor((lon - depthLonBegin) / depthLonStep);
    ny = (int) Math.floor((lat - depthLatBegin) / depthLatStep);
    dx = lon - (depthLonBegin + depthLonStep*nx);
    dy = lat - (depthLatBegin + depthLatStep*ny);

    // Interpolates along longitude on the two bounding rows, then between them along latitude.
    depthLow = intDepth(depth[nx][ny], depth[nx+1][ny], depthLonStep, dx);
    depthHigh = intDepth(depth[nx][ny+1], depth[nx+1][ny+1], depthLonStep, dx);
    r = intDepth(depthLow,depthHigh,depthLatStep,dy);
    return (int) r;
  }  

  /**
   * Linear subinterpolation of depth at a point. 
   * @param fBack
   * @param fFront
   * @param space
   * @param coord
   * @return
   */
  private double intDepth(double fBack,double fFront,double space,double coord)
  {
    double res = 0;
    // Zero or negative values count as no water. Two positive ends are blended linearly, for
    // example 40 and 60 at half a step give 50. One positive end is used as is, and none gives 0.
    if (fBack > 0 && fFront > 0 && space > 0)
    {
       res = fBack + (fFront - fBack)*coord/space;
    }
    else if (fBack > 0)
    {
      res = fBack;
    }
    else
    {
      if (fFront > 0)
        res = fFront;
    }
    return res;
  }

  /**
   * Depth up to which the hypoxic area is spread.
   * @param hypoxicArea
   * @return
   */
  private int hypoxicDepth(double hypoxicArea)
  {
    int i = hypsoCurve.length - 1;
    // Scans from depth 499 toward shallower depths and stops at the first entry whose area reaches
    // hypoxicArea. Because the curve does not grow with depth, this is the deepest level whose
    // deeper area covers the given area. An area above entry 0 gives 0, and an area of zero or
    // less gives 499.
    for ( ; hypsoCurve[i] < hypoxicArea && i > 0 ; i--);
    return i;
  }
  
  /**
   * Instead of gathering actor's infection extent, just enter a hypoxic
   * area extent (or, in opposite, the whole aquatory) in 
   * square kilometers.
   * All i need to do with it is to get its indices from the grid.
   * @param hypoxicArea
   */
  public void setHypoxicArea(double hypoxicArea)
  {
    // Equal new and old areas give equal depths, so no band is shown.
    setHypoxicArea(hypoxicArea, hypoxicArea);
  }

  public void setHypoxicArea(double newHypoxicArea, double oldHypoxicArea)
  {
    // Bathymetry and grid are built lazily, once, on the first call.
    if (grid == null)
    {
      /*
       * Read bathymetry data.
       */
      readDepth("/props/bs9260.rgn");
      setGrid();
    }
    // Clearing also drops the mouse flags, so the next mouse move sees null old flags and fires a
    // change.
    hash.clear();
    hash.put("newHypoxicArea", newHypoxicArea);
    hash.put("oldHypoxicArea", oldHypoxicArea);
    // hypoxicDepth returns an int; it is widened to double and stored as Double in the hash.
    double oldH = hypoxicDepth(oldHypoxicArea);
    double newH = hypoxicDepth(newHypoxicArea);
    hash.put("newHypoxicDepth", newH);
    hash.put("oldHypoxicDepth", oldH);
    minHypoxicDepth = Math.min(oldH, newH);
    maxHypoxicDepth = Math.max(oldH, newH);
    // The new depth is passed first and the old depth second.
    colorGenerator.setDepthBoundary(newH, oldH);
    generateRaster();
  }

  /*---------------------------------------------------------------------------
   * Mouse processing.
   *---------------------------------------------------------------------------*/
  public MapMouseListener getMapMouseListener()
  {
    return this;
  }

  @Override
  public String[] getMouseModeServiceList()
  {
    // The listener only receives events while the "Gestures" mouse mode is active.
    String[] ret = new String[1];
    ret[0] = "Gestures";
    return ret;
  }

  @Override
  public boolean mousePressed(MouseEvent e)
  {
    return false;
  }

  @Override
  public boolean mouseReleased(MouseEvent e)
  {
    return false;
  }
  
  @Override
  public boolean mouseClicked(MouseEvent e)
  {
    boolean consumeEvent = false;
    Boolean inArea;

    // Nothing is checked until setHypoxicArea has filled the hash.
    if (!hash.isEmpty())
    {
      try
      {
        LatLonPoint ll = (LatLonPoint) projection.inverse(e.getPoint());
        // valueAt gives the interpolated depth of the clicked cell. Failures, such as a point off
        // the grid or a null projection, are swallowed and nothing is fired.
        int value = (Integer) grid.valueAt(ll.getLatitude(), ll
            .getLongitude(), projection);
        // A point is inside the area when it is deeper than the shallower of the two depths.
        inArea = (value > minHypoxicDepth);
        if (inArea)
        {
          firePropertyChange(MOUSE_CLICK_IN_HYPOXIC_AREA, null, hash);
        }
      }
      catch(Exception error)
      {
        // Do nothing.
      }
    }
    
    return consumeEvent;
  }

  public void mouseEntered(MouseEvent event)
  {
  }

  public void mouseExited(MouseEvent event)
  {
  }

  @Override
  public boolean mouseDragged(MouseEvent e)
  {
    return false;
  }

  @Override
  public boolean mouseMoved(MouseEvent e)
  {
    Boolean inArea, oldInArea, inBand, oldInBand;
    boolean consumeEvent = false;
    if (!hash.isEmpty())
    {
      try
      {
        LatLonPoint ll = (LatLonPoint) projection.inverse(e.getPoint());
        int value = (Integer) grid.valueAt(ll.getLatitude(), ll
            .getLongitude(), projection);
        inArea = (value > minHypoxicDepth);
        // The band is the strip between the two depths, exclusive at both ends.
        inBand = inArea && (value < maxHypoxicDepth);
        // put returns the previous flag, which is null after a clear, so equals then fails and an
        // event fires.
        oldInArea = (Boolean) hash.put("mouseInArea", inArea);
        oldInBand = (Boolean) hash.put("mouseInBand", inBand);
        // A move is consumed only while the pointer is over the hypoxic area.
        consumeEvent = inArea;

        if (!inArea.equals(oldInArea) || !inBand.equals(oldInBand))
        {
          firePropertyChange(MOUSE_IN_HYPOXIC_AREA, null, hash);
        }
      }
      catch(Exception error)
      {
        // Do nothing.
      }
    }
    return consumeEvent;
  }

  @Override
  public void mouseMoved()
  {
  }

}
