/*
 * Fetches a text response for a latitude/longitude box and date range from an HTTP endpoint and
 * reshapes it into a station metadata section and a data section, each closed by a "*** The end
 * ***" line. The response is split by that same marker. Lines before the first marker are
 * metadata: a header, a type line, then station rows. Lines between the first and last marker are
 * data, and the first of them names the variable codes. setCodeToIndex must run before the
 * three-argument getData, because getData reads column positions from the shared codeToIndex map
 * that setCodeToIndex fills. Oxygen values are adjusted according to the database alias.
 */
package portal.syke;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import portal.Util;

public class SykeDataHandler {
	
	/**
	 * Codes looked up in the received data header, in output order. Position i pairs with
	 * dasVarNames[i], and positions 0 and 1 (ID, OBSDEP) get no quality column in the output.
	 */
	private final String[] dasVarCodes = {"ID", "OBSDEP", "TEMP", "PSAL", "DOXY", "PHOS", "TPHS", "SLCA", "NO3N", "NTRI", "NTRZ", "AMON", "NTOT", "CPWC"}; 
	/**
	 * Output header names, with the same length and order as dasVarCodes. getDataHeader emits
	 * nothing if the two lengths differ.
	 */
	private final String[] dasVarNames = {"ID", "OBSDEP", "TEMP", "SALIN", "TOTOXY", "PO4P", "TOTP", "SIO4", "NO3N", "NO2N", "NO23N", "NH4N", "TOTN", "CHL"};
	
	/**
	 * Maps each trimmed code from the received data header line to its column position. It is
	 * instance state that setCodeToIndex rebuilds on every request and the three-argument getData
	 * reads, so concurrent requests on one instance would share it.
	 */
	private Map<String, Integer> codeToIndex = new HashMap<String, Integer>();
	              
		
	/**
	 * Converts the ddmm bounds to degrees before requesting. An empty or error response is passed
	 * through unchanged; otherwise the method builds metadata, marker, header, data rows and a
	 * final marker. ParseException comes from the metadata timestamp parsing.
	 */
	public List<String> getDasStations(String dbAlias, String latBegin, String latEnd, String lonBegin, String lonEnd, 
			String dateBegin, String dateEnd, String timeWindow) throws ParseException {
		
		List<String> res = new ArrayList<String>();
		
		List<String> receivedData = requestData(dbAlias, Util.ddmmToDegree(latBegin), Util.ddmmToDegree(latEnd), 
				 Util.ddmmToDegree(lonBegin), Util.ddmmToDegree(lonEnd), dateBegin, dateEnd, timeWindow);
		
		// A response holding the exact line "Server error" is returned as it is instead of being
		// parsed.
		if (receivedData == null || receivedData.isEmpty() || receivedData.contains("Server error")) {
			res.addAll(receivedData);
		}
		else {
			// Must come before getData below, which resolves its columns through codeToIndex.
			setCodeToIndex(receivedData);
			res.addAll(getMetaDataForDas(receivedData));
			res.add("*** The end ***");
			res.addAll(getDataHeader(dasVarCodes, dasVarNames));
			res.addAll(getData(dbAlias, receivedData, dasVarCodes));
			res.add("*** The end ***");
		}
			
		return res;
		
	} //getDasStations
	
	/**
	 * Manual run with bounds already in degrees, so requestData is called directly and skips the
	 * ddmm conversion. It prints both the raw and the reshaped output.
	 */
	public static void main(String[] args) throws Exception {
		SykeDataHandler handler = new SykeDataHandler();
		String dbAlias = "Sumppu";

		List<String> receivedData = handler.requestData(dbAlias, "57.3033", "57.3367", "20.0333", "20.0667", "2007-05-30", "2007-12-31", "366");

		if (!receivedData.contains("Server error")) {
		
		handler.setCodeToIndex(receivedData);

		System.out.println("allSYKEstations");
		for (String str : receivedData) {
			System.out.println(str);
		}

		List<String> forDas = new ArrayList<String>();
		forDas.addAll(handler.getMetaDataForDas(receivedData));
		forDas.add("*** The end ***");
		forDas.addAll(handler.getDataHeader(handler.dasVarCodes, handler.dasVarNames));
		forDas.addAll(handler.getData(dbAlias, receivedData, handler.dasVarCodes));
		forDas.add("*** The end ***");

		System.out.println("forDas");

		for (String str : forDas) {
			System.out.println(str);
		}

		} // if

	} // main
		
	/**
	 * Builds a GET query with every parameter URL-encoded. The system property portal.syke.url
	 * overrides the built-in base address, and Util.requestData supplies the response lines.
	 */
	private List<String> requestData(String databaseAlias, String latBegin, String latEnd, String lonBegin, String lonEnd, 
								     String dateBegin, String dateEnd, String timeWindow) {

	    String urlScript = System.getProperty("portal.syke.url", "http://nodc.fmi.fi/grafeio/at/rest/flow-1/download.bed/page-7/baltic/grafeio/bed/download.txt");
	    
	    String stationsScript = String.format("%s?alias=%s&latBegin=%s&latEnd=%s&lonBegin=%s&lonEnd=%s&dateBegin=%s&dateEnd=%s&timeWindow=%s&submit", 
	   		                                   urlScript, encodeParam(databaseAlias), encodeParam(latBegin), encodeParam(latEnd), 
	   		                                   encodeParam(lonBegin), encodeParam(lonEnd), encodeParam(dateBegin), 
	   		                                   encodeParam(dateEnd), encodeParam(timeWindow));
	   
	    return (Util.requestData(stationsScript));
	    
	} //requestData

	/**
	 * Encodes as UTF-8 and returns null for null, so String.format writes the text "null" into the
	 * query. A UTF-8 encoding failure is rethrown as an unchecked exception.
	 */
	private static String encodeParam(String value) {
		if (value == null) return null;
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	} // encodeParam

	
	/**
	 * Returns the lines before the first marker as a subList view of receivedData. With no marker,
	 * indexOf gives -1 and Math.max turns it into 0, so the result is empty.
	 */
	private List<String> getMetaData(List<String> receivedData) {
		int from = 0;
		int to = Math.max(0, receivedData.indexOf("*** The end ***"));
		return (receivedData.subList(from, to));
	} // getMetaData

	private List<String> getMetaDataForDas(List<String> receivedData) throws ParseException {
		List<String> res = new ArrayList<String>();
	    List<String> metaData = getMetaData(receivedData);
		Calendar cal = new GregorianCalendar();
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				 
	    correctMetaDataHeader(metaData);
	    	
	    res.add(metaData.get(0)); //csv header
	    res.add(metaData.get(1)); //data types 
	    
	    // For each station row, columns 1 and 2 go from degrees to ddmm, and column 3's timestamp
	    // is split. For example, '2007-06-01 13:45:00' becomes '2007-06-01' in column 3 and
	    // '13:45' in column 4, overwriting whatever column 4 held.
	    for (int i = 2; i < metaData.size(); i++) {
	    	String[] vars = metaData.get(i).split(","); //0 st_id, 1 lat, 2 lon, 3 date, 4 time, 5 ship
	    	vars[1] = Util.degreeToDDMM(vars[1]);
	    	vars[2] = Util.degreeToDDMM(vars[2]);
	    	
	    	cal.setTime(df.parse(vars[3].replace("'", "").trim()));
	    	vars[3] = String.format("'%tY-%<tm-%<td'", cal);
	    	vars[4] = String.format("'%tH:%<tM'", cal);
	    	
	    	StringBuffer buffer = new StringBuffer();
	    	for (int j = 0; j < vars.length; j++) {
	    		if (j > 0) buffer.append(",");
	    		buffer.append(vars[j]);
	    	} // for j
	    	res.add(buffer.toString());
	    	
	    } // for i
	    return res;
	  
	} //  getMetaDataForDas 
	    
	/**
	 * Returns a view of the lines strictly between the first and last marker, or null for null
	 * input. With no marker, from is 0 and to is max(0, -1) = 0; with a single marker, to equals
	 * from. Both cases give an empty list.
	 */
	private List<String> getData(List<String> receivedData) {
		
		List<String> res = null;

		
		if (receivedData != null) {
		int from = receivedData.indexOf("*** The end ***") + 1;
		int to = Math.max(from, receivedData.lastIndexOf("*** The end ***"));
		res = receivedData.subList(from, to);
		}
		
		return res;
		
	} // getData
		
	
	/**
	 * Replaces the first three type names with INTEGER, FLOAT, FLOAT, keeps the rest, and writes
	 * the rejoined line back at index 1. This matches the numeric ddmm values that
	 * getMetaDataForDas puts in columns 1 and 2.
	 */
	private void correctMetaDataHeader(List<String> metaData) {
	    String[] types = metaData.get(1).split(",");
	    //replace data types
	    types[0] = "INTEGER";
	    types[1] = "FLOAT";
	    types[2] = "FLOAT";
	    
	    StringBuffer buffer = new StringBuffer();
    	for (int i = 0; i < types.length; i++) {
    		if (i > 0) buffer.append(",");
    		buffer.append(types[i]);
    	} // for i
    	// replace in metaDataFor types were received
    	metaData.set(1, buffer.toString());
	} // correctMetaDataHeader
			
	/**
	 * Builds a name line and a type line, with column 0 as INTEGER and the others as FLOAT. From
	 * index 2 on, each name is followed by a Q-prefixed SMALLINT column. For example, ID, OBSDEP,
	 * TEMP gives "ID,OBSDEP,TEMP,QTEMP" and "INTEGER,FLOAT,FLOAT,SMALLINT".
	 */
	private List<String> getDataHeader(String[] neededCodes, String[] headerNames) {
		List<String> res = new ArrayList<String>();
		
		// neededcodes[i] = headerNames[i], neededCodes[0], headerNames[0] = "ID"
		if (neededCodes.length == headerNames.length) {
			
			//generate header lines
			StringBuffer header1 = new StringBuffer();
			StringBuffer header2 = new StringBuffer();
			
			for (int i = 0; i < headerNames.length; i++) {
				if (i > 0) {
					header1.append(",");
					header2.append(",");
				} //if

				header1.append(headerNames[i]);
				header2.append(((i == 0)) ? "INTEGER" : "FLOAT");

				if (i > 1) { //id and obsdepth does not have quality-variable     
					header1.append(","); header1.append("Q"); header1.append(headerNames[i]); 
					header2.append(","); header2.append("SMALLINT");
				} //if
			} //for i
			res.add(header1.toString());
			res.add(header2.toString());
			
		} //if
		
		return res;
		
	} //getDataHeader

	/**
	 * Resolves each needed code to its received column, or -1 when it is absent. It then emits one
	 * line per data row in neededCodes order, and these columns line up with getDataHeader's
	 * output.
	 */
	private List<String> getData(String dbAlias, List<String> receivedData, String[] neededCodes) {
	    
		List<String> res = new ArrayList<String>();
		
	    int[] codeIndex = new int[neededCodes.length]; //put indexes corresponding to codes from metaData
	    
	    Integer index = null;
	    for (int i = 0; i < neededCodes.length; i++) {
	    	index = codeToIndex.get(neededCodes[i]);
	    	if (index != null) {codeIndex[i] = index;} 
	    	else {codeIndex[i] = -1;} //no such variable among received data
	    }
	    
	    List<String> data = getData(receivedData);
	    
	    for (int i = 2; i < data.size(); i++) {
	    	  String[] vars = data.get(i).split(","); // 0 = id, rest are parametres
	    	  
	    	  StringBuffer buffer = new StringBuffer();
	    	  String value = null;
	    	  int quality = Util.qc_missedData;
	    	  
	    	  // Each column takes one of three values. Text "Null" in any case gives
	    	  // qc_missedData, an absent column writes "null" with qc_missedData, and anything
	    	  // else gets qc_OK.
	    	  for (int j = 0; j < codeIndex.length; j++) {
	    		  if (j > 0) buffer.append(",");
	    		  
	    		  
	    		  //get text value, for id, obsvar, there is no quality variable 
	    		  if (codeIndex[j] >= 0) {value = vars[codeIndex[j]]; quality = ((value.equalsIgnoreCase("Null"))) ? Util.qc_missedData : Util.qc_OK;} 
		    	  else {value = "null"; quality = Util.qc_missedData;}
	    		  
	    		  // Only the oxygen column is adjusted, and only for the Sumppu and Algabase
	    		  // aliases.
	    		  if (neededCodes[j] == "DOXY") {
	    			  if (dbAlias.equalsIgnoreCase("Sumppu")) {
   			             //if H2S > 0 then set oxygen to negative value
		    			  try {
		    			         // A missing SPWC column makes codeToIndex.get return null, and
		    			         // unboxing it throws. A non-numeric H2S value also throws. Both
		    			         // are caught below, leaving value and quality unchanged.
		    			         double h2s = Double.valueOf(vars[codeToIndex.get("SPWC")]);
		    			         double o2;
		    			         
		    			         try {
		    			        	 // Unparseable oxygen, including "null", is treated as 0 for
		    			        	 // the test below.
		    			        	 o2 = Double.valueOf(value); // can be null
		    			         } catch (Exception e) {o2 = 0;}
		    			         
		    			         // Oxygen below 1e-6 together with positive H2S is replaced by a
		    			         // negative value. For example, h2s 2.13 gives -0.1, written as
		    			         // "-0.100000".
		    			         if ((o2 < 0.000001) && (h2s > 0.000001)) {
		    			        	 value = String.format(Locale.ROOT, "%f", getNegativeOxygen(h2s));
		    			        	 quality = Util.qc_Calculated; //NEd not reliable data
		    			        	 
		    			         } // if h2s 
		 	 		             
		    			    } catch (Exception e) {// no h2s or not number
		    			  
		    			    } // try-catch h2s
	    			
	    		    } // if Sumppu
	    			  else if (dbAlias.equalsIgnoreCase("Algabase")) {
	    				  try {
		    			         // Numeric oxygen is divided by 44.661, so 8.9322 becomes
		    			         // "0.200000". A non-numeric value throws and keeps its original
		    			         // text and quality.
		    			         double o2 = Double.valueOf(value);
		    			         // unit conversion
		    			         value = String.format(Locale.ROOT, "%f", o2 / 44.661);
		    			         quality = Util.qc_Calculated; 
	    				  } catch (Exception e) { // no oxygen
	    					  
	    				  } // try-catch o2
	    				  
	    			  } // if Algabase 
	    			  
	    			
	    		  } // if doxy
	    		  
	    		  buffer.append(value); //#variable
	    		  // The quality value follows only columns from index 2 on, matching the Q columns
	    		  // in getDataHeader.
	    		  if (j > 1) {
	    			  buffer.append(","); 
	    			  buffer.append(quality); //are already converted to text
	    		  }
		    	  
	    	  } // for j
	    	  res.add(buffer.toString());
	      
	    } // for i
	    
		return res;
		
	} // get Data
	
	    /**
	     * Computes -2 * h2s / 42.6; for example, 2.13 gives -0.1.
	     */
	    private double getNegativeOxygen(double h2s) {
	    	double res = ((-2.0 * h2s) / 42.6); // stoicheometric coefficient 2.0
	    	return res;
        } // getNegativeOxygen
	
	 /**
	  * Clears the map and then fills it from the first line between the markers. With no data
	  * lines the map stays empty, so every needed code later resolves to -1.
	  */
	 private void setCodeToIndex(List<String> receivedData) {
		 codeToIndex.clear();
		 List<String> data = getData(receivedData);
		 
		 if (data != null && data.size() > 0) {
		 
		 String header = getData(receivedData).get(0);
		 String[] codes = header.split(",");
			
		 for (int i = 0; i < codes.length; i++) {
			codeToIndex.put(codes[i].trim(), i);
		 } // for
		 
		 } // if
		 
	 } // setCodeToIndex
	 
	 

} //SykeDataHandler
