/*
 * Loads a time series of depth profiles from text rows into a codes × layers × samples array, then
 * derives averages and statistics over a chosen date window. The constructor parses each row with
 * the inner DataRow class and counts layers from the rows that share the first date. It infers a
 * fixed time step from the first and last dates, then calls calculate. calculate fills per-period
 * means, a day-of-year climatology, monthly quantiles and whole-window quantiles for each code and
 * layer. It relies on the stored from-date and averaging period that dateToIndex and indexToDate
 * read, and on the shared GMT calendar.
 */
package mare.baltsem;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

public class TimeDepthData {
	public static final long dayMillis   = 24*60*60*1000;
	/**
	 * Mean Gregorian year in milliseconds: 365.2425 days times dayMillis, rounded to a long.
	 */
	public static final long yearMillis  = Math.round(365.2425*dayMillis);
	
	/**
	 * Shared by calculate and getYear; setTime changes its state, so each use sets the date
	 * immediately before reading fields.
	 */
	private Calendar calendar    = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
	private String basinName     = "";
	public List<TimeDepthMetadata> tdMetadataList = null;
	Date dateBegin;
		Date dateEnd;
	long timeStep    = 0;
	public  double[][][] originalData;
	private double[] vertBoundaries;
	private int nLayers           = 0;
	private int nCodes            = 0;
	private Date fromDate;
	private Date toDate;
	public  int fromIndex;
	public  int toIndex;
	private double averagingPeriod  = 365.2425/12;
	
	/**
	 * Per-period means, with buckets of averagingPeriod days counted from fromDate; after
	 * calculate, -99.9 marks buckets that received no sample.
	 */
	public  double[][][] data       = null;
	public  int[][][]    nData      = null;
	public  int          nColumns   = 0;
	public  int          lastLayer  = -1;
	/**
	 * Value pools indexed by Calendar month 0–11; they exist only during calculate and are set to
	 * null at its end.
	 */
	public  Vector<Double>[][][] allData    = null;
	
	public  double[][][] m0         = null;
	public  double[][][] m25        = null;
	public  double[][][] m50        = null;
	public  double[][][] m75        = null;
	public  double[][][] m100       = null;
	/**
	 * Day-of-year climatology: the slot is day-of-year divided by averagingPeriod, floored,
	 * averaged over all years in the window.
	 */
	public  double[][][] season     = null;
	private int[][][]    nSeason    = null;
    
	/**
	 * Statistics over every sample from fromIndex to toIndex for each code and layer, ignoring the
	 * season.
	 */
	public  double[][]   vert_m0    = null;
	public  double[][]   vert_m25   = null;
	public  double[][]   vert_m50   = null;
	public  double[][]   vert_m75   = null;
	public  double[][]   vert_m100  = null;
	public  double[][]   vert_mean  = null;
	private int[][]      vert_nMean = null;
	
	/**
	 * Extremes per code across all layers and months, taken from the ends of the sorted monthly
	 * pools.
	 */
	public  double[]     minValue;
	public  double[]     maxValue;
	
	public TimeDepthData (String name, List<String> result, boolean isCSV, List<TimeDepthMetadata> tdMetadataList) {
		setBasinName(name);
		this.tdMetadataList = tdMetadataList;
		nCodes = tdMetadataList.size();

		ArrayList<Double> topBound = new ArrayList<Double>();
		
		DataRow row = new DataRow();
		// The first and last rows give the time span, so rows must be ordered by date with each
		// profile's layers in the same order.
		row = new DataRow (result.get(0), isCSV, tdMetadataList);
		dateBegin = row.date;
		
		row = new DataRow (result.get(result.size()-1), isCSV, tdMetadataList);
		dateEnd = row.date;
		
		int i = 0;
		// The leading rows that share the first date define the layers, and their depths become
		// the layer tops; the loop also parses, and discards, the first row with a different date.
		while (i < result.size() && (row = new DataRow (result.get(i++), isCSV, tdMetadataList)).date.equals(dateBegin)) {
			topBound.add(row.depth);
		}
		nLayers = topBound.size();
		// Sample count is rows divided by layers, e.g. 120 rows with 4 layers gives 30 profiles;
		// integer division drops an incomplete trailing profile.
		originalData = new double[nCodes][nLayers][result.size()/nLayers];

		// Span divided by the number of intervals, e.g. 30 profiles spanning 29 days gives a
		// one-day step.
		timeStep = getLengthMillis(dateBegin, dateEnd) / (originalData[0][0].length - 1);
		
		// Sentinel bottom for the deepest layer, so binarySearch in indexLayer places any depth
		// below the last top into the last layer.
		topBound.add(Double.MAX_VALUE);
		vertBoundaries = new double[topBound.size()];
		
		for (int j=0; j<vertBoundaries.length; j++)
			vertBoundaries[j] = topBound.get(j);
		
		for (int k=0; k<result.size(); k++) {
			// Row k maps to profile k / nLayers and layer k % nLayers, e.g. with 4 layers row 9 is
			// profile 2, layer 1.
			int iColumn = (int)Math.floor(k/nLayers);
			int iLayer = k - iColumn*nLayers;
			
			row = new DataRow (result.get(k), isCSV, tdMetadataList);
			for (int j=0; j<tdMetadataList.size(); j++) {
				originalData[j][iLayer][iColumn] = row.vars[j];
			}
		}
		
		// Initial summary over the whole record with 30-day periods.
		calculate(dateBegin, dateEnd, 30);
	}
	
	/**
	 * Recomputes every derived array; fromDate and averagingPeriod are stored first because
	 * dateToIndex and getPointsPerYear read them.
	 */
	public void calculate(Date fromDate, Date toDate, double averagingPeriod) {
		lastLayer = nLayers - 1;
        this.fromDate = fromDate;
        this.toDate   = toDate;
        this.averagingPeriod = averagingPeriod;
		// Buckets from fromDate to toDate inclusive, e.g. 365 days with a 30-day period rounds
		// 12.17 to 12, giving 13 buckets.
		nColumns    = dateToIndex(toDate)+1;

		data       = new double[nCodes][nLayers][nColumns];
		nData      = new int[nCodes][nLayers][nColumns];

		for (int i=0; i<nCodes; i++) {
			for (int j=0; j<nLayers; j++) {
				Arrays.fill(data[i][j], 0);
				Arrays.fill(nData[i][j], 0);
			}
		}
		
		// With a 30-day period getPointsPerYear is floor(366/30) = 12, so there are 13 season
		// slots.
		season     = new double[nCodes][nLayers][getPointsPerYear()+1];
		nSeason    = new int[nCodes][nLayers][getPointsPerYear()+1];
		allData    = new Vector[nCodes][nLayers][12];
		m0         = new double[nCodes][nLayers][12];
		m25        = new double[nCodes][nLayers][12];
		m50        = new double[nCodes][nLayers][12];
		m75        = new double[nCodes][nLayers][12];
		m100       = new double[nCodes][nLayers][12];
		vert_m0    = new double[nCodes][nLayers];
		vert_m25   = new double[nCodes][nLayers];
		vert_m50   = new double[nCodes][nLayers];
		vert_m75   = new double[nCodes][nLayers];
		vert_m100  = new double[nCodes][nLayers];
		vert_mean  = new double[nCodes][nLayers];
		vert_nMean = new int[nCodes][nLayers];
		
		// Initialize arrays for collecting retrieved values
		for (int k=0; k<nCodes; k++) {
			for (int j=0; j<nLayers; j++) {
				Arrays.fill(season[k][j], 0);
				Arrays.fill(nSeason[k][j], 0);
				for (int i=0; i<12; i++) {
					allData[k][j][i] = new Vector<Double>();
				}
			}
		}
		
		// Collecting data, from the first sample on or after fromDate, so that it falls into bucket 0 or later
		fromIndex = (int)Math.ceil((double)getLengthMillis(dateBegin,fromDate) / timeStep);
		// Floor keeps the last sample at or before toDate, e.g. a one-day step with toDate 10.5
		// days after dateBegin gives 10.
		toIndex   = (int)Math.floor(getLengthMillis(dateBegin,  toDate) / timeStep);
		Date curDate = new Date();
		
		for (int i=fromIndex; i<=toIndex; i++) {
			curDate.setTime(dateBegin.getTime()+i*timeStep);
			// A sample goes to the nearest whole period from fromDate, because dateToIndex rounds.
			int dataIndex = dateToIndex(curDate);
			calendar.setTime(curDate);
			int month = calendar.get(Calendar.MONTH);
			// E.g. day-of-year 45 with a 30-day period gives slot 1.
			int iSeason = (int)Math.floor(calendar.get(Calendar.DAY_OF_YEAR) / getAveragingPeriod());
			
			for (int j=0; j<nLayers; j++) {
				for (int k=0; k<nCodes; k++) {
					allData[k][j][month].add(Double.valueOf(originalData[k][j][i]));
					data[k][j][dataIndex] += originalData[k][j][i];
					nData[k][j][dataIndex]++;
					season[k][j][iSeason] += originalData[k][j][i];
					nSeason[k][j][iSeason]++;
				}
			}
		}
		
		minValue = new double[nCodes];
		maxValue = new double[nCodes];
		Vector<Double> values = new Vector<Double>();

		// Filling blanks, calculation of monthly quantiles, vertical mean and quantiles
		for (int i=0; i<nCodes; i++) {
			// Start from opposite extremes, so the first real value replaces each of them.
			minValue[i] = Double.MAX_VALUE;
			maxValue[i] = -Double.MAX_VALUE;
			for (int j=0; j<nLayers; j++) {

				// averaging data per column and per season point
				for (int k=0; k<nColumns; k++) {
					int n = nData[i][j][k];
					if (n > 0)
					    data[i][j][k] /= n;
					else
						data[i][j][k] = -99.9;
				}

				int kEnd = getPointsPerYear()+1;
				for (int k=0; k<kEnd; k++) {
					int n = nSeason[i][j][k];
					if (n > 0)
						season[i][j][k] /= n;
					else
						season[i][j][k] = -99.9;
				}

				kEnd = 12;
				for (int k=0; k<kEnd; k++) {
					int l = 0;
					int r = allData[i][j][k].size()-1;
					// Ascending order lets getQuantity interpolate by position, and makes the
					// first and last elements the minimum and maximum.
					quickSort (allData[i][j][k], l, r);

					if (!allData[i][j][k].isEmpty()) {
						minValue[i] = Math.min(minValue[i], (double)allData[i][j][k].elementAt(0));
						maxValue[i] = Math.max(maxValue[i], (double)allData[i][j][k].elementAt(allData[i][j][k].size()-1));
					}
					
					// A month with no samples gets -999.9 from getQuantity for all five quantiles.
					m0[i][j][k] = getQuantity(allData[i][j][k], 0);
					m25[i][j][k] = getQuantity(allData[i][j][k], 25);
					m50[i][j][k] = getQuantity(allData[i][j][k], 50);
					m75[i][j][k] = getQuantity(allData[i][j][k], 75);
					m100[i][j][k] = getQuantity(allData[i][j][k], 100);
				}
				
				// Calculation of vertical mean and quantiles
				values.clear();
				vert_mean[i][j] = 0;vert_nMean[i][j] = 0;
				for (int iColumn=fromIndex; iColumn<=toIndex; iColumn++) {
					values.add(originalData[i][j][iColumn]);
					vert_mean[i][j] += originalData[i][j][iColumn];
					vert_nMean[i][j]++;
				}
				// The mean is 0 when the window holds no samples.
				vert_mean[i][j] = vert_nMean[i][j]>0 ? vert_mean[i][j]/vert_nMean[i][j] : 0;
				int l = 0;
				int r = values.size()-1;
				quickSort (values, l, r);
				
				vert_m0[i][j]=getQuantity(values, 0);
				vert_m25[i][j]=getQuantity(values, 25);
				vert_m50[i][j]=getQuantity(values, 50);
				vert_m75[i][j]=getQuantity(values, 75);
				vert_m100[i][j]=getQuantity(values, 100);
			}
		}
		
		// Deallocating memory
		allData = null;
	}
	
    /**
     * Sorts vector data with quick sort algorithm, starting from left to right
     * @param data vector for sorting
     * @param l left border
     * @param r right border
     */
	void quickSort (Vector data, int l, int r)
    {
		int i=l, j=r;
		if (l >= r) return;

		// The middle element is the pivot; the scans stop at elements on the wrong side, swap them
		// and advance until the indices cross, leaving [l..j] no greater and [i..r] no smaller
		// than the pivot.
		Double mid = (Double)data.elementAt((l + r)/2);
		while (true) {
			while ((Double)data.elementAt(i)<mid)
				i++;
			while ((Double)data.elementAt(j)>mid)
				j--;
			if (i<=j) {
				Double dp = (Double)data.elementAt(i);
				data.setElementAt (data.elementAt(j), i);
				data.setElementAt (dp, j);
				i++; j--;
			}
			if (i>j)
				break;
		}
		if (l<j) quickSort (data, l, j);
		if (i<r) quickSort (data, i, r);
    }
	
    /**
     * Linear interpolation at position (size-1)*percentage/100 in an ascending vector, e.g. 4
     * values at 50 gives position 1.5, halfway between elements 1 and 2; an empty vector returns
     * -999.9.
     */
    double getQuantity (Vector data, double percentage) {
    	int length = data.size()-1;
    	if (length<0) return -999.9;
    	
    	double coef = length*0.01*percentage;
    	int iBack = (int)Math.floor(coef);
    	coef -= iBack;
    	// At 100 percent iBack is already the last index, so iFront stays there and coef is 0.
    	int iFront = iBack<length ? iBack+1 : iBack;
    	return (Double)data.elementAt(iBack) + coef*((Double)data.elementAt(iFront) - (Double)data.elementAt(iBack));
    }
	
    private int getYear(Date date) {
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }
    
    public int getMinYear() {
    	return getYear(dateBegin);
    }
    
    public int getMaxYear() {
    	return getYear(dateEnd);
    }
	
    public int getFromYear() {
    	return getYear(getFromDate());
    }
	
    public int getToYear() {
    	return getYear(getToDate());
    }
    
	private long getLengthMillis(Date beginDate, Date curDate) {
		long length = curDate.getTime() - beginDate.getTime();
		return length;
	}
	
	/**
	 * Counts whole averaging periods from fromDate and rounds, e.g. 44 days with a 30-day period
	 * gives round(1.47) = 1.
	 */
	private int dateToIndex(Date date) {
		return (int)Math.round(getLengthMillis(getFromDate(), date) / (getAveragingPeriod()*dayMillis));
	}
	
	public Date indexToDate(int index) {
		Date from = getFromDate();
		// dateToIndex rounds, so index whole periods is the middle of the bucket.
		long time = Math.round(from.getTime() + index*getAveragingPeriod()*dayMillis);
		return new Date(time);
	}
	
    private double getAveragingPeriod() {
        return averagingPeriod;
    }
	
    public int getPointsPerYear() {
        // E.g. a 30-day period gives floor(366/30) = 12.
        return (int)Math.floor(366 / getAveragingPeriod());
    }
    
    public Date getFromDate() {
        return fromDate;
    }
    
    public Date getToDate() {
        return toDate;
    }
	
    /**
     * Finds a layer for specified depth
     * @param depth depth to look up
     * @return index of the layer containing the depth
     */
	public int indexLayer (double depth) {
	    // On a miss, binarySearch returns -(insertion)-1, so -i-2 is the index of the top just
	    // above the depth; depths above the first top clamp to 0, e.g. tops [0,10,20,MAX] with
	    // depth 15 give -3, then 1.
	    int i = Arrays.binarySearch(vertBoundaries, depth);
	    i = i < 0 ? -i-2 :  i;
	    i = i < 0 ? 0    :  i;
	    return i;
	}
	
	/**
	 * Returns vertical middle of layer (number of layer: 0, 1, ...)
	 * @param n number of layer
	 * @return depth in layer
	 */
	public double middleOfLayer(int n) {
		double res = 0;
		// Halfway between a layer's top and the next top; the last layer, whose next bound is the
		// sentinel, extends by half the previous layer's thickness, e.g. tops [0,10,20] give 25
		// for layer 2; a single layer returns its top.
		if (n < nLayers-1)
			res = 0.5*(vertBoundaries[n] + vertBoundaries[n+1]);
		else if (n > 0)
			res = vertBoundaries[n] + 0.5*(vertBoundaries[n] - vertBoundaries[n-1]);
		else
			res = vertBoundaries[n];
		return res;
	}
	
	/**
	 * Returns vertical middle of the layer containing the given depth
	 * @param depth depth in layer
	 * @return depth in layer
	 */
	public double middleOfLayer(double depth) {
		return middleOfLayer(indexLayer(depth));
	}
	
	public String getBasinName() {
		return basinName;
	}
	
	private void setBasinName(String name) {
		basinName = name;
	}
	
	public double[] getVertBoundaries() {
		return vertBoundaries;
	}
	
	/**
	 * indexLayer needs this array in ascending order, with a final bound below the deepest top.
	 */
	public void setVertBoundaries(double[] topBound) {
		this.vertBoundaries = topBound;
	}
	
    /**
     * One parsed input line: date fields, depth and the scaled variable values in tdMetadataList
     * order.
     */
    class DataRow {
        int day;
        int month;
        int year;
        int hour;
        Date date;
        double depth;
        double[] vars;

        DataRow() {}

        /**
         * CSV rows are "yyyy-MM-dd, depth, values…"; other rows are whitespace-separated "day
         * month year hour depth values…"; an empty or null string leaves every field unset.
         */
        DataRow (String str, boolean isCSV, List<TimeDepthMetadata> tdMetadataList) {
        	if (str != null && !str.isEmpty()) {
	            String[] token = null;
	            if (isCSV) {
	        		Reader in = null;
					in = new StringReader(str);
					try {
		                // Only the last record's tokens are kept; a single input line yields one
		                // record.
		                for (CSVRecord record : CSVFormat.DEFAULT.parse(in)) {
		                	token = new String[record.size()];
		                	for (int i=0; i<token.length; i++) {
		                		token[i] = record.get(i);
			                }
		                }
					} catch (IOException e) {
						e.printStackTrace();
					}
	            }
            	else
		            token = str.trim().split("\\s+");
	            
	            int nValues = tdMetadataList.size();
	            int k = 0;
	            if (isCSV) {
            		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            		try {
            			// The CSV date is parsed in GMT at midnight, while hour
            			// is set to 12 regardless. On a parse failure the date stays null.
            			date = sdf.parse(token[k++]);
            			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            			cal.setTime(date);
            			day   = cal.get(Calendar.DAY_OF_MONTH);
            			month = cal.get(Calendar.MONTH)+1;
            			year  = cal.get(Calendar.YEAR);
            			hour  = 12;
            			} catch (ParseException e) {
            			e.printStackTrace();
            		}
	            }
	            else {
	            	day   = Integer.valueOf(token[k++]);
	            	month = Integer.valueOf(token[k++]);
	            	year  = Integer.valueOf(token[k++]);
	            	hour  = Integer.valueOf(token[k++]);
	            	// Text months are 1-based, while Calendar months start at 0.
	            	Calendar cal = new GregorianCalendar(year, month-1, day, hour, 0);
	            	date = cal.getTime();
	            }

	            // k now points at the depth token, 1 for CSV and 4 otherwise.
	            depth = Double.valueOf(token[k]);
	            
	            vars = new double[tdMetadataList.size()];
	            TimeDepthMetadata tdMetadata = null;
	            for (int i=0; i<nValues; i++) {
	            	tdMetadata = tdMetadataList.get(i);
	                // Each variable's column is an offset from the depth token, e.g. whitespace
	                // input with column 1 reads token 5, multiplied by the coefficient.
	                vars[i] = tdMetadata.getCoefficient() * Double.valueOf(token[tdMetadata.getColumn()+k]);
	            }
            }
        }
        
        /**
         * Column titles in the same order toString writes its values.
         */
        public String getHeader() {
        	String res = String.format("\"%s\", \"%s\"", "Date", "depth");
        	for (TimeDepthMetadata td : tdMetadataList)
        		res += String.format(", \"%s\"", td.toString());
	        return res;
        }
        
        @Override
        public String toString() {
	        // Depth is written with 2 decimals and each variable with 3.
	        String res = String.format("\"%04d-%02d-%02d %02d:00\", %.2f", year, month, day, hour, depth);
	        for (int i=0; i<vars.length; i++)
	        	res += String.format(", %.3f", vars[i]);
	        return res;
        }
    }
}
