package portal;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;

import mare.ServletTestUtil;
import standins.Launcher;

/**
 * Runs the data portal as the README starts it, on free ports: the stand-ins that the nodes'
 * settings point at, every portal servlet in one Jetty, a servers.csv (found first on the context
 * class loader) naming the nodes of that Jetty, and the legacy SMHI node's H2 database in a
 * temporary folder, filled by the node's own sync from the pshark stand-in.
 */
public class PortalServers {

    /** Starts them and returns the portal's base URL. */
    public static String start() throws Exception {
        String standins = "http://localhost:" + Launcher.start(0).getAddress().getPort();
        for (String node : new String[]{"syke", "vesla", "dk", "smhi.pshark"}) {
            System.setProperty("portal." + node + ".url", standins + "/" + node.replace("smhi.", ""));
        }
        Path dir = Files.createTempDirectory("portal");
        System.setProperty("portal.smhi.dbPath", dir.toString());
        System.setProperty("portal.smhi.syncPhrase", "Sync_the_databases._Now!");
        Server jetty = ServletTestUtil.start(GetStations.class, GetHydrography.class,
                portal.bed.getBEDStations.class, portal.smhi.getDasStations.class, portal.smhi2.getDasStations.class,
                portal.syke.getDasStations.class, portal.syke.vesla.getVeslaData.class, portal.dk.GetDKdata.class);
        ContextHandler context = (ContextHandler) jetty.getHandler();
        context.stop();
        context.setClassLoader(new URLClassLoader(new URL[]{dir.toUri().toURL()}, PortalServers.class.getClassLoader()) {
            @Override
            public URL getResource(String name) {
                URL url = findResource(name);
                return url != null ? url : super.getResource(name);
            }
        });
        context.start();
        String url = ServletTestUtil.url(jetty);
        Files.writeString(dir.resolve("servers.csv"),
                Files.readString(Paths.get("src/main/resources/servers.csv")).replace("http://localhost:8080", url));
        Util.requestData(url + "/getSMHIDataForDas_Old?eMail=Sync_the_databases._Now!");
        return url;
    }
}
