/*
 * HTTP servlet that reads the bounding box, date range and gapDay parameters, calls
 * VeslaDataHandler.getVeslaStations, and writes each returned line to the response. Any exception
 * is printed and rethrown as an IOException with a fixed message.
 */
package portal.syke.vesla;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

    @WebServlet(urlPatterns = { "/getSykeVeslaData" })
    public class getVeslaData extends HttpServlet {
    	
      private static final long serialVersionUID = 1L;
      
      // Overriding service means every HTTP method is handled the same way.
      public void service( 
          HttpServletRequest req, HttpServletResponse res )
          throws IOException 
      {
        PrintWriter out = res.getWriter(); 
       
        try {
    		    
           String latBegin = req.getParameter("latBegin");
           String latEnd = req.getParameter("latEnd");
           String lonBegin = req.getParameter("lonBegin");
           String lonEnd = req.getParameter("lonEnd");
           String dateBegin = req.getParameter("dateBegin");
           String dateEnd = req.getParameter("dateEnd");
           // gapDay is passed on as the time window in days; unlike the other servlet, no alias
           // parameter is read.
           String gap = req.getParameter("gapDay");
		
           // A new handler per request means a fresh in-memory database for each call.
           VeslaDataHandler handler = new VeslaDataHandler();
		   List<String> stations = handler.getVeslaStations(latBegin, latEnd, lonBegin, lonEnd, dateBegin, dateEnd, gap);
		
		   for (String str: stations) {
		     
		     out.println(str);
		  } // for
         } // try
         
        catch (Exception e) {
        	e.printStackTrace();
            throw(new IOException("portal.syke.vesla.getVeslaData: error")); 
        } // try-catch
        
        out.close();

      } // service
	   
      
      
    } // getVeslaData
