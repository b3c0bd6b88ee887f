package mare.emep;

import java.awt.geom.Point2D;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Holds one loaded time slice of EMEP data and answers cell lookups and time-series queries;
 * setData must be called before any lookup or time series.
 */
public class DataHandler {
	/**
	 * Marker for missing values; cells at or below it count as missing in interpolate.
	 */
	final static double NO_DATA = -500;
	private final int iBegin = 0;
	private final int iEnd = 1199;
	private final int jBegin = 0;
	private final int jEnd = 519;
	private double[][] data = null;
	private String dataName = "";
	MetaDataRow metadata = null;

	public double[][] getData() {
		return data;
	}

	/** Return the value for the floating point coordinate x,y: linearly interpolated
	 *  if requested, otherwise the value of the nearest cell.
	 **/
	public double getValue(double x, double y, boolean interpolate) {
		return interpolate ? getInterpolatedValue(x, y) : getValue(x, y);
	}

	private double getValue(double x, double y) {
		double res = NO_DATA;
		if (data != null) {
			int i = (int) Math.round(x);
			int j = (int) Math.round(y);
			// Outside the index range the result is NO_DATA.
			if (i >= iBegin && i <= iEnd && j >= jBegin && j <= jEnd)
				res = data[i][j];
		}
		return res;
	}

	private double getInterpolatedValue(double x, double y) {
		double res = NO_DATA;
		if (data != null) {
			int i = (int) Math.floor(x);
			int j = (int) Math.floor(y);
			// The upper bound is exclusive here, so that i+1 and j+1 stay inside the array.
			if (i >= iBegin && i < iEnd && j >= jBegin && j < jEnd) {
				double sx = x - i;
				double sy = y - j;
				double f1 = interpolate(data[i][j], data[i][j + 1], sy, 1.0);
				double f2 = interpolate(data[i + 1][j],
						data[i + 1][j + 1], sy, 1.0);
				// For x=10.25, y=5.5: f1 and f2 are midway along j in columns 10 and 11, and the
				// result lies a quarter of the way from f1 to f2.
				res = interpolate(f1, f2, sx, 1.0);
			}
		}
		return res;
	}


	Point2D [] getTimeSeries(double x, double y) {
		Point2D [] res = null;
		double [] data = null;
		int i = (int) Math.round(x);
		int j = (int) Math.round(y);
		// Yearly data and out-of-range cells return null. The metadata must already be set by
		// setData.
		if (i >= iBegin && i <= iEnd && j >= jBegin && j <= jEnd 
				&& !metadata.periodOFTime.equals(MetaDatabase.typeOfData[0]) ) {
			data = Opendap_emep.getTimeSeries(metadata.ncFileName, metadata.varName,  i, j);
			res = new Point2D.Double[data.length];
			if ( metadata.periodOFTime.equals(MetaDatabase.typeOfData[1]) ) { // monthly
				for (int n = 0; n < data.length; n++) {
					// Calendar months are 0-based, so n is used directly as the month, and each
					// value is placed at the mid-month day of year.
					Calendar cal = new GregorianCalendar(metadata.year, n, 15);
					res[n] = new Point2D.Double(cal.get(Calendar.DAY_OF_YEAR), data[n]);
				}
			}
			else { // daily
				for (int n = 0; n < data.length; n++) {
					res[n] = new Point2D.Double(n+1, data[n]);
				}
			}
		}
		return res;
	}

	private double interpolate(double f1, double f2, double dx, double step) {
		// If only one value is valid it is returned unchanged; if neither is, f2 is returned.
		double res = 0;
		if (f1 > NO_DATA && f2 > NO_DATA)
			res = f1 + dx * (f2 - f1) / step;
		else if (f1 > NO_DATA)
			res = f1;
		else
			res = f2;
		return res;
	}

	public void setData(MetaDataRow row) {
		// Depending on the data time grid, we may need different kinds of calculation
		int i_time = 0;
		if ( row.periodOFTime.equals(MetaDatabase.typeOfData[0]) ) { // yearly
			i_time = 0;
		}
		else if ( row.periodOFTime.equals(MetaDatabase.typeOfData[1]) ) { // monthly
			i_time = row.month - 1;
		}
		else if ( row.periodOFTime.equals(MetaDatabase.typeOfData[2]) ) { // daily
			LocalDate date = LocalDate.of(row.year, row.month, row.day);
			// The day of year is 1-based, so the 10th day of the year gives time index 9.
			i_time = date.getDayOfYear() - 1;
		}
		else {
			System.out.println("mare.emep.DataHandler: Something is wrong");
		}
		data = Opendap_emep.getData(row.ncFileName, row.varName, i_time);
		metadata = row;
		dataName = metadata.varLongName+" ["+metadata.varUnit+"]";
	}

	public String getDataName() {
		return dataName;
	}
}
