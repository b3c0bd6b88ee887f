/*
 * Holds a station's code, name, coordinates and coastal flag, printable as one CSV line.
 */
package portal.smhi;

import java.util.Locale;

public class Station {
	String code;
	String name;
	double lat;
	double lon;
	boolean isCoastal = false;
	Station(String code, String name, double lat, double lon) {
		this.code = code;
		this.name = name;
		this.lat = lat;
		this.lon = lon;
	}
	
	Station(String code, String name, double lat, double lon, boolean isCoastal) {
		this(code, name, lat, lon);
		this.isCoastal = isCoastal;
	}	
	
	@Override
	public String toString() {
		// The name is quoted, and Locale.ROOT makes %f print six decimals with a dot.
		return String.format(Locale.ROOT, "%s,\"%s\",%f,%f,%s", code, name, lat, lon, isCoastal);
	}
}
