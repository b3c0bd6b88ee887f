package mare;

import com.bbn.openmap.MapBean;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

public class AboutPanel extends JPanel {
	private JScrollPane jScrollPane = null;
	private JTextPane jTextPane = null;

	public AboutPanel() {
		super();
		setLayout(new BorderLayout());
		setSize(300, 200);
		add(getJScrollPane(), BorderLayout.CENTER);
	}

	/**
	 * The pane is created on the first call only; later calls return the same pane.
	 */
	private JScrollPane getJScrollPane() {
		if (jScrollPane == null) {
			jScrollPane = new JScrollPane();
			jScrollPane.setViewportView(getJTextPane());
		}
		return jScrollPane;
	}

	private JTextPane getJTextPane() {
		if (jTextPane == null) {
			// The image is drawn stretched to the current size before the text is painted, and
			// setOpaque(false) stops the pane from filling its background over the image.
			jTextPane = new JTextPane() {
				Image image;
				{
					// Runs when the pane is constructed, so Global.aboutBackgroundIcon must
					// already be set by then.
					image = Global.aboutBackgroundIcon.getImage();
					setOpaque(false);
				}

				public void paintComponent(Graphics g) {
					g.drawImage(image, 0, 0, (int)getSize().getWidth(), (int)getSize().getHeight(), this);
					super.paintComponent(g);
				}
			};
			// Hyperlink events are delivered only while the pane is not editable, so this line is
			// also what makes the links respond.
			jTextPane.setEditable(false);
			jTextPane.setFocusable(false);
			jTextPane.setContentType("text/html");			
			// The style rule copies the look-and-feel label font, so a 12-point label font gives
			// "font-size: 12pt". The rule is added before setText so the body text uses it.
			Font font = UIManager.getFont ("Label.font");
			String bodyRule = "body { text-align: left; font-family: " + font.getFamily() + "; " +
					"font-size: " + font.getSize() + "pt; }";
			((HTMLDocument)jTextPane.getDocument()).getStyleSheet().addRule(bodyRule);
			jTextPane.setText(getInfo());
			// Putting the caret at position 0 keeps the scroll view at the top of the text.
			jTextPane.setCaretPosition(0);
			jTextPane.setPreferredSize(new Dimension(450, 300));
			jTextPane.addHyperlinkListener(
					new HyperlinkListener() {
						public void hyperlinkUpdate(HyperlinkEvent e) {
							// Only clicks are handled; entered and exited events are ignored.
							if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
								JTextPane pane = (JTextPane)e.getSource();
								if (e instanceof HTMLFrameHyperlinkEvent) {
									HTMLFrameHyperlinkEvent evt = (HTMLFrameHyperlinkEvent)e;
									HTMLDocument doc = (HTMLDocument)pane.getDocument();
									doc.processHTMLFrameHyperlinkEvent(evt);
								} else {
									//Try to bring up default browser
									try {
										BrowserLauncher.openURL(e.getURL().toString());
									} catch (Exception ex) { 
										JOptionPane.showMessageDialog(Global.mainFrame, "Unable to locate browser. \n" + e.getURL().toString(),
												"", JOptionPane.ERROR_MESSAGE);
									}
								}
							}
						}
					});
		}
		return jTextPane;
	}

	private String getInfo() {
		StringBuffer log = new StringBuffer();
		log.append("<html>");
		log.append("<p><b>" + Global.mainFrameTitle + "</b> (build: " + Global.buildDate + ")<br>");
		log.append("Example Marine Research Centre<br>");

		log.append("<p>This product includes third-party software components:");
		String[] strings = MapBean.getCopyrightMessage().split("\n");
		log.append("<p><b>");
		for (int i=0; i<strings.length-1; i++) {
			log.append(strings[i]);
			log.append(i == 0 ? "</b><br>" : "<br>");
		}
		String[] strs = strings[strings.length-1].split(" ");
		for (int i=0; i<strs.length; i++) {
			if (!strs[i].startsWith("http://")) {
				log.append(strs[i]+" ");
			} else {
				log.append("<a href=\"" + strs[i] + "\">" + strs[i] +"</a> ");				
			}
		}
		log.append("<p><b>Apache POI - the Java API for Microsoft Documents</b><br>");
		log.append("<a href=\"http://poi.apache.org\">http://poi.apache.org</a></p>");
		
		Properties sysProps = System.getProperties();
		log.append("<p><b>Java version: " + sysProps.getProperty("java.version") + " (" + 
				sysProps.getProperty("java.vendor") + ")</b><br>");
		log.append(sysProps.getProperty("java.runtime.name") + " (build " + 
				sysProps.getProperty("java.runtime.version") +")<br>");
		log.append(sysProps.getProperty("java.vm.name") + " (build " +
				sysProps.getProperty("java.vm.version") + ", " +
				sysProps.getProperty("java.vm.info") + ")<br>");
		String javaURL = sysProps.getProperty("java.vendor.url"); 
		log.append("<a href=\"" + javaURL + "\">" + javaURL + "</a></p>");
		
		log.append("&nbsp;<br>");
		log.append("<b>Application servers:</b><br>");
		log.append("<table border=\"0\">");
		// The server URL patterns are shown exactly as stored in Global.
		log.append("<tr><td>Data portal</td><td>" + Global.DataPortalServerURLpattern + "</td></tr>");
		log.append("<tr><td>River loads</td><td>" + Global.LOADSservletServerURLpattern + "</td></tr>");
		log.append("<tr><td>Catchment data</td><td>" + Global.CatchmentServerURLpattern + "</td></tr>");
		log.append("<tr><td>Marine model</td><td>" + Global.BALTSservletServerURLpattern + "</td></tr>");
		log.append("<tr><td>Marine model Baltsem</td><td>" + Global.BALTSEMserverURL + "</td></tr>");
		log.append("<tr><td>Baltsem database</td><td>" + Global.BALTSEMdatabaseURL + "</td></tr>");
		log.append("<tr><td>Fishery</td><td>" + Global.FISHservletServerURLpattern + "</td></tr>");
		log.append("</table>");
		log.append("&nbsp;<br>");

		log.append("<b>See documentations on <a href=\"http://docs.example/nest\">");
		log.append("http://docs.example/nest</a> for details</b></p>");

		log.append("</html>");

		return log.toString();
	}
}
