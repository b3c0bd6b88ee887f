/*
 * Shows a modal Accept/Decline dialog with licence, news and about tabs. Accepting sets
 * isConfirmed; declining or closing the dialog ends the JVM.
 */
package mare;

import java.awt.BorderLayout;
import java.net.URL;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class StartWindow implements Runnable
{
	boolean isConfirmed = false;
	
	@Override
	public void run()
	{
		JTabbedPane tp = new JTabbedPane();
		
		HTMLPanel licence = null, news = null;
		AboutPanel about = new AboutPanel();

		// If loading a page fails, any page tab not yet added is skipped and the error is ignored.
		// The About tab is still added.
		try
		{
			licence = new HTMLPanel(Nest.class.getResource("/props/licence.html"));
			tp.addTab("Licence", licence);

			news = new HTMLPanel(new URL("http://nest.example/news.html"));
			tp.addTab("News", news);
		}
		catch (Exception e)
		{
			
		}
		
		tp.addTab("About", about);
		
		tp.setSelectedComponent(licence);
		
		JPanel pn = new JPanel(new BorderLayout());
		pn.add(tp, BorderLayout.CENTER);
		
		Object[] options = {" Accept ", " Decline "};
		// Index 0 is " Accept ". Closing the dialog returns -1, which leads to exit.
		if (JOptionPane.showOptionDialog(null, pn, "Licence", JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]) == 0) isConfirmed = true;
		else System.exit(0);
	}		
}
