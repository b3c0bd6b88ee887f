package mare.balts;

import com.bbn.openmap.omGraphics.grid.SimpleColorGenerator;

import java.awt.Color;

import mare.Utilities;

/**
 * Color generator for hypoxic zones
 * based on depth
 */
public class HypoxicColorGenerator extends SimpleColorGenerator {

	/** maximum depth limit [m] for subbasins that have hypoxic seasons*/
	private double depthMax = 9999;
	/** minimal depth limit [m] for subbasins that have hypoxic seasons*/
	private double depthMin = 9999;

	/** chocolate zone */
	private Color colorZone = Utilities.getHTMLColor("chocolate");
	/** band between the two depths - smaller if the new depth is the deeper one, otherwise larger */
	private Color colorBand = colorZone;
	/** hypoxic band red - larger than chocolate zone */
	private Color colorLarger = Utilities.getHTMLColor("red");
	/** hypoxic band blue - smaller than chocolate zone */
	private Color colorSmaller = Utilities.getHTMLColor("blue");

	public int calibratePointValue(int source) {
		
		// fully transparent white outside the hypoxic zone
		int rgb = 0x00FFFFFF;
		if (source > depthMin) {
			if (source < depthMax)
				rgb = colorBand.getRGB();
			else
				rgb = colorZone.getRGB();
		}
		return rgb;
	}

	/**
	 * sets new min and max depth
	 * @param newDepth first depth
	 * @param oldDepth second depth
	 */
	public void setDepthBoundary(double newDepth, double oldDepth) {
		depthMin = Math.min(newDepth, oldDepth);
		depthMax = Math.max(newDepth, oldDepth);
		colorBand = (newDepth > oldDepth ? colorSmaller : colorLarger);
	}


}
