package mare;

import com.bbn.openmap.proj.coords.LatLonPoint;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;

import mare.riverinedata.Account;

/**
 * Settings and shared objects of the whole program: main frame, server addresses (which the
 * command line may change), Baltic regions, map defaults, icons, tooltips and the status line.
 */
public class Global {

    // Application
    public static Nest mainFrame = null;
    public static final String mainFrameTitle = "Nest";
    public static String buildDate = "";
    public static final String homePage = "http://docs.example/nest";
    public static boolean isTestMode = false;
    public static MyZoomPanel zoomPanel = null;

    // Servers: base URLs without a trailing "/"; Nest.main may replace them from the command line.
    public static String LOADSservletServerURLpattern = "http://localhost:8080";
    public static String DataPortalServerURLpattern = "http://localhost:8080";
    public static String BALTSservletServerURLpattern = "http://localhost:8090/balts";
    public static String BALTSEMserverURL = "http://localhost:8090/baltsem";
    public static String BALTSEMdatabaseURL = "http://localhost:8090/baltsem/database";
    public static String FISHservletServerURLpattern = "http://localhost:8090/fish";
    public static String COSTservletServerURLpattern = "http://localhost:8090/cost";
    public static String CatchmentServerURLpattern = "http://localhost:8090/catchment";
    public static String DEHMserverURLpattern = "http://localhost:8090/dehm";
    public static String CSIMservletServerURLpattern = "http://localhost:8090/csim";
    /** THREDDS server of the EMEP card's catalogs and OPeNDAP data (Opendap_emep). */
    public static String THREDDSserverURL = "https://thredds.met.no";
    /** Name of the DEHM data service under DEHMserverURLpattern. */
    public static final String DEHMgetData = "GetDEHMData";

    // EMEP resources (classpath names)
    public static final String emepDepositionMetadata = "/props/emepDepositionMetadata.txt";
    public static final String emepEmissionMetadata = "/props/emepEmissionMetadata.txt";
    public static final String emepSourceReceptorMetadata = "/props/emepSourceReceptorMetadata.txt";
    public static final String emepCountryList = "/props/emepCountryList.txt";
    public static final String emepHelcomCountryList = "/props/emepHelcomCountryList.txt";

    // Baltic Sea regions, indexed by basin: 0 Bothnian Bay ... 6 Kattegat.
    public static final String[] regionCode = {"BB", "BS", "BP", "GF", "GR", "DS", "KT"};
    public static final String[] regionName = {"Bothnian Bay", "Bothnian Sea", "Baltic Proper",
            "Gulf of Finland", "Gulf of Riga", "Danish Straits", "Kattegat"};
    /** ISO 3166 alpha-2 codes of the countries draining into each region (same index as regionCode). */
    public static final String[][] countryCodePerBasin = {
            {"FI", "SE"},
            {"FI", "SE"},
            {"DE", "DK", "EE", "LT", "LV", "PL", "RU", "SE"},
            {"EE", "FI", "RU"},
            {"EE", "LV"},
            {"DE", "DK", "SE"},
            {"DK", "SE"}};

    /** Fish stanzas of the food-web model: [stanza][0] = name, [stanza][1] = code. */
    public static final String[][] fishStanza = {
            {"Cod, adult", "CodA"},
            {"Cod, juvenile", "CodJ"},
            {"Herring, adult", "HerA"},
            {"Herring, juvenile", "HerJ"},
            {"Sprat, adult", "SprA"},
            {"Sprat, juvenile", "SprJ"},
            {"Other fish", "Oth"}};
    /** Area of the fish model in km^2; the fish server sends values per km^2. */
    public static final double fishModelArea = 240000.0;

    /** Login for the river loads server. */
    public static final Account accountLoads = new Account();

    /** Values at or below this are missing (real data are higher; -99.9 marks missing cells). */
    public static final double Empty = -99.0;

    // Map defaults
    public static final LatLonPoint mapCenter = new LatLonPoint.Double(59.5, 20.0);
    public static final float mapScale = 1.0e7f;
    public static final Dimension mapSize = new Dimension(800, 600);

    // Icons (blank placeholders when an image is missing)
    public static final ImageIcon aboutBackgroundIcon = loadIcon("/icons/aboutBackground.png");
    public static final ImageIcon fishSchemeIcon = loadIcon("/icons/fishScheme.png");
    public static final ImageIcon selectAllIcon = loadIcon("/icons/selectAll.png");
    public static final ImageIcon copyIcon = loadIcon("/icons/copy.png");
    public static final ImageIcon pasteIcon = loadIcon("/icons/paste.png");
    public static final ImageIcon saveIcon = loadIcon("/icons/save.png");
    public static final ImageIcon openIcon = loadIcon("/icons/open.png");
    public static final ImageIcon optionsIcon = loadIcon("/icons/options.png");
    public static final ImageIcon paletteIcon = loadIcon("/icons/palette.png");
    public static final ImageIcon restoreIcon = loadIcon("/icons/restore.png");
    public static final ImageIcon equalIcon = loadIcon("/icons/equal.png");
    public static final ImageIcon treeLeafIcon = loadIcon("/icons/treeLeaf.png");
    public static final ImageIcon treeSumIcon = loadIcon("/icons/treeSum.png");
    public static final ImageIcon treeMeanIcon = loadIcon("/icons/treeMean.png");

    // Tooltips and status line
    /** true: ordinary tooltip popups; false: tooltip texts go to the status line (MyToolTip). */
    public static boolean isStandardTip = true;
    private static final Properties tips = new Properties();
    private static JLabel statusLine = null;

    private static ImageIcon loadIcon(String name) {
        URL url = Global.class.getResource(name);
        if (url == null) {
            System.err.println("Icon not found: " + name);
            return new ImageIcon(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
        }
        return new ImageIcon(url);
    }

    /**
     * Loads tooltip texts from a properties stream (UTF-8) and closes it.
     * @param in the stream; null leaves the texts as they are
     * @param dismissDelay tooltip display time in ms; negative keeps the current setting
     * @param isStandardTip see {@link #isStandardTip}
     */
    public static void setTips(InputStream in, int dismissDelay, boolean isStandardTip) {
        Global.isStandardTip = isStandardTip;
        if (dismissDelay >= 0) ToolTipManager.sharedInstance().setDismissDelay(dismissDelay);
        if (in == null) {
            System.err.println("Tooltips not found");
            return;
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            tips.load(reader);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the tooltip text for the key, or null when there is none.
     */
    public static String getTip(String key) {
        return key == null ? null : tips.getProperty(key);
    }

    /**
     * The status-line component shown at the bottom of the main frame.
     */
    public static synchronized JComponent getStatusLine() {
        if (statusLine == null) {
            statusLine = new JLabel("<html>&nbsp;</html>", SwingConstants.CENTER);
        }
        return statusLine;
    }

    /**
     * Shows an HTML fragment (without the html tag) in the status line; null or "" clears it.
     */
    public static void setStatusLine(String text) {
        if (text == null || text.isEmpty()) text = "&nbsp;";
        ((JLabel) getStatusLine()).setText("<html>" + text + "</html>");
    }

    /**
     * Returns the stanza names (col 0) or codes (col 1).
     */
    public static String[] getFishStanzaNamesCodes(int col) {
        String[] result = new String[fishStanza.length];
        for (int i = 0; i < fishStanza.length; i++) {
            result[i] = fishStanza[i][col];
        }
        return result;
    }
}
