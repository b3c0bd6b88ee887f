package mare;

import java.net.InetSocketAddress;

import javax.servlet.Servlet;
import javax.servlet.annotation.WebServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Runs the project's servlets in an embedded Jetty on a free port, each under the URL patterns of
 * its @WebServlet annotation, as mvn jetty:run finds them.
 */
public class ServletTestUtil {

    @SafeVarargs
    public static Server start(Class<? extends Servlet>... servlets) throws Exception {
        ServletContextHandler context = new ServletContextHandler();
        context.setResourceBase("src/main/webapp");
        for (Class<? extends Servlet> servlet : servlets) {
            for (String pattern : servlet.getAnnotation(WebServlet.class).urlPatterns()) {
                context.addServlet(servlet, pattern);
            }
        }
        Server server = new Server(new InetSocketAddress("localhost", 0));
        server.setHandler(context);
        server.start();
        return server;
    }

    /** The server's base URL, e.g. http://localhost:41234 */
    public static String url(Server server) {
        return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }
}
