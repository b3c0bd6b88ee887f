/*
 * Fetches station and hydrochem lines for a query box from a remote HTTP script and reshapes them
 * for the portal. requestData builds the URL from encoded parameters and reads the reply through
 * Util.requestData. It expects two blocks, each made of two header lines, data rows and an end
 * marker; station rows go through adjustStation and data rows through adjustQcode. The
 * portal.dk.url system property can replace the base URL.
 */
package portal.dk;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import portal.Util;

public class DKDataHandler {

	public List<String> getStations(String latBegin, String latEnd, String lonBegin, String lonEnd, String dateBegin,
			String dateEnd, String gap) {
		List<String> receivedData = requestData(latBegin, latEnd, lonBegin, lonEnd, dateBegin, dateEnd, gap);
		return receivedData;
	}

	private List<String> requestData(String latBegin, String latEnd, String lonBegin, String lonEnd, String dateBegin,
			String dateEnd, String timeWindow) {
		String urlScript = System.getProperty("portal.dk.url", "https://marweb.dmu.dk/getBEDDKStations/");
		String stationsScript = String.format(
				"%s?latBegin=%s&latEnd=%s&lonBegin=%s&lonEnd=%s&dateBegin=%s&dateEnd=%s&gapDay=%s&submit", urlScript,
				encodeParam(latBegin), encodeParam(latEnd), encodeParam(lonBegin), encodeParam(lonEnd),
				encodeParam(dateBegin), encodeParam(dateEnd), encodeParam(timeWindow));
		List<String> receivedData = Util.requestData(stationsScript);
		// firstEnd closes the station block and lastEnd closes the data block; if the marker is
		// missing, lastEnd is -1 and an empty list is returned.
		int firstEnd = receivedData.indexOf("*** The end ***");
		int lastEnd = receivedData.lastIndexOf("*** The end ***");

		List<String> res = new ArrayList<>();
		if (lastEnd > 0) {
			res.add(receivedData.get(0));
			res.add(receivedData.get(1));
			// The first two lines are the station names and types and are copied unchanged; the
			// data block's own two headers follow right after firstEnd.
			for (String str : receivedData.subList(2, firstEnd)) {
				res.add(adjustStation(str));
			}
			res.add("*** The end ***");
			res.add(receivedData.get(firstEnd + 1));
			res.add(receivedData.get(firstEnd + 2));
			for (String str : receivedData.subList(firstEnd + 3, lastEnd)) {
				res.add(adjustQcode(str));
			}
			res.add("*** The end ***");

		}
		return res;
	}

	private static String encodeParam(String value) {
		try {
			// String.valueOf turns a missing parameter into the text null, so it is still sent;
			// UTF-8 is always supported, so the catch only wraps a checked exception.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private String adjustStation(String str) {
		String[] token = str.split(",");
		// Columns 1 and 2 are latitude and longitude. The quoted timestamp is cut to its date: the
		// first 11 characters are the opening quote and a ten-character date, and a closing quote
		// is added. The time gets a colon after its third character, so a quoted '1230' becomes
		// '12:30'.
		token[1] = Util.degreeToDDMM(token[1]);
		token[2] = Util.degreeToDDMM(token[2]);
		token[3] = token[3].substring(0, 11) + "'";
		token[4] = token[4].substring(0, 3) + ":" + token[4].substring(3);

		StringBuffer res = new StringBuffer();
		res.append(token[0]);
		for (int i = 1; i < token.length; i++) {
			res.append(',');
			res.append(token[i]);
		}
		return res.toString();
	}

	private String adjustQcode(String str) {
		StringBuffer res = new StringBuffer();
		String[] token = str.split(",");

		res.append(token[0]);
		res.append(',');
		res.append(token[1]);
		// Keeps the first two columns, then walks the rest as value and flag pairs, setting the
		// flag to 0 where the value is null: 5,7,null,3,2.1,1 becomes 5,7,null,0,2.1,1.
		for (int i = 2; i < token.length; i += 2) {
			if (token[i].equalsIgnoreCase("null"))
				token[i + 1] = String.valueOf(0);
			res.append(',');
			res.append(token[i]);
			res.append(',');
			res.append(token[i + 1]);
		}

		return res.toString();
	}

	/**
	 * Runs one sample request and prints the start and end times and the line count; the lines
	 * themselves are skipped if any line equals Server error.
	 */
	public static void main(String[] args) throws Exception {
		DKDataHandler handler = new DKDataHandler();

		System.out.println("Hi There!");
		System.out.println(System.currentTimeMillis());
		List<String> receivedData = handler.requestData("5400",
				"5500", "1000", "1100", "1985-08-01", "1986-08-31", "31");
		System.out.println(receivedData.size());
		System.out.println(System.currentTimeMillis());

		if (!receivedData.contains("Server error")) {
			for (String str : receivedData)
				System.out.println(str);
		}

	}

}
