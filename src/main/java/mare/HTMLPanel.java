package mare;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

/**
 * Read-only view of an HTML page. Links open in the system browser.
 */
public class HTMLPanel extends JPanel {
    private JEditorPane editorPane = new JEditorPane();

    /**
     * Loads the page synchronously. A null URL shows an error text instead of the page.
     * @throws IOException if the page cannot be read
     */
    public HTMLPanel(URL url) throws IOException {
        super(new BorderLayout());
        editorPane.setEditable(false);
        editorPane.setContentType("text/html");
        if (url == null) {
            editorPane.setText("<html><body><p>The page could not be found.</p></body></html>");
        }
        else {
            // Reading the stream here (not setPage, which may load in the background) keeps a
            // failure inside this constructor; the timeouts stop an unreachable host from
            // holding up the caller.
            URLConnection con = url.openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            HTMLDocument doc = (HTMLDocument) editorPane.getDocument();
            doc.setBase(url);
            doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
            try (InputStream in = con.getInputStream()) {
                editorPane.read(in, doc);
            }
        }
        editorPane.setCaretPosition(0);
        editorPane.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    if (e instanceof HTMLFrameHyperlinkEvent) {
                        ((HTMLDocument) editorPane.getDocument()).processHTMLFrameHyperlinkEvent((HTMLFrameHyperlinkEvent) e);
                    }
                    else {
                        String link = e.getURL() != null ? e.getURL().toString() : e.getDescription();
                        try {
                            BrowserLauncher.openURL(link);
                        }
                        catch (Exception ex) {
                            JOptionPane.showMessageDialog(Global.mainFrame, "Unable to locate browser. \n" + link,
                                    "", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            }
        });
        JScrollPane scrollPane = new JScrollPane(editorPane);
        scrollPane.setPreferredSize(new Dimension(450, 300));
        add(scrollPane, BorderLayout.CENTER);
    }
}
