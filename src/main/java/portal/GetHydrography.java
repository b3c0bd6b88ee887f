/*
 * Serves hydrography requests: it reads ten serialized parameters from the request body, passes
 * them to DistDBHandler.getHydrography, and returns the resulting Hydrography as a GZIP-compressed
 * serialized object. Deserialization is limited to the class names in REQUEST_CLASSES.
 */
package portal;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * A servlet class for retrieval the hydrography data
 */
@WebServlet(urlPatterns = {
    "/GetHydrography"
})
public class GetHydrography extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /** Classes that make up the request parameters */
    private static final Set<String> REQUEST_CLASSES = new HashSet<String>(Arrays.asList(
            "java.lang.String", "java.lang.Number", "java.lang.Double",
            "java.lang.Long", "java.lang.Boolean", "[D"));

    /**
     * @see HttpServlet#service(HttpServletRequest, HttpServletResponse)
     */
    @Override
    public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
        ObjectInputStream inp = new ObjectInputStream(req.getInputStream()) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Class descriptors for superclasses are resolved too, so java.lang.Number must be
                // listed for Double and Long; "[D" is the JVM name for double[].
                if (!REQUEST_CLASSES.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "unexpected class in request");
                }
                return super.resolveClass(desc);
            }
        };
        try {
            // read the request parameters
            String url = (String) inp.readObject();
            // The client must write the parameters in exactly this order, with this mix of String,
            // double[], Double, Long and Boolean, or the casts fail.
            String name = (String) inp.readObject();
            double[] llPoints = (double[]) inp.readObject();
            double[] topBound = (double[]) inp.readObject();
            double lastLayerBoundary = (Double)inp.readObject();
            long fromTime = (Long) inp.readObject();
            long toTime = (Long) inp.readObject();
            double averagingPeriod = (Double) inp.readObject();
            boolean includeCoast = (Boolean) inp.readObject();
            boolean includeQuestionableData = (Boolean) inp.readObject();
            // A handler is created per request; its constructor also resets the JVM default locale
            // and time zone.
            DistDBHandler handler = new DistDBHandler(getServletContext());
            Hydrography hydro = handler.getHydrography(url, name, llPoints, topBound, lastLayerBoundary, new Date(fromTime),  new Date(toTime), averagingPeriod, includeCoast, includeQuestionableData);

            // Compress output with GZIP
            GZIPOutputStream gos = new GZIPOutputStream(res.getOutputStream());
            // Closing the object stream flushes the serialized data through the GZIP stream to the
            // response.
            ObjectOutputStream out = new ObjectOutputStream(gos);
            out.writeObject(hydro);
            out.flush();
            out.close();
            gos.finish();
            gos.close();
    
        } catch (Exception e) {
            // Any failure, including a rejected class or a wrong cast, is rethrown as an
            // IOException carrying only the original message.
            throw new IOException("GetHydrography: " + e.getMessage());
        } finally {
            inp.close();
        }
    }
}
