/*
 * Holds one station's ids, position, time and ship both as typed fields and as display strings in
 * fieldValue, in fieldName order. The strings are formatted once by HydrographyStation's helpers
 * and don't follow later changes to the public fields.
 */
package portal;

import java.io.Serializable;
import java.util.Date;

public class HydrographyMasterRecord implements Serializable
{
    private static final long serialVersionUID = 9223372036854224812L;

    public static String fieldName[] =
            { "Server_id", "id", "Latitude", "Longitude", "Date", "Ship" };
    /**
     * Index i holds the text for fieldName[i].
     */
    public String fieldValue[] = new String[fieldName.length];
    public int server_id;
    public int id;
    public double lat;
    public double lon;
    public Date date;
    public String ship;

    HydrographyMasterRecord(int server_id, int id, double lat, double lon, Date date, String ship)
    {
        this.server_id = server_id;
        fieldValue[0] = Integer.toString(server_id);
        this.id = id;
        fieldValue[1] = Integer.toString(id);
        this.lat = lat;
        fieldValue[2] = HydrographyStation.CoordToStr(lat);
        this.lon = lon;
        fieldValue[3] = HydrographyStation.CoordToStr(lon);
        this.date = date;
        fieldValue[4] = HydrographyStation.DateToStr(date);
        this.ship = ship;
        fieldValue[5] = ship;
    }
}
