/*
 * Handles requests on /getDKdata for any HTTP method, because it overrides service. It reads the
 * query box from the parameters, fetches the reshaped lines through DKDataHandler and writes them
 * one per line. Any failure is printed and rethrown as an IOException with a fixed message.
 */
package portal.dk;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(urlPatterns = { "/getDKdata" })
public class GetDKdata extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
		PrintWriter out = res.getWriter();
		try {
			String latBegin = req.getParameter("latBegin");
			String latEnd = req.getParameter("latEnd");
			String lonBegin = req.getParameter("lonBegin");
			String lonEnd = req.getParameter("lonEnd");
			String dateBegin = req.getParameter("dateBegin");
			String dateEnd = req.getParameter("dateEnd");
			// gapDay is forwarded unchanged and ends up as the gapDay parameter of the remote
			// script.
			String gap = req.getParameter("gapDay");

			DKDataHandler handler = new DKDataHandler();
			List<String> stations = handler.getStations(latBegin, latEnd, lonBegin, lonEnd, dateBegin, dateEnd, gap);

			for (String str : stations)
				out.println(str);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException("portal.dk.getStations: error");
		}
		out.close();
	}

}
