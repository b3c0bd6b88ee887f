/*
 * Command-line check that fetches one request URL through Util.requestData and prints the URL,
 * each returned line and a final "done".
 */
package portal;

import java.util.List;

//see Util.requestData(String urlString, int conTimeout, int readTimeout)
public class TestCall {
    
    public static void main( String[] args ){
        // Read from the portal.testcall.url system property, with a built-in sample query when it
        // is unset.
        String urlString = System.getProperty("portal.testcall.url", "https://data.example/bed/?alias=&userName=USERNAME&password=PASSWORD&latBegin=5506.000&latEnd=5524.000&lonBegin=1543.008&lonEnd=1614.592&dateBegin=2000-01-01&dateEnd=2000-12-31&gapDay=366&includeCoastal=1");
        System.out.println( urlString );
        // -1 keeps the connection's default timeouts, because requestData only sets positive
        // values.
        List<String> res = Util.requestData( urlString, -1, -1 );
        for( String line:res ) System.out.println( line );
        System.out.println( "done");
    }
    
}
