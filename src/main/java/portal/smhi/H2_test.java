/*
 * Loads station rows (code, name, latitude, longitude) from a comma-separated file into an
 * in-memory H2 table and indexes them by position. It then selects and prints the code and name of
 * every station inside a fixed latitude and longitude box.
 */
package portal.smhi;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Locale;

public class H2_test {



    public static void main(String[] args) throws Exception {
        Class.forName("org.h2.Driver");
        Connection conn = DriverManager.getConnection(
                "jdbc:h2:mem:shark", "sa", "");
        Statement st = conn.createStatement();

        // With null column names, csvread treats the file's first line as a header, and the
        // remaining rows fill the four declared columns in order. The relative path is resolved
        // against the working directory.
        st.execute("create table sharkstations(code varchar(10), name varchar(255), latitude float, longitude float) "+
            "as select * from csvread('src/portal/smhi/smhiStations.txt', null, 'utf-8', ',')");

        st.execute("create index sharkIndices on sharkstations(latitude, longitude)");

        double latBegin = 54.00;
        double latEnd   = 56.00;
        double lonBegin = 14.00;
        double lonEnd   = 15.00;

        // SQL number literals need a dot as decimal separator regardless of the default locale
        String sql = String.format(Locale.ROOT, "select * from sharkstations where latitude >= %.5f and latitude <= %.5f and longitude >= %.5f and longitude <= %.5f",
        latBegin, latEnd, lonBegin, lonEnd);

        if( st.execute(sql)) {
            ResultSet rs = st.getResultSet();
            while(rs.next()) {
                String stCode = rs.getString("CODE");
                String stName = rs.getString("NAME");
                System.out.printf("%s, %s %n",stCode,stName);
            }
        }
        conn.close();


    }
}
