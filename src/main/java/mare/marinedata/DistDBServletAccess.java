/*
 * Fetches marine hydrography for an area, the profile of one station, and the list of data servers
 * from a data-portal web service. getHydrography turns the area into a latitude/longitude box and
 * builds a station query string from the box, the dates and the account options. It sends that
 * string, with the raw area and layer settings, as serialized objects to a second endpoint and
 * reads back a gzip-compressed serialized Hydrography. getStation and getServers instead fetch
 * text rows through portal.Util.requestData and split them into comma-separated fields. All three
 * read server options from ServerProperties.props.
 */
package mare.marinedata;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.swing.JOptionPane;

import mare.Global;
import mare.Utilities;

import portal.Hydrography;
import portal.HydrographyMasterRecord;
import portal.HydrographyStation;
import portal.Util;

public class DistDBServletAccess {
	/**
	 * getHydrography posts to this endpoint; the getStations endpoint below is only the base of
	 * the query string it sends in the request body, while getStation and getServers request
	 * getStations directly.
	 */
	private static String url_getHydrography = Global.DataPortalServerURLpattern + "/GetHydrography";
	private static String url_portal_getStations = Global.DataPortalServerURLpattern + "/getStations";

	
	/**
	 * Get hydrography for given area
	 * 
	 * @param distDBAccounts Data servers and other options
	 * @param area Area
	 * @param fromDate From date
	 * @param toDate To date
	 * @param averagingPeriod Averaging period in days
	 * @param includeCoast Include coastal stations
	 * @param includeQuestionableData Include questionable data
	 * @return Hydrography
	 * @throws Exception
	 */
	public static Hydrography getHydrography(DistDBAccounts distDBAccounts, NamedArea area, Date fromDate, Date toDate,
			double averagingPeriod, boolean includeCoast, boolean includeQuestionableData) throws Exception {
		Hydrography hydro = null;
		
		// Bounds start at opposite extremes so the first coordinate pair visited replaces all
		// four.
		double latMin = Float.MAX_VALUE;
        double latMax = -Float.MAX_VALUE;
        double lonMin = Float.MAX_VALUE;
        double lonMax = -Float.MAX_VALUE;

        // More than six numbers is read as a polygon of latitude,longitude pairs; otherwise the
        // first three numbers are centre latitude, centre longitude and radius in degrees.
        boolean isPolygon = area.getCoord().length > 6;
        if (isPolygon) {
            double lat = -99.9;
            double lon = -99.9;
            for (int i = 0; i < area.getCoord().length / 2; i++) {
                lat = area.getCoord()[i * 2];
                lon = area.getCoord()[i * 2 + 1];
                latMin = Math.min(latMin, lat);
                latMax = Math.max(latMax, lat);
                lonMin = Math.min(lonMin, lon);
                lonMax = Math.max(lonMax, lon);
            }
        } else {
            double latCentre = area.getCoord()[0];
            double lonCentre = area.getCoord()[1];
            double radius = area.getCoord()[2];
            latMin = latCentre - radius;
            latMax = latCentre + radius;
            // The longitude half-width is widened by 1/cos(latitude) because meridians converge;
            // for centre 60, 10 and radius 1 this gives longitudes 8 to 12 and latitudes 59 to 61.
            lonMin = (float) (lonCentre - radius / Math.cos(Math.toRadians(latCentre)));
            lonMax = (float) (lonCentre + radius / Math.cos(Math.toRadians(latCentre)));
        }

        // Query stations. Extract necessary station information
        StringBuffer urlBuffer = new StringBuffer(url_portal_getStations);
		urlBuffer.append(String.format("?latBegin=%.4f&latEnd=%.4f&lonBegin=%.4f&lonEnd=%.4f", latMin, latMax, lonMin, lonMax));
        
		// Only the day part of each date goes into the query string; the full timestamps are sent
		// separately below.
		SimpleDateFormat dfg = new SimpleDateFormat("yyyy-MM-dd");
        String strDateBegin = dfg.format(fromDate);
        String strDateEnd = dfg.format(toDate);
        urlBuffer.append(String.format("&dateBegin=%s&dateEnd=%s", strDateBegin, strDateEnd));

        // Include coastal stations?
        if (!includeCoast)
            urlBuffer.append("&excludeCoastal");

        // Include all researchers, all parameters
            urlBuffer.append("&verbose&noRestriction&noTimeRestriction");
		
        // Option "Set timeout"
        int connectTimeout = distDBAccounts.getConnectTimeout();
        int readTimeout = distDBAccounts.getReadTimeout();
        if (distDBAccounts.isSetTimeout()) {
	        if (connectTimeout > 0)
	            urlBuffer.append(String.format("&connectTimeout=%d", connectTimeout));
	        if (readTimeout > 0)            
	            urlBuffer.append(String.format("&readTimeout=%d", readTimeout));
        }
        
        // Option "Remove duplicates"
        if (distDBAccounts.isRemoveDuplicates()) {
	        int coordDiff = distDBAccounts.getCoordDifference();
	        int timeDiff = distDBAccounts.getTimeDifference();
            // Time difference comes first, then coordinate difference, in the one comma-separated
            // value.
            urlBuffer.append(String.format("&removeDuplicates=%d,%d", timeDiff, coordDiff));
        }

        // Specify either list of all data servers or selected ones
        Collection<ServerProperties> servers = distDBAccounts.servers.values();
        // Each included server adds its own &database= entry, as id, id,user or id,user,password;
        // excluded servers are left out of the query entirely.
        for (ServerProperties serverProperties : servers) {
            if ((Boolean)(serverProperties.props.get("Include"))) {
                // Add server
                int server_id = (Integer)serverProperties.props.get("ID");
                String username = ((String)serverProperties.props.get("User name")).trim();
                String password = ((String)serverProperties.props.get("Password")).trim();
                urlBuffer.append(String.format("&database=%d", server_id));
                if (!username.isEmpty()) {
                    urlBuffer.append(String.format(",%s", username));
                    if (!password.isEmpty()) {
                        // Password is exposed in the request string
                        urlBuffer.append(String.format(",%s", password));
                    }
                }
            }
        }
        
        if (Global.isTestMode)
        	System.out.println(urlBuffer.toString().replaceAll("(&database=\\d+,[^,&]*),[^&]*", "$1,***"));
        URL url = new URL(url_getHydrography);
        URLConnection con = url.openConnection();
        con.setDoOutput(true);
        con.setUseCaches(false);
		// The objects are written one after another to a single stream, so the receiving side has
		// to read them in exactly this order and with these types.
		ObjectOutputStream stream_out = new ObjectOutputStream(con.getOutputStream());
        stream_out.writeObject(urlBuffer.toString());
        stream_out.writeObject(area.getName());
		stream_out.writeObject(area.getCoord());
        stream_out.writeObject(distDBAccounts.getVertBoundaries());
        stream_out.writeObject(area.getLastLayerBoundary());
		// Dates travel as epoch milliseconds (boxed Long) rather than as Date objects.
		stream_out.writeObject(fromDate.getTime());
		stream_out.writeObject(toDate.getTime());
		stream_out.writeObject(averagingPeriod);
        stream_out.writeObject(includeCoast);
        stream_out.writeObject(includeQuestionableData);
		stream_out.flush();
		stream_out.close();
        // The reply body is gzip-compressed, and inside it is a single serialized Hydrography
        // object.
        InputStream in = con.getInputStream();
        GZIPInputStream gis = null;
        ObjectInputStream stream_in = null;
        try {
            gis = new GZIPInputStream(in);
            stream_in = new ObjectInputStream(gis);
            hydro = (Hydrography) stream_in.readObject();
            // The centre is the midpoint of the box; for a circular area this is the given centre,
            // and for a polygon it is the middle of its extent.
            hydro.setLatCentre(0.5 * (latMin + latMax));
            hydro.setLonCentre(0.5 * (lonMin + lonMax));
        } finally {
            // Only the outermost stream that was opened is closed, because closing a wrapper also
            // closes the stream it wraps.
            if (stream_in != null)
                stream_in.close();
            else if (gis != null)
                gis.close();
            else
                in.close();
        }

        return hydro;
	}

	
	/**
	 * Get station hydrographic data 
	 * 
	 * @param distDBAccounts Data servers and other options
	 * @param rec Hydro station
	 * @return Hydrographic data for requested station
	 */
	public static HydrographyStation getStation(DistDBAccounts distDBAccounts, HydrographyMasterRecord rec) {
		// Stays null unless a returned row matches rec.id. Any non-parse failure shows an error
		// dialog and returns whatever station was built up to that point.
		HydrographyStation hydroStation = null;
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// Uncertainty in navigation: 1/60 degrees (~1 nm)
		double delta = 1d/60d;

		try {
	        // Query stations. Extract necessary station information
            double latMin = rec.lat - delta;
            double latMax = rec.lat + delta;
            double lonMin = rec.lon - delta;
            double lonMax = rec.lon + delta;
            double lat = -99.9;
            double lon = -99.9;
            
			SimpleDateFormat dfg = new SimpleDateFormat("yyyy-MM-dd");
            String strDateBegin = dfg.format(rec.date);
			GregorianCalendar cal = new GregorianCalendar();
			// The date range runs from the station's day to the next day, e.g. 2000-05-03 to
			// 2000-05-04.
			cal.setTime(rec.date); cal.add(GregorianCalendar.DAY_OF_YEAR, 1);
            String strDateEnd = dfg.format(cal.getTime());
            
	        StringBuffer urlBuffer = new StringBuffer(url_portal_getStations);
			urlBuffer.append(String.format("?latBegin=%.4f&latEnd=%.4f&lonBegin=%.4f&lonEnd=%.4f&dateBegin=%s&dateEnd=%s", latMin, latMax, lonMin, lonMax, strDateBegin, strDateEnd));
	        // Only the database the record came from is queried, with that server's credentials; a
	        // server id missing from distDBAccounts.servers fails here and leads to the error
	        // dialog.
	        urlBuffer.append(String.format("&database=%d", rec.server_id));		
	        ServerProperties serverProperties = distDBAccounts.servers.get(rec.server_id);
	        String username = ((String)serverProperties.props.get("User name")).trim();
	        String password = ((String)serverProperties.props.get("Password")).trim();
	        if (!username.isEmpty()) {
	            urlBuffer.append(String.format(",%s", username));
	            if (!password.isEmpty()) {
	                // pwd is exposed in the request string
	                urlBuffer.append(String.format(",%s", password));
	            }
	        }
			List<String> dataList = portal.Util.requestData(urlBuffer.toString());
	        if (Global.isTestMode) {
		        System.out.println(urlBuffer.toString().replaceAll("(&database=\\d+,[^,&]*),[^&]*", "$1,***"));
				for (String str : dataList)
					System.out.println(str);
		        
	        }
            Object[] stationDataRecord = null;
            int server_id = -1;
            int id = -1;
			// Row 0 is skipped; data rows start at index 1.
			for (int i = 1; i < dataList.size(); i++) {
				// Splits only on commas followed by an even number of double quotes, so commas
				// inside quoted fields are kept; the quotes are stripped afterwards.
				String[] token = dataList.get(i).split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
				for (int k = 0; k < token.length; k++)
					token[k] = token[k].replace("\"", "").trim();
	            // Field layout: server id, station id, latitude, longitude, date, time, ship,
	            // depth, then a value and quality pair for each Hydrography code.
	            server_id = Integer.valueOf(token[0]);		
	            id = Integer.valueOf(token[1]);		
	            // Only the station id is compared; the query is already limited to rec's database.
	            if (id == rec.id) {
	            	try {
			            lat = Double.valueOf(token[2]);
			            lon = Double.valueOf(token[3]);
			            Date obsDate = df.parse(token[4] + " " + token[5]);
			            String ship = token[6];
						// The first matching row creates the station; each matching row, this one
						// included, adds one depth record.
						if (hydroStation == null)
							hydroStation = new HydrographyStation(server_id, id, lat, lon, obsDate, ship);			
			            double depth = Double.valueOf(token[7]);
						// First element of stationDataRecord is depth
			            stationDataRecord = new Object[1 + Hydrography.codeName.length];
			            stationDataRecord[0] = depth;
			            int iDataBegin = 8;
						for (int k = 0; k < Hydrography.codeName.length; k++) {
				            // Pairs start at field 8, so variable k has its value at 8 + 2k and
				            // its quality at 9 + 2k; for k = 2 these are fields 12 and 13.
				            int iToken = iDataBegin + k * 2;
			            	double value = Double.valueOf(token[iToken]);
				            int quality = Integer.valueOf(token[iToken + 1]);
				            // Only quality flags 1 to 8 keep the value; any other flag shows a
				            // blank cell.
				            if (quality > 0 && quality < 9) {
				            	// Round value to 2 decimals.
					        	stationDataRecord[k + 1] = String.format("%.2f", value);
				            } else {
				            	stationDataRecord[k + 1] = " ";				            	
				            }														
						}
			        	// Add parameter values
			        	hydroStation.data.add(stationDataRecord);
	                } catch (ParseException e) {
	    	        	// A bad date or time drops just this row; the loop goes on with the next
	    	        	// row.
	    	        	System.out.println(dataList.get(i));
	                	e.printStackTrace();
	                }
	            }
			}						
        } catch (Exception e) {
        	// The message detail is shown only in test mode.
        	JOptionPane.showMessageDialog(Global.mainFrame, "The requested data could not be retrieved \n" + (Global.isTestMode ? e.getMessage() : ""), "Server error", JOptionPane.ERROR_MESSAGE);        	
        }
        return hydroStation;
	}
	

	
	
	/**
	 * Get data servers
	 * 
	 * @return Data servers
	 */
	public static Map<Integer, ServerProperties> getServers() {
		// Returns null when the request gives no rows.
		Map<Integer, ServerProperties> res = null;
        StringBuffer urlBuffer = new StringBuffer();
        urlBuffer.append(url_portal_getStations);
        urlBuffer.append("?listOfDatabases");
        List<String> dataList = portal.Util.requestData(urlBuffer.toString());
        if (dataList != null) {
        	// LinkedHashMap keeps the servers in the order the service lists them; a repeated id
        	// replaces the earlier entry.
        	res = new LinkedHashMap<Integer, ServerProperties>();
			for (Iterator<String> iter = dataList.iterator(); iter.hasNext();) {
				String[] token = iter.next().split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
				for (int i = 0; i < token.length; i++)
					token[i] = token[i].replace("\"", "").trim();
				// Rows with fewer than four fields are skipped. Field 0 is the id, field 1 the
				// colour, and field 2 "true" sets the include flag; user name and password start
				// empty.
				if (token.length > 3) {
					res.put(Integer.valueOf(token[0]), new ServerProperties(token[2].equalsIgnoreCase("true"), Integer.valueOf(token[0]), Utilities.getHTMLColor(token[1]), token[3], "", ""));
				}
			}
        } 

        return res;
	}
	
}
