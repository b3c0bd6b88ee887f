package standins;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the BALTSEM result store (not the real store): it keeps every model run in memory
 * with its owner, description, years, namelist and result archive, and serves the archive as
 * {@code GET /baltsem/database/<uuid>.zip}. {@link BaltsemModel} adds, lists and deletes the runs.
 */
public class BaltsemStore implements HttpHandler {

    /** One model run; its archive is computed on first use and then kept. */
    static class Run {
        final String uuid, description, start, end, input, username;
        final boolean official;
        private Supplier<byte[]> archive;
        private byte[] zip;

        Run(String uuid, boolean official, String description, String start, String end, String input,
                String username, Supplier<byte[]> archive) {
            this.uuid = uuid;
            this.official = official;
            this.description = description;
            this.start = start;
            this.end = end;
            this.input = input;
            this.username = username;
            this.archive = archive;
        }

        synchronized byte[] zip() {
            if (zip == null) {
                zip = archive.get();
                archive = null;
            }
            return zip;
        }
    }

    private final Map<String, Run> runs = new LinkedHashMap<String, Run>();

    synchronized void add(Run run) {
        runs.put(run.uuid, run);
    }

    synchronized Run get(String uuid) {
        return runs.get(uuid);
    }

    synchronized void remove(String uuid) {
        runs.remove(uuid);
    }

    /** The official runs, then the account's own, in the order they came. */
    synchronized List<Run> list(String username) {
        List<Run> list = new ArrayList<Run>();
        for (Run run : runs.values()) if (run.official) list.add(run);
        for (Run run : runs.values()) if (!run.official && run.username.equals(username)) list.add(run);
        return list;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().replaceFirst(".*/", "");
        Run run = name.endsWith(".zip") ? get(name.substring(0, name.length() - 4)) : null;
        if (run == null) Launcher.sendText(exchange, 404, "no archive " + name);
        else Launcher.send(exchange, 200, "application/zip", run.zip());
    }
}
