/*
 * Servlet that opens one H2 connection at init and closes it at destroy. Per request it either
 * rebuilds and re-mirrors the database, when the eMail parameter equals the configured phrase, or
 * runs requestData with query parameters and writes each returned line.
 */
package portal.smhi;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(urlPatterns = {"/getSMHIDataForDas_Old"})

public class getDasStations extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	// The database location comes from a system property, with a default path; dbShark is the H2
	// file base within it.
	String dbPath = System.getProperty("portal.smhi.dbPath", "/usr/local/databases/dbSMHI");
	String dbShark = dbPath + "/shark";
	// The phrase that starts the mirror's sync; without the setting no request starts it.
	String syncPhrase = System.getProperty("portal.smhi.syncPhrase");
	// One connection is shared by every request this servlet handles.
	Connection conn = null;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			Class.forName("org.h2.Driver");
			conn = DriverManager.getConnection("jdbc:h2:" + dbShark, "sa", "");
			conn.setAutoCommit(true);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		}
	}

	@Override
	public void destroy() {
		try {
			conn.close();
			// Removes the H2 driver registered for this URL from DriverManager.
			DriverManager.deregisterDriver(DriverManager.getDriver("jdbc:h2:" + dbShark));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		super.destroy();
	}  

	@Override
	public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
    PrintWriter out = res.getWriter();
		try {
			// A fresh handler per request keeps its instance state separate between requests.
			SharkDataHandler handler = new SharkDataHandler();
			String eMail = req.getParameter("eMail");
			// When syncPhrase is unset, equals(null) is false, so no request reaches the mirroring
			// branch.
			if(eMail != null && eMail.equals(syncPhrase)) {
				handler.createTables(conn, getServletContext().getRealPath("/"), out);
				handler.mirrorSharkDatabase(conn, "", out);
				out.println("The end.");
			} else {
				double latBegin = Double.valueOf(req.getParameter("latBegin"));
				double latEnd = Double.valueOf(req.getParameter("latEnd"));
				double lonBegin = Double.valueOf(req.getParameter("lonBegin"));
				double lonEnd = Double.valueOf(req.getParameter("lonEnd"));
				String dateBegin = req.getParameter("dateBegin");
				String dateEnd = req.getParameter("dateEnd");
				// gapDay is the seasonal window in days passed as timeWindow.
				int gap = Integer.valueOf(req.getParameter("gapDay"));
				String includeCoastal = req.getParameter("includeCoastal");
				// includeCoastal is parsed as an integer; values below 1, such as 0, exclude
				// coastal stations.
				List<String> stations = handler.requestData(conn, latBegin, latEnd, lonBegin, lonEnd, dateBegin, dateEnd, gap, Integer.valueOf(includeCoastal) < 1);
				for(String st : stations) {
					out.println(st);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a missing or non-numeric parameter, is printed and rethrown
			// as a generic IOException.
			throw new IOException("portal.smhi.getDasStations: error");
		}
		out.close();
	}  	
}
