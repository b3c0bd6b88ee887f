/*
 * Joins three station files into one map keyed by station code. Each hiddenStuff.txt line gives a
 * code and a name; the name's text before the first underscore is normalized into a search key and
 * stored with coordinates -9.9. Each coords.csv row is normalized the same way and matched to a
 * stored key by substring containment, and a match puts its latitude and longitude into
 * goodStations under the stored code. Finally, smhiStations.csv adds every code not yet present.
 */
package portal.smhi;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Set;

public class ReadHiddenStuff {

    public static void main(String[] args) throws Exception {

        String filename = "src/portal/smhi/hiddenStuff.txt";
        BufferedReader br = new BufferedReader(new FileReader(filename));
        HashMap<String,Station> allHiddenStations = new HashMap<String, Station>();
        HashMap<String, Station> goodStations = new HashMap<String, Station>();

        String line;
        while ( (line = br.readLine()) != null) {

            int first = line.indexOf("\"");
            int second = line.indexOf("\"", first+1);
            int third = line.indexOf("\"", second+1);
            int forth = line.indexOf("\"", third+1);
            String code = line.substring(first+1, second);
            String name = line.substring(third+1, forth);

            // Every name must contain an underscore: with none, indexOf gives -1 and substring(0,
            // -1) throws. For "X_2001 2003" the name becomes "X" and strYears becomes "2001 2003".
            int underscore = name.indexOf("_");
            String strYears = name.substring(underscore+1).trim(); // a String with years or empty
            name = name.substring(0,underscore);

// Extract years which the stations have been visited

            if (!strYears.isEmpty()) {
                String [] items = strYears.split(" ");
                int [] year = new int [items.length];
                for (int i = 0; i < items.length; i++) {
                    year[i] = Integer.parseInt(items[i].trim());
                }

            }
// create the search key for the station (remove problematic characters)
            String key = name.replaceAll(" ", "").toUpperCase().trim();
            // Spaces are removed before upper-casing, so a lower-case ö becomes Ö and then O; "ab
            // / c-ö" turns into "ABCO".
            key = key.replaceAll("_","");
            key = key.replaceAll("/","");
            key = key.replaceAll("-","");
            key = key.replaceAll(":","");
            key = key.replaceAll("Ö", "O");
            System.out.printf("%s-->%s\n",key, name);

// Enter found hidden station
            allHiddenStations.put(key, new Station(code, name, -9.9, -9.9));
        }

        // A repeated key keeps only the station from its last line, so the count printed next can
        // be smaller than the number of lines read.
        br.close();

        System.out.printf ("allHiddenStations contains %d entries \n", allHiddenStations.entrySet().size());
        Set<String> keys = allHiddenStations.keySet();

        filename = "src/portal/smhi/coords.csv"; // extracted table
        br = new BufferedReader(new FileReader(filename));
        int count_in = 0;
        int count_out = 0;
        while ( (line = br.readLine()) != null) {
            // Fields are split on every comma with no quote handling, so a name containing a comma
            // shifts latitude and longitude into the wrong columns.
            String [] items = line.split(",");
            String area = items[0];
            String name = items[1];
            double lat = Double.valueOf(items[2].replaceAll("\"",""));
            double lon = Double.valueOf(items[3].replaceAll("\"",""));
// create search key
            String st_key = name.replaceAll(" ", "").toUpperCase().trim();
            st_key = st_key.replaceAll("_","");
            st_key = st_key.replaceAll("/","");
            st_key = st_key.replaceAll("-","");
            st_key = st_key.replaceAll(":","");
            st_key = st_key.replaceAll("Ö", "O");
// look for key among the hidden stations
            boolean isFound = false;
            String  key = "";
            // The first key found in either containment direction wins, and HashMap order is
            // unspecified, so overlapping names can match different keys between runs. An empty
            // st_key is contained in every key.
            for (String candidate : keys) {
                if (candidate.contains(st_key) || st_key.contains(candidate)) {
                    isFound = true;
                    key = candidate;
                    break;
                }
            }
            if (isFound) {
                Station st = allHiddenStations.get(key);
                st.lat = lat;
                st.lon = lon;
                // The matched Station in allHiddenStations is updated in place. goodStations gets
                // a new entry carrying the coords.csv name, and a second match of the same code
                // replaces the earlier entry after this warning.
                if (goodStations.containsKey(st.code)) {
                    System.out.printf ("Attention! goodStations already contains this code\n\t%s\n\t%s \n ", goodStations.get(st.code), st.toString());
                }
// store the coordinates found for the hidden station under its code
                goodStations.put(st.code, new Station(st.code, name, lat, lon,true));
                count_in++;
            } else {
                count_out++;
                System.out.printf (">%s< >%s< %f %f %n", area, st_key, lat, lon);
            }
        }
        System.out.printf ("in=%d,  out=%d \n", count_in, count_out);
        System.out.printf ("goodStations contains %d entries \n", goodStations.entrySet().size());
        br.close();

// read original table
        filename = "src/portal/smhi/smhiStations.csv";
        br = new BufferedReader(new FileReader(filename));
        count_in = 0;
        count_out = 0;
        br.readLine(); // skip heading
        while ( (line = br.readLine()) != null) {
            String [] items = line.split(",");
            String code = items[0].replaceAll("\"","");
            String name = items[1].replaceAll("\"","");
            double lat = Double.valueOf(items[2].replaceAll("\"",""));
            double lon = Double.valueOf(items[3].replaceAll("\"",""));
            boolean isCoastal = Boolean.valueOf(items[4].replaceAll("\"",""));
            // Codes matched from coords.csv keep those coordinates, and count_in counts them; only
            // unknown codes are added from this file.
            if (goodStations.containsKey(code)) {
                count_in++;
            } else {
                goodStations.put(code, new Station(code, name, lat, lon, isCoastal));
                count_out++;
            }
        }
        System.out.printf ("in=%d,  out=%d \n", count_in, count_out);
        System.out.printf ("goodStations contains %d entries \n", goodStations.entrySet().size());

        br.close();


    }
}
