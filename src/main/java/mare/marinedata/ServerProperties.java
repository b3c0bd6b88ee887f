/*
 * Describes one data server as an ordered map of column name to value, plus the set of column
 * names that may be edited. The constructor inserts the values in the same order as colName, and
 * LinkedHashMap keeps that order when the map is iterated. Server ID and server name are the only
 * columns left out of the editable set.
 */
package mare.marinedata;

import java.awt.Color;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Contains information about a single server from where the station's data collected
 * 
 */
public class ServerProperties
{
	public static final String colInclude = "Include";
	public static final String colServer_id = "ID";
	public static final String colServerName = "Server name";
	public static final String colUserName = "User name";
	public static final String colPassword = "Password";
	public static final String colColour = "Colour";
	
	/**
	 * Column order: Include, ID, Colour, Server name, User name, Password; this differs from the
	 * constructor's parameter order.
	 */
	public static final String colName[] = new String[]{colInclude, colServer_id, colColour, colServerName, colUserName, colPassword}; 

	/**
	 * Holds a Boolean, an Integer, a Color and three Strings under the col* keys. Callers cast the
	 * values back by key, for example the ID to Integer and the colour to Color.
	 */
	public Map<String, Object> props = null;
	public Set<String> editable = null;

	public ServerProperties(boolean isIncluded, int server_id, Color color, String serverName, String userName, String password)
	{
		props = new LinkedHashMap<String, Object>();
		editable = new HashSet<String>();
		
		props.put(colInclude, isIncluded);
		props.put(colServer_id, server_id);
		props.put(colColour, color);
        props.put(colServerName, serverName);
        props.put(colUserName, userName);
        props.put(colPassword, password);
        
        editable.add(colInclude);
        editable.add(colUserName);
        editable.add(colPassword);
        editable.add(colColour);
	}
}
