/*
 * Holds one serializable row returned by getLoads: a key with a "river_" or "coast_" prefix, the
 * observation year and month (-1 for annual sums), and one value per loads column.
 */
package loads.server;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One loads record: key, observation year and month, and one value per loads column.
 */
public class LoadsRecord implements Serializable {
	
	private static final long serialVersionUID = 9223372036854224805L;
	
	public String keyID;
	public int year;
	public int month;
	/**
	 * These names are the SQL columns getLoads reads, and their order fixes each value's position
	 * in record.
	 */
	public static final String[] loadsColumnName =
		new String[]{ "RUNOFF", "NH4N", "NO23N", "TOTN", "PO4P", "TOTP", "SI" };	
	public ArrayList<Double> record = null;
	
	public LoadsRecord(String keyID, int year, int month, ArrayList<Double> record) {
		this.keyID = keyID;
		this.year = year;
		this.month = month;
		this.record = record;
	}
	
	@Override
	public String toString() {
		return "keyID="+keyID+"; "+year+"/"+month+" record "+(record!=null? "size="+record.size() : "is null");
	}
}
