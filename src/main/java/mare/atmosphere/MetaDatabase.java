/*
 * Keeps an in-memory table of MetaDataRow entries and answers lookups on it. The table is filled
 * either from a comma-separated resource through setTOC or from DEHM metadata text through
 * setDEHM_TOC, and each load clears and refills the same list. Query methods list variable names,
 * the years for a variable, and the months for a variable and year, or fetch one row. Every query
 * walks the list, so one of the load methods must run first.
 */
package mare.atmosphere;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import mare.Global;
import mare.Nest;

public class MetaDatabase {

    /**
     * Null until the first load; later loads clear and reuse this same list, so a reference taken
     * from getTOC sees each new load.
     */
    private ArrayList<MetaDataRow> toc = null;
    
    private Map <String, String> dehmVarNames = null;
    /**
     * Maps DEHM variable codes to readable names; built once on first call and used by
     * parseDEHMData for varName.
     */
    public Map <String, String> getDehmVarNames() {
        if(dehmVarNames == null) {
            dehmVarNames = new HashMap<String, String>();
            dehmVarNames.put("NHx_dry", "Reduced nitrogen - dry deposition");
            dehmVarNames.put("NHx_tot", "Reduced nitrogen - total deposition");
            dehmVarNames.put("NHx_wet", "Reduced nitrogen - wet deposition");
            dehmVarNames.put("NOy_dry", "Oxidised nitrogen - dry deposition");
            dehmVarNames.put("NOy_tot", "Oxidised nitrogen - total deposition");
            dehmVarNames.put("NOy_wet", "Oxidised nitrogen - wet deposition");
            dehmVarNames.put("N_dry", "Total nitrogen - dry deposition");
            dehmVarNames.put("N_tot", "Total nitrogen - total deposition");
            dehmVarNames.put("N_wet", "Total nitrogen - wet deposition");
        }
        return dehmVarNames;
    }

    //given name of metadatafile
    public void setTOC(String fileName, boolean isEmission) {
        String str = getFileAsString(fileName);
        parseData(str, isEmission);
    }

    //reads metadata file and give it back as a string
    private String getFileAsString(String fileName) {

        // Holds "Server error" until the reader is set up; if opening the resource fails, that
        // text is returned, and parseData turns it into an empty table because it has no commas.
        StringBuffer res = new StringBuffer(500 * 1024);
        res.append("Server error");
        try {
            InputStream stream = Nest.class.getResourceAsStream(fileName);
            Reader inp = new InputStreamReader(stream);
            BufferedReader in = new BufferedReader(inp);

            String str = "";
            res.setLength(0);
            do {
                str = in.readLine();
                if (str != null) {
                    res.append(str);
                    // Lines are rejoined with \n, the separator that parseData and parseDEHMData
                    // split on.
                    res.append("\n");
                }
            } while (str != null);
            inp.close();
        } catch (Exception ex) {
            // The exception is only printed; the caller gets whatever text was read before the
            // failure.
            ex.printStackTrace();
        }

        return res.toString();
    }

    //creates ArrayList and puts string lines from metadata file into the list
    void parseData(String allStr, boolean isEmission) {

        if (toc == null) {
            toc = new ArrayList<MetaDataRow>();
        } else {
            toc.clear();
        }

        String[] lines = allStr.split("\\n");

        for (int i = 0; i < lines.length; i++) {
            // Lines whose trimmed text starts with # are comments.
            if (!lines[i].trim().startsWith("#")) {
                String[] pieces = lines[i].split(",");
                // Only lines with exactly eight comma-separated fields become rows, so a comment
                // field containing a comma drops its line. Fields 1 to 5 are trimmed and parsed,
                // and a non-number throws NumberFormatException, leaving only the rows added so
                // far; fields 0, 6 and 7 keep their spaces.
                if (pieces.length == 8) {
                    toc.add(new MetaDataRow(
                            pieces[0],
                            Integer.parseInt(pieces[1].trim()),
                            Integer.parseInt(pieces[2].trim()),
                            Integer.parseInt(pieces[3].trim()),
                            Integer.parseInt(pieces[4].trim()),
                            Integer.parseInt(pieces[5].trim()),
                            pieces[6],
                            pieces[7],
                            ";", false, isEmission));
                }
            }
        }
    }
    
    public void setDEHM_TOC(String strMetaData)   {
        
        parseDEHMData(strMetaData);
                
    }
    
    void parseDEHMData(String allStr)   {

        if (toc == null) {
            toc = new ArrayList<MetaDataRow>();
        } else {
            toc.clear();
        }

        String[] lines = allStr.split("\\n");
        for (int i = 0; i < lines.length; i++) {
            if (!lines[i].trim().startsWith("#")) {
                String[] pieces = lines[i].split(",");
                // Needs exactly four fields; the code is in the first, the year in the third and
                // the month in the fourth, all trimmed first.
                if (pieces.length == 4) {
                    for(int j = 0; j < pieces.length; j++)
                        pieces[j] = pieces[j].trim();
                    // Builds the request URL from the trimmed text: code N_tot, year 2005, month 7
                    // gives a query ending ?variable=N_tot&year=2005&month=7.
                    String sgi = Global.DEHMserverURLpattern+"/"+Global.DEHMgetData+"?variable="+pieces[0]+
                            "&year="+pieces[2]+"&month="+pieces[3];
                    // A code that is not a key of getDehmVarNames is used as its own varName.
                    String varName = getDehmVarNames().get(pieces[0]);
                    if (varName == null) {
                        varName = pieces[0];
                    }
                    String comment = "NERI compilation";
                    // Year and month go through MetaDataRow's encoding, so lookups must pass the
                    // stored values; rows are read as columns 0, 1 and 2 with a comma separator.
                    toc.add(new MetaDataRow(varName,                // varName
                            Integer.parseInt(pieces[2]),            // year
                            Integer.parseInt(pieces[3]),            // month
                            0, 1, 2,                                // iIndex, jIndex, valueIndex
                            sgi,                                    // scriptCmd
                            comment,                                // comment
                            ",", true, false));                     // separator, isDEHM, isEmission
                }
                
            }
        }
    }    
    
    //collects variable names, sorted if requested, and returns them as an array (for example aot40 etc.)
    public Object[] getVarNames(boolean isSorted) {
        // TreeSet gives names in alphabetical order, and LinkedHashSet keeps the order of first
        // appearance; both drop duplicates.
        Set<String> set = isSorted ? new TreeSet<String>() : new LinkedHashSet<String>();
        for (MetaDataRow row : toc) {
            set.add(row.varName);
        }
        return set.toArray();        
    }

    //looks up years that match with whathever is lifted in varName (for example aot40, hindcast, scenario etc.)
    public Object[] getYearsForVariable(String varName) {
        boolean isSorted = true; // newest years first
        // Returns the encoded years as stored in the rows, largest first; varName must match
        // exactly.
        Set<Integer> set = isSorted ? new TreeSet<Integer>(Collections.reverseOrder()) : new LinkedHashSet<Integer>();
        for (MetaDataRow row : toc) {
            if (row.varName.equals(varName)) {
                set.add(row.year);
            }
        }
        return set.toArray();
    }

    public Object[] getMonthsYearAndVariable(String varName, int year) {
        // Months come back ascending as stored, 0 to 11 or -1.
        Set<Integer> set = new TreeSet<Integer>();
        for (MetaDataRow row : toc) {
            if (row.varName.equals(varName) && row.year == year) {
                set.add(row.month);
            }
        }

        return set.toArray();
    }
   
    public MetaDataRow getMetaDataRow(String varName, int year, int month) {
        return getRow(varName, year, month);
    }


    public String getDataComment(String varName, int year, int month) {
        String res = null;
        MetaDataRow row = getRow(varName, year, month);
        // Null when no row matches the name, year and month.
        res = (row != null) ? row.comment : null;
        return res;
    }

    //returns the first row matching variable, year and month, or null
    MetaDataRow getRow(String varName, int year, int month) {
        MetaDataRow res = null;
        // The loop stops at the first match, so a later duplicate row is never returned.
        for (Iterator iter = toc.iterator(); res == null && iter.hasNext();) {
            MetaDataRow row = (MetaDataRow) iter.next();
            if (row.varName.equals(varName) && row.year == year && row.month == month) {
                res = row;
            }
        }
        return res;
    }

  

    /**
     * Returns the live list, not a copy; it is null before any load.
     */
    public ArrayList<MetaDataRow> getTOC() {
        return toc;
    }
}
