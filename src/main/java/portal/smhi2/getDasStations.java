/*
 * Answers GET requests on /getSMHIDataForDas with plain-text lines built by
 * SharkDataHandler.requestData. The latitude and longitude bounds pass through Util.ddmmToDegree,
 * and a date range and gap come in as request parameters. Each request opens its own PostgreSQL
 * connection and closes it before writing the output.
 */
package portal.smhi2;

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

import portal.Util;

@WebServlet(urlPatterns = {"/getSMHIDataForDas"})
public class getDasStations extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	
	// Connection settings shared by init, doGet and destroy.
	String pg_driver="org.postgresql.Driver";
	String pg_url="jdbc:postgresql://localhost:5432/smhi_shark";
	String pg_username="jdoe";
	String pg_password="PASSWORD_PLACEHOLDER";

	@Override
	public void init(ServletConfig config) throws ServletException{
		super.init(config);
		
		try{
			// A load failure is only printed, so the servlet still starts and later getConnection
			// calls fail instead.
			Class.forName(pg_driver );
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void destroy(){
		try {
			// Deregisters whichever driver DriverManager selects for pg_url so it is released when
			// the servlet is taken down.
			DriverManager.deregisterDriver(DriverManager.getDriver(pg_url));
		} catch (SQLException e) {
			
			e.printStackTrace();
		}
	}

	@Override
	protected void doGet(
			HttpServletRequest req, 
			HttpServletResponse res)
			throws ServletException, IOException {

		PrintWriter out = res.getWriter();
		
		try {

			SharkDataHandler handler = new SharkDataHandler();
			
			// All bound, date and gapDay parameters are required; a missing or non-numeric one
			// throws, and the request ends in the IOException below.
			double latBegin	= Util.ddmmToDegree(Double.valueOf(req.getParameter("latBegin")));
			double latEnd 	= Util.ddmmToDegree(Double.valueOf(req.getParameter("latEnd")));
			double lonBegin = Util.ddmmToDegree(Double.valueOf(req.getParameter("lonBegin")));
			double lonEnd 	= Util.ddmmToDegree(Double.valueOf(req.getParameter("lonEnd")));
			
			String dateBegin 		= req.getParameter("dateBegin");
			String dateEnd 			= req.getParameter("dateEnd");
			int gap 				= Integer.valueOf(req.getParameter("gapDay"));
			
			// This endpoint always asks requestData to leave coastal data out.
			boolean includeCoastal = false;
					
			// The connection is closed in the finally block even when requestData throws.
			Connection con =  DriverManager.getConnection(pg_url, pg_username, pg_password);
			
			List <String> results;
			try {
				results = handler.requestData(con, latBegin, latEnd, lonBegin, lonEnd, dateBegin, dateEnd, gap, includeCoastal);
			} finally {
				con.close();
			}
				
			// send outputstream
			for(String str : results){
				out.println(str);
			}
				
		} catch (Exception e) {
			
			e.printStackTrace();
			// The caught exception is printed here, and the client only sees a generic IOException
			// that carries no cause.
			throw new IOException("portal.smhi2.getDasStations: error");
		
		}
		
		out.close();
	}
}
