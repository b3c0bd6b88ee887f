package mare.cost;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import com.sun.net.httpserver.HttpServer;

import mare.Global;

/** Starts the stand-ins on a free port and points the cost cards at them. */
public abstract class CostServerTest {

    static HttpServer server;

    @BeforeAll
    static void startStandIns() throws Exception {
        server = standins.Launcher.start(0);
        Global.COSTservletServerURLpattern = "http://localhost:" + server.getAddress().getPort() + "/cost";
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }
}
