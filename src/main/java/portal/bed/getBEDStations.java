/*
 * Serves GET requests on /getBEDStations. It reads the query box, database alias and credentials
 * from request parameters, passes them to a new DatabaseHandler and writes each returned line to
 * the response. Any failure is printed and turned into an IOException with a fixed message.
 */
package portal.bed;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(urlPatterns = { "/getBEDStations" })
public class getBEDStations extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		PrintWriter out = res.getWriter();

		try {
			String db_name = req.getParameter("alias");
			String dbUserName = req.getParameter("userName");
			String dbPassword = req.getParameter("password");
			String latBegin = req.getParameter("latBegin");
			String latEnd = req.getParameter("latEnd");
			String lonBegin = req.getParameter("lonBegin");
			String lonEnd = req.getParameter("lonEnd");
			String dateBegin = req.getParameter("dateBegin");
			String dateEnd = req.getParameter("dateEnd");
			// gapDay becomes the timeWindow argument, the number of days allowed after the yearly
			// offset from dateBegin.
			String gap = req.getParameter("gapDay");

			DatabaseHandler handler = new DatabaseHandler();
			handler.setAccount(dbUserName, dbPassword);
			List<String> stations = handler.getDasStations(db_name, latBegin, latEnd, lonBegin, lonEnd, dateBegin,
					dateEnd, gap);

			for (String str : stations) {
				out.println(str);
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException("bed.server.getDasStations: error");
		}
		out.close();

	}

}
