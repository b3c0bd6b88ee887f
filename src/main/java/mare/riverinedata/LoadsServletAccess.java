package mare.riverinedata;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import mare.Global;

/**
 * Static helpers that post serialized requests to the loads servlet. Each call opens a fresh
 * connection and reads the reply as serialized objects.
 */
public class LoadsServletAccess {

  private static String servletURLpattern = Global.LOADSservletServerURLpattern;
  private static String servletLoads_getLoads = servletURLpattern + "/GetLoads";
  private static String servletLoads_getMinMaxYears = servletURLpattern + "/GetLoadsMinMaxYears";

  /**
   * Accepts only classes from java.lang, java.util, java.math, java.sql, any package under mare
   * and the two reply classes of loads.server. The trailing "!*" rejects every other class. Every
   * response stream gets this filter.
   */
  private static final ObjectInputFilter RESPONSE_FILTER = ObjectInputFilter.Config
      .createFilter("java.lang.*;java.util.*;java.math.*;java.sql.*;mare.**;"
          + "loads.server.HashPair;loads.server.LoadsRecord;!*");

  private static ObjectInputStream openResponse(URLConnection con)
      throws IOException {
    ObjectInputStream in = new ObjectInputStream(con.getInputStream());
    // The filter must be set before the first readObject call, so callers only read through
    // streams opened here.
    in.setObjectInputFilter(RESPONSE_FILTER);
    return in;
  }
  
  
  
  // -------------------------------------------------------------------
  // Request loads accessible with this account from year to year
  // -------------------------------------------------------------------
  public static LoadsData getLoads(int fromYear, int toYear,
      boolean isAnnuallySummed) throws Exception {
    LoadsData loadsData = new LoadsData(fromYear, toYear,
        isAnnuallySummed);

    URL url = new URL(servletLoads_getLoads);
    URLConnection con = url.openConnection();
    con.setDoOutput(true);
    con.setUseCaches(false);

    // --- Send request and account info
    ObjectOutputStream stream_out = new ObjectOutputStream(
        con.getOutputStream());
    // This write order is the request format: from year, to year, user, password, summed flag. The
    // server must read in the same order. The int and boolean values are boxed to Integer and
    // Boolean.
    stream_out.writeObject(fromYear);
    stream_out.writeObject(toYear);
    stream_out.writeObject(Global.accountLoads.getUserName());
    stream_out.writeObject(Global.accountLoads.getPassword());
    stream_out.writeObject(isAnnuallySummed);
    stream_out.flush();
    // The request body is complete before getInputStream is called for the reply.
    stream_out.close();

    // --- get loads from server
    ObjectInputStream stream_in = openResponse(con);
    // The four vectors are read in a fixed order. A reply with a different type in any slot throws
    // ClassCastException.
    loadsData.setIDandArea((Vector) stream_in.readObject());
    loadsData.setRegions((Vector) stream_in.readObject());
    loadsData.setSources((Vector) stream_in.readObject());
    loadsData.setLoads((Vector) stream_in.readObject());
    stream_in.close();

    return loadsData;
  }

  // -------------------------------------------------------------------
  // Request min. and max. year permitted, returned in a Vector
  // -------------------------------------------------------------------
  public static Vector getMinMaxYears() throws Exception {
    
    URL url = new URL(servletLoads_getMinMaxYears);
    URLConnection con = url.openConnection();
    con.setDoOutput(true);
    con.setUseCaches(false);

    // --- Send account info
    ObjectOutputStream stream_out = new ObjectOutputStream(
        con.getOutputStream());
    stream_out.writeObject(Global.accountLoads.getUserName());
    stream_out.writeObject(Global.accountLoads.getPassword());
    stream_out.flush();
    stream_out.close();

    // --- get years from server
    ObjectInputStream stream_in = openResponse(con);

    // The caller expects two Integers, the first and last permitted year.
    Vector years = (Vector) stream_in.readObject();
    stream_in.close();
    return years;
  }
}
