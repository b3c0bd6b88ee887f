package mare.cost;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

import mare.Global;
import mare.Nest;

/**
 * The Class GamsCodeManager is a mare-specific reader/writer for the GAMS
 * model file. Tables, sets and scalars are parsed out of the GAMS code
 * (tables to ArrayList<Object[]>, scalars to a hash table). getCode writes
 * the current tables and scalars back into the code between the
 * #NEST_BEGIN and #NEST_END markers.
 */

public class GamsCodeManager  {
    /** GAMS code read from /props/mare.gms */
    private StringBuffer gamsCode;
                                           
    public String gamsResult = "";

    /** HashMap of <HashMap> containing GAMS sets (list items + comment that appear
     * between //). */
    public HashMap<String,HashMap<String,String> > sets = 
        new HashMap<String,HashMap<String,String> >();

    /** tables that may be easily visualized = {list_name, [[col1,col2,..],[v1,v2,..],[..]]
     */
    public HashMap   <String, ArrayList<Object[]> > tables = 
                                         new HashMap   <String, ArrayList<Object[]> >();

    /** container for 2D arrays (data that appear in GAMS code as extended "Sets" */
    public HashMap   <String, HashMap <String, ArrayList<String>> > sets2D = 
                                         new HashMap   <String, HashMap <String, ArrayList<String>> >();
    
    /** results that may be easily visualized = {list_name, [[col1,col2,..],[v1,v2,..],[..]] */
    public HashMap   <String, ArrayList<Object[]> > results = 
                                         new HashMap   <String, ArrayList<Object[]> >();

    /** all GAMS scalars */
    public HashMap <String, Double> scalars = new HashMap <String, Double>();

    /** dictionary of sets = hash[item] = comment and hash[comment] = item. */
    public HashMap <String, String> dictionary = new HashMap <String, String>();

    /** GAMS Solving status */
    public int solveStatus   = 0;

	/** GAMS Model status */
	public int modelStatus   = 0;
	
	/**
	 * Instantiates a new gams code manager.
	 */
	public GamsCodeManager() {
		gamsCode = new StringBuffer(20480);
		readCode();
	}

	/*
	 * read gams code from the text file 
	 */
	public void readCode() {
	    InputStream inpStream = 
	        Nest.class.getResourceAsStream("/props/mare.gms");

	    // Reading again replaces the code, including any block written by getCode.
	    gamsCode.setLength(0);
		String str = "";
		
		try {
			InputStreamReader inp    = new InputStreamReader(inpStream);
			BufferedReader    in     = new BufferedReader(inp);
			
			do {
				str = in.readLine();
				if (str != null) {
					gamsCode.append(str);
					// readLine strips line ends. They are put back because the table parser reads
					// the header line up to '\n'.
					gamsCode.append("\n");
				}
			} while (str != null);
			
			inp.close();
		}
		catch (Exception ex) {
			JOptionPane.showMessageDialog(Global.mainFrame, 
			        "Error. Check file with GAMS code ","", JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace();
		}
		
		// Clearing before parsing drops entries from an earlier read. If the resource was missing
		// or unreadable, the maps end up holding only what the partial code yields.
		tables.clear();
		sets.clear();
		sets2D.clear();
		results.clear();
		scalars.clear();
		dictionary.clear();
		
		parseTables();
		parseSets();
		parseScalars();
	}

	/**
	 * Remove quotation marks, if any.
	 * 
	 * @param str
	 *            the str
	 * 
	 * @return the string
	 */
	private String removeQuotationMarks(String str) {
		StringBuffer buf = new StringBuffer(str);
		int    i = 0; 
		
		// Every quote becomes a blank and only the ends are trimmed, e.g. "\"Jan month\"" becomes
		// "Jan month".
		while ((i = buf.toString().indexOf("\"")) >= 0) {
			buf.setCharAt(i, ' ');
		}
		
		return  buf.toString().trim();
	}
	
	/*
	 * Parse scalars.
	 */
	private void parseScalars() {
	    String str = new String(gamsCode);
        int    iBegin = 0, iEnd = -1;
        String strOperator = "";
        
        while (iBegin > -1 && iBegin < str.length()) {
        
            iBegin = str.toLowerCase().indexOf("scalar ", iBegin);
            if (iBegin < 0) {
                break;
            }
            else {
                iEnd = str.indexOf(";",iBegin);
                if (iEnd > iBegin) {
                    strOperator = str.substring(iBegin,iEnd);
                    // Only scalars with a /value/ are stored; bare declarations are skipped.
                    if (strOperator.indexOf("/") > 0) {
                        try {
                            StringTokenizer token = 
                                new StringTokenizer(strOperator, " /", false);
                            String value, name;
                            // Example: scalar r rate /0.05/ gives name "r". The next call skips "
                            // rate " up to the first '/', and the value is "0.05". Without a
                            // description only a blank is skipped.
                            token.nextToken();
                            name = token.nextToken(" ").trim();
                            // skip any comment (if any) appearing after scalar name
                            token.nextToken("/"); 
                            value = token.nextToken("/").trim();
                            scalars.put(name, Double.valueOf(value));
                        }
                        catch (Exception ex) {
                            JOptionPane.showMessageDialog(Global.mainFrame,
                                    "Error. Check scalar definitions in the GAMS code ","",
                                    JOptionPane.ERROR_MESSAGE);
                            ex.printStackTrace();
                        }                                                                 
                    }
                }
                // The next search starts at this statement's ';'. If no ';' follows, iEnd is -1
                // and the loop ends.
                iBegin = iEnd;                                               
            }
        }
	} // end parse scalars //
	
	/**
	 * Gets the 2D set present in strOperator, which appeared in GAMS code
	 * in the 2D set definition format. Collect items associated with each
	 * of the primary items (e.g. Jan.(state1,state2,..) is returned
	 * as hash[Jan] = {state1,state2,..}).
	 * 
	 * @param strOperator
	 *            the str operator
	 * 
	 * @return the 2D set
	 */
    private HashMap <String,ArrayList<String>> get2Dset(String strOperator) {
        int    iBegin, iEnd;
        String key2D;
        HashMap <String,ArrayList<String>> hash = 
            new HashMap <String,ArrayList<String>>();
        
        // Drops everything up to the first '/' and the last character. Example: x(a,b) /
        // Jan.(s1,s2), Feb.(s3) / gives {Jan=[s1,s2], Feb=[s3]}.
        strOperator  = strOperator.substring
            (strOperator.indexOf("/") + 1,strOperator.length()-1).trim();
        iBegin = 0;
        iEnd   = 0;
        key2D  = "";
        
        while (iBegin >= 0 && (iEnd = strOperator.indexOf(".",iBegin)) >= 0) {
            key2D = strOperator.substring(iBegin,iEnd).trim();
            StringTokenizer token = 
                new StringTokenizer(strOperator.
                        substring(strOperator.indexOf("(",iEnd)+1,
                                strOperator.indexOf(")",iEnd)),",",false);

            ArrayList<String> secondary = new ArrayList<String>();
            while (token.hasMoreTokens()) {
                String secondaryItem = token.nextToken().toString().trim();
                secondary.add(secondaryItem);
            }
            hash.put(key2D, secondary);
            
            iBegin = strOperator.indexOf(")",iEnd) + 1;
            // Skips a comma directly after ')' so the next key starts after it.
            iBegin += (strOperator.startsWith(",",iBegin) ? 1 : 0);
        }
        
        return hash;
    }
	
	/**
	 * Parses the sets and stores them in sets (1D sets:
	 * sets[setName][item] = comment) and sets2D (2D sets), then builds
	 * the dictionary from the 1D sets.
	 */
	private void parseSets() {
        String str = new String(gamsCode);
        int    iBegin = 0, iEnd = -1;
        String strOperator = "";
        
        while (iBegin > -1 && iBegin < str.length()) {

            iBegin = str.toLowerCase().indexOf("set ", iBegin);
            if (iBegin < 0) {
                break;
            }
            else {
                iEnd = str.indexOf(";",iBegin);
                if (iEnd > iBegin) {
                    strOperator = str.substring(iBegin,iEnd);
                    
                    try {
                        StringTokenizer token = 
                            new StringTokenizer(strOperator," (",false);
                        token.nextToken();
                        String name = token.nextToken(" (").trim();

                        // check if 1D or 2D set;
                        // a "(" right after the set name marks a 2D set
                        boolean isMulti = strOperator.substring(
                                strOperator.indexOf(name, 3)+name.length()
                                ).trim().startsWith("(");
                        
                        if (!isMulti) {
                        
                            HashMap <String, String> values = new HashMap <String, String>();
                            token.nextToken("/");
                            while (token.hasMoreTokens()) {
                                // Items are split on ',' or '/'. The first word is the element and
                                // the rest, quotes removed, is its comment. Example: /Jan
                                // "January", Feb/ gives {Jan=January, Feb=""}.
                                String item = token.nextToken(",/").trim();
                                StringTokenizer itemToken = new StringTokenizer(item," ",false);
                                String element = itemToken.nextToken().trim();
                                String comment = removeQuotationMarks(
                                        item.substring(element.length()));
                                values.put(element,comment);
                            }
                            sets.put(name,values);
                        }
                        
                        else {
                            sets2D.put(name,get2Dset(strOperator));
                        }
                                                                 
                    }
                    catch (Exception ex) {
                        JOptionPane.showMessageDialog(Global.mainFrame, 
                                "Error. Check set definitions in the GAMS code ",
                                "",JOptionPane.ERROR_MESSAGE);
                        ex.printStackTrace();
                    }   
                }
                iBegin = iEnd;                                               
            }
        } // end parse set //
        
        // build a dictionary (caption <-> key) using the parsed sets //
        Iterator it = sets.values().iterator();
        Iterator keyIt;
        HashMap  setMap;
        String   key, comment;
        while (it.hasNext()) {
            setMap = (HashMap) it.next();
            keyIt = setMap.keySet().iterator();
            while (keyIt.hasNext()) {
                key     = keyIt.next().toString();
                comment = setMap.get(key).toString();
                // Entries map both ways, so a comment equal to any key, or a key shared by two
                // sets, overwrites an earlier entry. Which one wins follows HashMap iteration
                // order.
                dictionary.put(key,comment);
                dictionary.put(comment,key);
            }                
        }                                              
	}  // end parse sets //
	
	
	/**
	 * Parses the tables and store them in the hashtable as
	 * hash[Table_name] = table
	 * E.g. table[0] = (names of the table columns: "Area", column1, column2)
	 * table[1..] = (key, value1, value2)
	 * 
	 * Parameters with values enclosed between two '/' are stored as
	 * tables with the single column "Value".
	 */
	private void parseTables() {
		String str = new String(gamsCode);
		int    iBegin, iEnd;
		String strOperator = "";
		
		iBegin = 0;
		iEnd   = -1;
		
        while (iBegin > -1 && iBegin < str.length()) {

            // look for the next "parameter" or "table" word
            int iParam = str.toLowerCase().indexOf("parameter ", iBegin);
            int iTable = str.toLowerCase().indexOf("table ", iBegin);
            // When neither keyword follows, iBegin becomes Integer.MAX_VALUE rather than -1.
            // indexOf then returns -1, and iBegin = iEnd ends the loop at the bottom.
            iBegin = Math.min((iParam > -1 ? iParam : Integer.MAX_VALUE), 
                               (iTable > -1 ? iTable : Integer.MAX_VALUE));
            if (iBegin < 0) break;
            
            iEnd = str.indexOf(";",iBegin);
            if (iEnd > iBegin) {
                strOperator = str.substring(iBegin,iEnd);
                try {
                    StringTokenizer token = 
                        new StringTokenizer(strOperator);
                    boolean isTable = token.nextToken().toLowerCase().trim().
                        startsWith("table");
                    
                    // parameters need at least 2 '/' to hold values
                    int i = 0;
                    // Tables are always parsed. Parameters need a '/' after index 0 and a second
                    // one after it, so declarations without values are skipped.
                    if (isTable || 
                       ((i = strOperator.indexOf("/")) > 0 && 
                         strOperator.indexOf("/", i + 1) > 0)) {
                        int  nColumns = 0;
                        Object[]  row;
                        String header, name;
                        
                        name = token.nextToken("(").trim();
                        ArrayList<Object[]> values 
                            = new ArrayList<Object[]>();

                        if (isTable) {
                            // nextToken(delim) keeps the new delimiter for later calls, so this
                            // skips the rest of the first line and the next call returns the whole
                            // following line as the header.
                            token.nextToken("\n");
                            header = token.nextToken();
                        }
                        else {
                            // skip everything up to the first '/'
                            token.nextToken("/");
                            header = "Value";
                        }
                        StringTokenizer headerToken 
                            = new StringTokenizer(header, " ", false);
                        nColumns = headerToken.countTokens();
                        // Row 0 is the header: "Area" and then the column names. Example: header
                        // "c1 c2" gives [Area, c1, c2].
                        row = new Object[nColumns + 1];
                        row[0] = "Area";
                        for (int n = 1; n < row.length; n++) {
                            row[n] = headerToken.nextToken();
                        }
                        values.add(row);
                        
                        while (token.hasMoreTokens()) {
                            row = new Object[nColumns + 1];
                            // Keys and values are split on blank, comma, newline or '/'. Each row
                            // must hold exactly nColumns numbers, so parameter /a 1, b 2/ gives
                            // [a,1.0] and [b,2.0].
                            row[0] = token.nextToken(" ,\n/");
                            for (int n = 1; n < row.length; n++) {
                                row[n] = Double.valueOf(token.nextToken());
                            }
                            values.add(row);
                        }
                        // Reached only when every row parsed. A statement that throws is reported
                        // and nothing of it is stored.
                        tables.put(name, values);
                    }
                }
                catch (Exception ex) {
                    JOptionPane.showMessageDialog(Global.mainFrame, 
                            "Error. Check parameters/tables definitions in the GAMS code ",
                            "",JOptionPane.ERROR_MESSAGE);
                    ex.printStackTrace();
                }   
            }
            iBegin = iEnd;                                               
        }

	}  // end parse tables //
	
	
	/**
	 * Parses the GAMS solution and store the arrays in the hashtable
	 * (can be visualized later on as the table).
	 *
	 * @param csvResult
	 *            the csv result
	 */
	public void parseResult(String csvResult) {
	    gamsResult = csvResult;
	    results.clear();
	    StringTokenizer token = new StringTokenizer(gamsResult, ",\n", false);
	    
	    // The first two comma- or newline-separated fields must be the solve and model status. A
	    // non-numeric or missing field throws here.
	    solveStatus = Double.valueOf(token.nextToken().trim()).intValue(); 
        modelStatus = Double.valueOf(token.nextToken().trim()).intValue();
        
	    // In GAMS, solve status 1 is normal completion and model statuses 1 and 2 are optimal and
	    // locally optimal. Any other outcome leaves results empty.
	    if (solveStatus != 1 || modelStatus >= 3) return;
	    
		Object[]  row;
		String name;
		StringTokenizer lineToken = null;
		
		while (token.hasMoreTokens()) {
			
			// first line: the variable name is in the second column
			String var = token.nextToken("\n");
			var = removeQuotationMarks(var);
			
			lineToken = new StringTokenizer(var,",", false);
			lineToken.nextToken();
			
			name = lineToken.nextToken().trim();
			
			// second line: column headers
			var = token.nextToken("\n");
			var = removeQuotationMarks(var);

			lineToken = new StringTokenizer(var,",", false);
			row = new Object[lineToken.countTokens()];
			ArrayList<Object[]> values 
			    = new ArrayList<Object[]>();
			for (int i=0; i<row.length; i++) {
				row[i] = lineToken.nextToken().trim();
				}
			values.add(row);
			
			boolean isEndOfTable = false;
			
			while (token.hasMoreTokens() && !isEndOfTable) {
				var = token.nextToken("\n");
				var = removeQuotationMarks(var);
				
				lineToken = new StringTokenizer(var,",", false);
				
				if (lineToken.countTokens() > 1) {
					row = new Object[lineToken.countTokens()];
					row[0] = lineToken.nextToken().trim();
					for (int i=1; i<row.length; i++) {
						row[i] = Double.valueOf(lineToken.nextToken().trim());
					}
					values.add(row);
				}
				else {
					// A line with no comma ends the current block and is consumed. The next line
					// is then read as the name line of the following block.
					isEndOfTable = true;
				}
			}
			while (results.containsKey(name)) name += "X";
            results.put(name, values);
        }
	} // end parse result //
	
	/**
	 * Generates GAMS formatted strings from the tables.
	 * 
	 * @param listName
	 *            the list name
	 * 
	 * @return the table
	 */
	private String getTable(String listName) {
		DecimalFormat df = new DecimalFormat("0.000000", new DecimalFormatSymbols(Locale.US));
		StringBuffer res = new StringBuffer();
		ArrayList list   = tables.get(listName);
		boolean isTable  = false;
		
		if (list != null) {
			Object[] row = (Object[]) list.get(0);
			// Only a header with two or more data columns is written as a table. A one-column
			// table is written back in the parameter /.../ form, like the parameters parsed into
			// the single column "Value".
			isTable = (row.length > 2);
			if (isTable) {
				res.append("table " + listName + " \n");
				res.append(MyStrFormat(" "));
				for (int i = 1; i < row.length; i++) {
					res.append(MyStrFormat(row[i].toString()));
				}
			}
			else {
				res.append("parameter " + listName + " /");
			}
			res.append("\n");
			
			for (int i = 1; i < list.size(); i++) {
				row = (Object[]) list.get(i);
				res.append(MyStrFormat(row[0].toString()));

				for (int n = 1; n < row.length; n++) {
					// Row values must be Doubles. They are written with six decimals, e.g. 0.05 as
					// "0.050000".
					res.append(MyStrFormat(df.format(((Double) row[n]).doubleValue())));
				}
				res.append("\n");
			}
			if (! isTable) {
				res.append("/");
			}
			res.append("; \n");
		}
		return res.toString();
	} //  end build table string //
	
	/**
	 * Gets the scalar.
	 * 
	 * @param scalarName
	 *            the scalar name
	 * 
	 * @return the scalar
	 */
	private String getScalar(String scalarName) {
		return "scalar " + scalarName + " /" + scalars.get(scalarName).toString() + "/;\n";
	} // end of get scalar string //
	
	/*
	 * format the string to provide the requested alignment
	 * (right-aligned in 15 characters)
	 */
	private String MyStrFormat(String str) {
		int size = 15;
		if (str.length() >= size) return " " + str;
		StringBuffer res = new StringBuffer("                          ");
		res.setLength(size);
		// Right-aligns in 15 characters, e.g. "abc" becomes 12 blanks and "abc". Longer input
		// is preceded by one blank.
		res.replace(size - str.length(), size, str);
		return res.toString();
	} // end MyStrFormat //


	/**
	 * Generate gams code for export to the non-native GAMS environment
	 * (updated tables/scalars). Returns the gams code with the block
	 * between #NEST_BEGIN and #NEST_END replaced by the tables/scalars
	 * generated on-the-fly from the current values.
	 * 
	 * @return the code
	 */
	public String getCode() {
		StringBuffer include = new StringBuffer();
		// This leading newline restores the one the replacement overwrites, keeping #NEST_BEGIN on
		// its own line.
		include.append("\n");
		
		Iterator it = scalars.keySet().iterator();
		while (it.hasNext()) {
			include.append(getScalar(it.next().toString()));
		}
		it = tables.keySet().iterator();
		while (it.hasNext()) {
			include.append(getTable(it.next().toString()));
		}
		
		int iBegin, iEnd;
		iBegin = gamsCode.toString().indexOf("#NEST_BEGIN");
		iBegin = gamsCode.toString().indexOf("\n", iBegin);
		iEnd   = gamsCode.toString().indexOf("#NEST_END");
		// The replaced range starts at the newline that ends the #NEST_BEGIN line and stops just
		// before #NEST_END, so both marker lines stay in place. gamsCode itself is changed, so a
		// later call replaces the block written by the previous call; readCode restores the
		// resource text.
		gamsCode.replace(iBegin, iEnd, include.toString());
		
		return gamsCode.toString();
	} // end of get code //

} // end of class GamsCodeManager //
