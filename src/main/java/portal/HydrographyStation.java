/*
 * Describes one station visit: ids, position, observation time and ship, plus a list of row arrays
 * in data for callers to fill. Its static CoordToStr and DateToStr produce the display text that
 * HydrographyMasterRecord stores.
 */
package portal;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class HydrographyStation implements Serializable
{
    private static final long serialVersionUID = 9223372036854224822L;

    int server_id;
    int id;
    double Lat;
    double Lon;
    Date ObsDate;
    String Ship;
    public ArrayList<Object[]> data;

    public HydrographyStation(int server_id, int id, double Lat, double Lon, Date ObsDate,
            String Ship)
    {
        this.server_id = server_id;
        this.id = id;
        this.Lat = Lat;
        this.Lon = Lon;
        this.ObsDate = ObsDate;
        this.Ship = Ship;
        this.data = new ArrayList<Object[]>();
    }

    /**
     * Leaves ids, position, date and ship at their defaults; only the row list is created.
     */
    public HydrographyStation()
    {
        this.data = new ArrayList<Object[]>();
    }

    public String getLatStr()
    {
        return CoordToStr(Lat);
    }

    public String getLonStr()
    {
        return CoordToStr(Lon);
    }

    public double getLat()
    {
        return Lat;
    }

    public double getLon()
    {
        return Lon;
    }

    public String getDateStr()
    {
        return DateToStr(ObsDate);
    }

    public String getShip()
    {
        return Ship;
    }

    public static String CoordToStr(double degrees)
    {
        final String DEGREE_SYMBOL = "°";
        final String MINUTE_SYMBOL = "′";

        // Whole degrees come from floor and minutes are rounded, so 55.999 gives 55 and 60, rolled
        // over to 56°00′; floor makes -10.25 give -11°45′.
        int dd = (int) Math.floor(degrees);
        int mm = (int) Math.round((degrees - dd) * 60);
        if (mm == 60)
        { // no 60 min;
            dd += 1;
            mm = 0;
        }
        DecimalFormat f = new DecimalFormat("00");
        return f.format(dd) + DEGREE_SYMBOL + f.format(mm) + MINUTE_SYMBOL;
    }

    public static String DateToStr(Date obsDate)
    {
        // A new formatter per call, using the JVM's default time zone, whose abbreviation is
        // appended.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm z");
        return df.format(obsDate);
    }

}
