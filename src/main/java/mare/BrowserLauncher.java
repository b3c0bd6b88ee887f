package mare;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

/**
 * Opens a URL in the system's web browser.
 */
public class BrowserLauncher {

    /**
     * Opens the URL with the desktop browser, or with the platform's opener command when the
     * desktop API cannot browse.
     * @throws Exception if the URL is malformed or no browser could be started
     */
    public static void openURL(String url) throws Exception {
        URI uri = new URI(url);
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(uri);
            return;
        }
        String os = System.getProperty("os.name", "").toLowerCase();
        String[] cmd;
        if (os.startsWith("windows")) {
            cmd = new String[] {"rundll32", "url.dll,FileProtocolHandler", uri.toString()};
        }
        else if (os.startsWith("mac")) {
            cmd = new String[] {"open", uri.toString()};
        }
        else {
            cmd = new String[] {"xdg-open", uri.toString()};
        }
        try {
            new ProcessBuilder(cmd).start();
        }
        catch (IOException e) {
            throw new Exception("Unable to locate browser for " + url, e);
        }
    }
}
