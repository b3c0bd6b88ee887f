/*
 * Holds the map view of model results and wires it to a lazily built ControlPanel window. When the
 * control panel fires a "Control_panel_draw" property change, drawMap parses the two runs chosen
 * in its combo boxes. It then lets the control panel compute palettes from both runs and fills the
 * map's region polygons with the selected variable. It also sets network-layer data for the first
 * two variables, and sets hypoxic areas derived from each run's bottom oxygen. The expert-mode
 * flag is kept here for parsing results and is also passed on to the control panel.
 */
package mare.balts;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JPanel;

import mare.Global;

public class ResultGraphicPanel extends JPanel
{

  private Vector results = null;

  private MapPanel mapPanel = null;

  private boolean isExpertMode = false;

  public ResultGraphicPanel()
  {
    setLayout(new BorderLayout());
    add(getMapPanel(), BorderLayout.CENTER);
  }

  /**
   * this() runs first and only builds the map panel, so results is already set when
   * getControlPanel builds the control panel here.
   */
  public ResultGraphicPanel(Vector results)
  {
    this();
    this.results = results;
    getControlPanel().setResults(this.results);
    getControlPanel().setTitle(" ");
    getControlPanel().pack();
  }

  private ControlPanel controlPanel = null;

  /**
   * Built on first call from whatever results holds then, so after the constructor that took
   * results it receives that vector.
   */
  public ControlPanel getControlPanel()
  {
    if (controlPanel == null)
    {
      controlPanel = new ControlPanel(results);
      controlPanel.addWindowListener(new WindowAdapter()
      {
        // Places the window 50 px left of its parent, with its bottom edge 40 px above the
        // parent's bottom edge.
        public void windowOpened(WindowEvent e)
        {
          Component parent = getControlPanel().getParent();
          getControlPanel().setLocation(parent.getX() - 50,
              parent.getY() + parent.getHeight() - getControlPanel().getHeight() - 40);
        }
      });
      controlPanel.addPropertyChangeListener(new PropertyChangeListener()
      {
        public void propertyChange(PropertyChangeEvent evt)
        {
          if (evt.getPropertyName().equals("Control_panel_draw"))
            drawMap();
        }
      });
    }
    return controlPanel;
  }

  MapPanel getMapPanel()
  {
    if (mapPanel == null)
    {
      mapPanel = new MapPanel();
    }
    return mapPanel;
  }

  private void drawMap()
  {
    // Both run combo boxes must hold items, or nothing is drawn and the map is left as it was.
    if ((getControlPanel().getCbFirstRun().getItemCount() > 0) &&
        (getControlPanel().getCbSecondRun().getItemCount() > 0))
    {
      ModelResultItem firstRun = (ModelResultItem)getControlPanel().
          getCbFirstRun().getSelectedItem();
      ModelResultItem secondRun = (ModelResultItem)getControlPanel().
          getCbSecondRun().getSelectedItem();
      ParseResults firstResult = new ParseResults(firstRun.getResult(),
                                                  isExpertMode);
      ParseResults secondResult = new ParseResults(secondRun.getResult(),
                                                   isExpertMode);
      double[][] firstVars = firstResult.getVarForMap();
      double[][] secondVars = secondResult.getVarForMap();
      // The palettes are derived from both runs' values together, so both maps share one colour
      // scale.
      getControlPanel().calculateMinMaxPalette(firstVars, secondVars);
      // The variable index selects the matching entry in the name, unit, accuracy, palette and
      // value arrays of the parsed results.
      int iVar = getControlPanel().getCbVariable().
          getSelectedIndex();
      String varName = firstResult.getVarNameForMap()[iVar];
      String varUnit = firstResult.getVarUnitForMap()[iVar];
      int varAccuracy = firstResult.getVarAccuracyForMap()[iVar];
      getMapPanel().networkLayer.clearLayer();
      // Network-layer data is set only for variables 0 and 1; the layer is cleared first, so other
      // variables show none.
      if (iVar <= 1)
        getMapPanel().networkLayer.setData(iVar,
                                            firstRun.toString(),
                                            firstRun.getForces(),
                                            firstRun.getResult(),
                                            secondRun.toString(),
                                            secondRun.getForces(),
                                            secondRun.getResult());
      // The second run's values are passed before the first run's, while the two run labels follow
      // in first, second order.
      getMapPanel().fillPolygons(getControlPanel().getPalettes()[iVar],
                                 Global.regionName,
                                 secondVars[iVar],
                                 firstVars[iVar],
                                 varName,
                                 varUnit,
                                 varAccuracy,
                                 getControlPanel().getCbFirstRun().getSelectedItem().toString(),
                                 getControlPanel().getCbSecondRun().getSelectedItem().toString());

      // The hypoxic areas go in the same second, then first order as the polygon values.
      getMapPanel().hypoxicLayer.
          setHypoxicArea(calcHypoxicArea(secondResult.getBottomOxygen()),
                         calcHypoxicArea(firstResult.getBottomOxygen()));
    }
  }

  /**
   * A straight line in o2 cut off at zero: o2 = 4 gives -42640 + 95803 = 53163, while o2 = 9 gives
   * -137 and returns 0.
   */
  private double calcHypoxicArea(double o2)
  {
    double a = -10660;
    double b = 95803;
    double res = a * o2 + b;
    return (res < 0) ? 0 : res;
  }

  public void refreshResults()
  {
    getControlPanel().refreshResults();
  }

  /**
   * The stored flag takes effect on the next drawMap, when both runs are parsed again.
   */
  public void setExpertMode(boolean isExpertMode)
  {
    getControlPanel().setExpertMode(isExpertMode);
    this.isExpertMode = isExpertMode;
  }

  public void clearMap()
  {
    getMapPanel().clearMap();
  }
}
