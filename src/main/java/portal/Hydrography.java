/*
 * Aggregates hydrographic observations for one box into arrays indexed by parameter code, depth
 * layer and averaging-period column. The constructor trims the vertical boundaries at
 * lastLayerBoundary and sizes every array from the layer count and from the column holding toDate,
 * so boundaries, dates and period must be fixed before any value arrives. Each addValue call maps
 * depth to a layer through indexLayer and date to a column through dateToIndex. It then adds to
 * the running sum and count, files the value by calendar month in allData, and keeps the first
 * master record per station per column. The parameter arrays fullName, codeName and unitName are
 * parallel, and a position in them is the variable index used throughout.
 */
package portal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Object Hydrography keeps aggregated data for a box/average period/sub time window/layer/parameter
 */

public class Hydrography implements Serializable
{
    private static final long serialVersionUID = 9223372036854224807L;

    final public static long dayMillis = 24 * 60 * 60 * 1000;
    /**
     * yearMillis is the mean Gregorian year of 365.2425 days in milliseconds, rounded to a whole
     * number.
     */
    final public static long yearMillis = Math.round(365.2425 * dayMillis);
    /**
     * addValue takes the month in GMT from this one instance and resets its time on every call.
     */
    private Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

    /**
     * Must be ascending for the binary search in indexLayer; the constructor overwrites entries
     * beyond lastLayerBoundary in the caller's own array.
     */
    private double[] vertBoundaries; // vertical boundaries of layers;
    // the first element should be 0/the last +infty-like

    public static int hydroLength = 3;
    /**
     * Parallel with codeName and unitName; the index is the variable argument of addValue and the
     * first index of data, nData, season and allData.
     */
    public static String fullName[] =
            { "Temperature", "Salinity", "Total Oxygen", "Phosphate", "Phosphorus", "Silicate",
                    "Nitrate", "Nitrite", "Nitrite+Nitrate", "Ammonia", "Total Nitrogen", "Chlorophyll" };
    public static String codeName[] =
            { "Temp", "Salin", "TotOxy", "PO4P", "TotP", "SiO4", "NO3N", "NO2N", "NO23N", "NH4N", "TotN", "Chl" };
    public static String unitName[] =
            { "°C", "PSU", "ml/l", "µmol/l", "µmol/l", "µmol/l", "µmol/l", "µmol/l", "µmol/l",
                    "µmol/l", "µmol/l", "µg/l" };

    private String name = "";
    private double latCentre; // box center latitude
    private double lonCentre; // box center longitude

    private Date fromDate;
    private Date toDate;
    private double averagingPeriod;
    private boolean includeCoast = false;

    public String log = "";
    /**
     * Per code, layer and calendar month (0 is January, as Calendar.MONTH counts), every raw value
     * added, regardless of column.
     */
    public ArrayList<Double> allData[][][] = null;
    public double m0[][][] = null;
    public double m25[][][] = null;
    public double m50[][][] = null;
    public double m75[][][] = null;
    public double m100[][][] = null;

    public double data[][][] = null; // sum of values per code/layer/averaging period
    /**
     * data holds sums and nData counts per cell, so a cell's mean is data/nData when its count is
     * above zero.
     */
    public int nData[][][] = null;
    /**
     * One slot per averaging period of a year (getFrequency), pre-filled with -99.9 by the
     * constructor.
     */
    public double season[][][] = null;
    public Hashtable<String, HydrographyMasterRecord> stations[] = null; // stations per averaging period,
                                                                         // keyed by server_id and id
    public double minValue[];
    public double maxValue[];

    public int nColumns = 0;
    public int nLayers = 0;
    public int nCodes = codeName.length;

    /**
     * Deepest layer index passed to addValue so far; -1 until the first value.
     */
    public int lastLayer = -1;

    public Hydrography(String name, double[] llPoints, double[] vertBoundaries,
            double lastLayerBoundary, Date fromDate, Date toDate, double averagingPeriod,
            boolean includeCoast)
    {
        setName(name);
        setVertBoundaries(vertBoundaries);
        this.fromDate = fromDate;
        this.toDate = toDate;
        setAveragingPeriod(averagingPeriod);
        this.includeCoast = includeCoast;
        nLayers = 0;
        // The parameter is the same array the field now holds, so the field sees these changes.
        // Example: {0,10,20,50} with lastLayerBoundary 20 gives nLayers 3 and becomes
        // {0,10,20,MAX_VALUE}, so a 60 m depth falls in layer 2.
        for (int i = 0; i < vertBoundaries.length; i++)
        {
            if (vertBoundaries[i] <= lastLayerBoundary)
                nLayers++;
            else
                vertBoundaries[i] = Double.MAX_VALUE;
        }

        // One column per averaging period from fromDate through the period containing toDate: a
        // 365-day span with a 366-day period gives index 0 and one column, and a 45-day span with
        // 30-day periods gives two.
        nColumns = dateToIndex(toDate) + 1;
        stations = new Hashtable[nColumns];
        data = new double[nCodes][nLayers][nColumns];
        nData = new int[nCodes][nLayers][nColumns];
        season = new double[nCodes][nLayers][getFrequency()];
        allData = new ArrayList[nCodes][nLayers][12];

        for (int code = 0; code < nCodes; code++) for (int n = 0; n < nLayers; n++)
        {
            Arrays.fill(season[code][n], -99.9);
            for (int month = 0; month < 12; month++)
                allData[code][n][month] = new ArrayList<Double>();
        }
        m0 = new double[nCodes][nLayers][12];
        m25 = new double[nCodes][nLayers][12];
        m50 = new double[nCodes][nLayers][12];
        m75 = new double[nCodes][nLayers][12];
        m100 = new double[nCodes][nLayers][12];

        for (int k = 0; k < nColumns; k++)
            stations[k] = new Hashtable<String, HydrographyMasterRecord>(20);

        for (int code = 0; code < nCodes; code++)
            for (int n = 0; n < nLayers; n++)
                for (int k = 0; k < nColumns; k++)
                {
                    data[code][n][k] = 0;
                    nData[code][n][k] = 0;
                }
    }

    public void addValue(int server_id, int id, double lat, double lon, Date obsDate, String ship,
            double obsDepth, int variable, double value)
    {
        int layer = indexLayer(obsDepth);
        lastLayer = Math.max(lastLayer, layer);
        // variable must be below nCodes and obsDate must map to an existing column; otherwise the
        // array access throws.
        final int dateIndex = dateToIndex(obsDate);
        data[variable][layer][dateIndex] += value;
        nData[variable][layer][dateIndex]++;

        calendar.setTime(obsDate);
        allData[variable][layer][calendar.get(Calendar.MONTH)].add(value);

        // Later values from the same station in this column, such as other depths, keep the first
        // record's position and date.
        String strKey = String.format("server_id=%d id=%d", server_id, id);
        if (!stations[dateIndex].containsKey(strKey))
        {
            stations[dateIndex].put(strKey, new HydrographyMasterRecord(server_id, id, lat, lon,
                    obsDate, ship));
        }
    }

    private long getLengthMillis(Date beginDate, Date curDate)
    { // returns number of milliseconds from beginning of interval to curDate
        final long length = curDate.getTime() - beginDate.getTime();
        return length;
    }

    /**
     * index of the averaging period containing the date
     */
    public int dateToIndex(Date date)
    {
        Date from = getFromDate();
        // The cast truncates toward zero: with 30-day periods a date 45 days after fromDate gives
        // 1, and a date 15 days before fromDate also gives 0.
        return (int) (getLengthMillis(from, date) / (getAveragingPeriod() * Hydrography.dayMillis));
    }

    /**
     * index to the middle of interval
     */
    public Date indexToDate(int index)
    {
        Date from = getFromDate();
        // Index 1 with 30-day periods gives fromDate plus 45 days.
        final long time = Math.round(from.getTime() + (index + 0.5) * getAveragingPeriod()
                * Hydrography.dayMillis);
        return new Date(time);
    }

    /**
     * @return the fromDate
     */
    public Date getFromDate()
    {
        return fromDate;
    }

    /**
     * @return the toDate
     */
    public Date getToDate()
    {
        return toDate;
    }

    /**
     * @return the includeCoast
     */
    public boolean includeCoast()
    {
        return includeCoast;
    }

    /** returns the layer number with boundaries {start,end} */
    public int indexLayer(double depth)
    {
        // An exact match returns that boundary's layer; otherwise binarySearch returns -(insertion
        // point)-1, and -i-2 is the boundary just above. With {0,10,20}, depth 15 gives -3, so
        // layer 1; depth -1 gives -1, so -1, clamped to 0.
        int i = Arrays.binarySearch(vertBoundaries, depth);
        i = (i < 0) ? -i - 2 : i; // not found: boundary just above the depth
        i = (i < 0) ? 0 : i; // case 0 in between 0..depth0
        return i;
    }

    public double middleOfLayer(int n)
    {
        // The last layer has no real lower bound, so its top boundary is returned. With {0,10,20}
        // and three layers, layer 0 gives 5 and layer 2 gives 20.
        return (n < nLayers - 1) ? 0.5 * (vertBoundaries[n] + vertBoundaries[n + 1])
                : vertBoundaries[n];
    }

    public double middleOfLayer(double depth)
    {
        return middleOfLayer(indexLayer(depth));
    }

    /**
     * @param averagingPeriod
     *            the averaging period in days to set
     */
    public void setAveragingPeriod(double averagingPeriod)
    {
        this.averagingPeriod = averagingPeriod;
    }

    /**
     * @return the averaging period in days
     */
    public double getAveragingPeriod()
    {
        return averagingPeriod;
    }

    /**
     * @return number of averaging periods per year
     */
    public int getFrequency()
    {
        // 365 divided by the period, rounded: 30 days gives 12, 7 gives 52, 366 gives 1.
        return (int) Math.round(getWindowInterval() / getAveragingPeriod());
    }

    /**
     * @return days per year
     */
    public double getWindowInterval()
    {
        // Long division truncates 365.2425 to 365, so this returns 365.0.
        return Hydrography.yearMillis / Hydrography.dayMillis;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * @return the vertBoundaries
     */
    public double[] getVertBoundaries()
    {
        return vertBoundaries;
    }

    /**
     * @param topBound
     *            the vertBoundaries to set
     */
    public void setVertBoundaries(double topBound[])
    {
        this.vertBoundaries = topBound;
    }

    /**
     * @return the latCentre
     */
    public double getLatCentre()
    {
        return latCentre;
    }

    /**
     * @param latCentre
     *            the latCentre to set
     */
    public void setLatCentre(double latCentre)
    {
        this.latCentre = latCentre;
    }

    /**
     * @return the lonCentre
     */
    public double getLonCentre()
    {
        return lonCentre;
    }

    /**
     * @param lonCentre
     *            the lonCentre to set
     */
    public void setLonCentre(double lonCentre)
    {
        this.lonCentre = lonCentre;
    }

}
