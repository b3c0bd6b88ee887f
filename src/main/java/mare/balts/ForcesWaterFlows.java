/*
 * Holds fixed water-exchange tables between basins, the vertical exchange and the Skagerrak
 * exchange, and formats each as text. Numbers have one decimal and are each followed by a space,
 * with a newline after every row. The horizontal table is 7 by 7, so it gives seven lines; each of
 * the two one-dimensional arrays gives a single line.
 */
package mare.balts;

import java.text.DecimalFormat;

/** utility class to manage water exchange parameters **/
public class ForcesWaterFlows {

	/** horizontal water exchange between basins */
	private static final double[][] horizontalExchange = {
		{0, 289.6, 0, 0, 0, 0, 0},
		{173.1, 0, 1237.2, 0, 0, 0, 0},
		{0, 1009.3, 0, 435.3, 133.4, 1355.7, 0},
		{0, 0, 554, 0, 0, 0, 0},
		{0, 0, 171.2, 0, 0, 0, 0},
		{0, 0, 840.7, 0, 0, 0, 1211.9},
		{0, 0, 0, 0, 0, 687 , 0}};

	/** vertical water exchange */
	private static final double[] verticalExchange = {792.5, 2125.9};
	
	/** water exchange with Skagerrak */
	private static final double[] skagerrakExchange = {1814.1, 2372.9};
	
	/**
	 * One shared formatter serves all three string methods, so all of them print numbers in the
	 * same one-decimal form.
	 */
	static DecimalFormat df = new DecimalFormat("0.0");
	public static String getHorizontalExchangeAsString(){
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < horizontalExchange.length; i++) {
			for (int j = 0; j < horizontalExchange[i].length; j++) {
				buf.append(df.format(horizontalExchange[i][j]));
				buf.append(" ");
			}
			buf.append("\n");
		}
		return buf.toString();
	}
	
	public static String getVerticalExchangeAsString(){
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < verticalExchange.length; i++) {
			buf.append(df.format(verticalExchange[i]));
			buf.append(" ");
		}
		buf.append("\n");
		return buf.toString();
	}
	
	public static String getSkagerrakExchangeAsString(){
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < skagerrakExchange.length; i++) {
			buf.append(df.format(skagerrakExchange[i]));
			buf.append(" ");
		}
		buf.append("\n");
		return buf.toString();
	}
	
	/**
	 * The getters return the static arrays themselves, so any write by a caller changes every
	 * later string and read.
	 */
	public static double[][] getHorizontalExchange(){
		return horizontalExchange;
	}
	
	public static double[] getSkagerrakExchange(){
		return skagerrakExchange;
	}
	
	public static double[] getVerticalExchange(){
		return verticalExchange;
	}

}
