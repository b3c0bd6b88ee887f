package mare.cost;

import java.awt.Color;

/**
 * One arc of a pie chart: its angles in degrees, the value it shows out of totalValue, and its
 * colours. The centre and radius stay at zero until setLocation is called.
 */
public class ArcPieData
{
  double value = 0;   //Current value.
  double totalValue = 0;   //Max value for the Pie.
  String units = "";
  Color drawColor = null;   //Color to draw the arcs.
  Color fillColor = null;    //Color to fill the arcs.
  String header = "";   //Header string for the display.
  String text = "";   //Text to display for the footnote.
  double arcStart = 0;   //Starting point of this arc (degrees).
  double arcSize = 0;   //Angular size of this arc (degrees).
  float latCenter = 0;   //Latitude of the center of this pie.
  float lonCenter = 0;   //Longitude of the center of this pie.
  int radius = 0;   //Radius of this pie in pixels.

  public ArcPieData(double arcSize, double arcStart,
                    String header, double value,
                    double totalValue, String units,
                    Color drawColor, Color fillColor,
                    String text)
  {
    this.arcSize = arcSize;
    this.arcStart = arcStart;
    this.header = header;
    this.value = value;
    this.totalValue = totalValue;
    this.units = units;
    this.drawColor = drawColor;
    this.fillColor = fillColor;
    this.text = text;
  }

  /**
   * Places the pie on the map. The centre is in latitude and longitude, the radius in pixels.
   */
  public void setLocation(float latCenter, float lonCenter, int radius)
  {
    this.latCenter = latCenter;
    this.lonCenter = lonCenter;
    this.radius = radius;
  }

  @Override
  public String toString()
  {
    return header + " " + text + " value[" + value + "] totalValue[" +
        totalValue + "] arcSize[" + arcSize + "] arcStart[" + arcStart + "]";
  }
}
