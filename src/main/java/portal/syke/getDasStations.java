/*
 * HTTP servlet that reads the alias, bounding box, date range and gapDay parameters, passes them
 * to a new SykeDataHandler, and writes each returned line to the response. Any exception is
 * printed and rethrown as an IOException with a fixed message.
 */
package portal.syke;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

    @WebServlet(urlPatterns = { "/getSykeDataForDas" })
    public class getDasStations extends HttpServlet {
      private static final long serialVersionUID = 1L;
      
      // Overriding service means every HTTP method is handled the same way.
      public void service( 
          HttpServletRequest req, HttpServletResponse res )
          throws IOException 
      {
        PrintWriter out = res.getWriter(); 
       
        try {
           String dbAlias = req.getParameter("alias");
           String latBegin = req.getParameter("latBegin");
           String latEnd = req.getParameter("latEnd");
           String lonBegin = req.getParameter("lonBegin");
           String lonEnd = req.getParameter("lonEnd");
           String dateBegin = req.getParameter("dateBegin");
           String dateEnd = req.getParameter("dateEnd");
           // gapDay is passed on as the time window argument.
           String gap = req.getParameter("gapDay");
		
           SykeDataHandler handler = new SykeDataHandler();
		   // A new handler per request keeps the handler's codeToIndex state separate between
		   // requests.
		   List<String> stations = handler.getDasStations(dbAlias, latBegin, latEnd, lonBegin, lonEnd, dateBegin, dateEnd, gap);
		
		   for (String str: stations) {
		     
		     out.println(str);
		  } // for
         } // try
         
        catch (Exception e) {
        	e.printStackTrace();
            throw(new IOException("portal.syke.getDasStations: error")); 
        } // try-catch
        
        out.close();

      } // service
	   
      
      
    } // getDasStations
