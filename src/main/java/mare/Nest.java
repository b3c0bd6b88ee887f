/*
 * Builds the application's main window: a frame whose centre is one card panel holding a separate
 * page for each data set or model, with a status line and zoom control along the bottom. main
 * applies any key=value server settings from the command line, then starts one thread per page;
 * each thread builds its panel and adds it to the card panel under its label string. Only when
 * every one of those threads has ended does main build the menu bar, because the Atmosphere menu
 * borrows items from two of the finished panels. Every menu item then switches cards by that same
 * label and puts it in the frame title.
 */
package mare;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import mare.atmosphere.MapPanel;
import mare.cost.img.MinCostMainPanel;
import mare.cost.jsc.MainPanel;
import mare.marinedata.DatabasesMainPanel;
import mare.riverinedata.RiversMainPanel;

public class Nest extends JFrame {

	/**
	 * Each label string is three things at once: the menu item's text, the card name the panel is
	 * added under, and the suffix shown in the frame title. The add call and the show call must
	 * use the same string, or selecting the item shows nothing new.
	 */
	String 							pnEMEPLabel = "Atmospheric data";
	String 							pnEMEPnewLabel = "EMEP data";
	String 							pnCatchmentLabel = "Catchment data";
	String 							pnCostMinModelLabel = "Cost minimisation model";
	String 							pnNewCostMinModelLabel = "Another cost minimisation model";
	String 							pnBaltsLabel = "Steady-state ecosystem model SANBALTS";
	String 							pnBaltsemLabel = "Time-dependent ecosystem model BALTSEM";
	String 							pnCSIMLabel = "Watershed model CSIM";
	String 							pnFishLabel = "Fish modelling results";
	String 							pnMarineDatabasesLabel = "Marine distributed databases";
	String 							pnRiverineDatabaseLabel = "Riverine database";

	/**
	 * Panel fields start null and are assigned by the builder threads started in main; any code
	 * that dereferences them must run after those threads finish.
	 */
	MinCostMainPanel					pnMinCost = null;
	MainPanel						pnCost = null;
	mare.balts.MainPanel 			pnBalts = null;
	mare.baltsem.MainPanel 		pnBaltsem = null;
	mare.fish.MainPanel 			pnFish = null;
	DatabasesMainPanel				pnMarineDatabases = null;
	RiversMainPanel					pnRiverDatabase = null;
	MapPanel 						pnEMEP = null;
	mare.emep.MapPanel 				pnEMEPnew = null;
	mare.catchment.MapPanel 		pnCatchment = null;

	/**
	 * CardLayout shows one child at a time, chosen by the name it was added with; the label
	 * strings above are those names.
	 */
	JPanel 						mainPanel = new JPanel(new CardLayout());
	JMenuBar					mbMain = null;

// menu items
	private JMenuItem 				miCatchmentData = null;
	private JMenuItem 				miCSIM = null;
	private JMenuItem 				miFish = null;	
	private JMenuItem 				miSANBALTS = null;	
	private JMenuItem 				miBALTSEM = null;	
	private JMenuItem 				miMarineDatabases = null;
	private JMenuItem 				miRiverineDatabase = null;
	private JMenuItem 				miCostMin = null;	
	private JMenuItem 				miNewCostMin = null;	
	private JMenuItem 				miHomePage = null;
	private JMenuItem 				miAbout = null;
	private JCheckBoxMenuItem		chkmiExpertMode = null;
	/**
	 * Placed by main as the lower of the two rows above the card panel, below the main menu bar.
	 */
	public JToolBar					moduleMenuToolBar = new JToolBar();

	private JMenu					mnAtmosphere = null;

	/**
	 * Built once and cached. It calls getAtmMenu, which reads pnEMEP and pnEMEPnew, so calling
	 * this before the panel threads are done would throw NullPointerException.
	 */
	private JMenuBar getMainMenuBar(){
		if (mbMain == null){
			mbMain = new JMenuBar();
			mbMain.add(getAtmMenu());

			JMenu mnMarineModels = new JMenu("Baltic Sea");
			mnMarineModels.add(getMarineDatabasesMenuItem());
			mnMarineModels.add(getSANBALTSMenuItem());
			mnMarineModels.add(getBALTSEMMenuItem());
			mnMarineModels.add(getFishMenuItem());
			mnMarineModels.add(getCostMinModelMenuItem());
			mnMarineModels.add(getNewCostMinModelMenuItem());
			mbMain.add(mnMarineModels);

			JMenu mnCatchment = new JMenu("Catchment");
			mnCatchment.add(getRiverineDatabaseMenuItem());
			mnCatchment.add(getCatchmentDataMenuItem());
			mbMain.add(mnCatchment);

			JMenu mnTools = new JMenu("Tools");
			mnTools.add(getExpertModeCheckBoxMenuItem());
			mnTools.add(getHomePageMenuItem());
			mnTools.addSeparator();
			mnTools.add(getAboutMenuItem());
			mbMain.add(mnTools);
		}
		return mbMain;
	}

	/**
	 * Instead of new items, this takes existing items from the two atmosphere panels' own menu
	 * bars. Adding a Swing component to a new container removes it from its old one, so these
	 * items leave those panels' menus.
	 */
	private JMenu getAtmMenu(){
		if (mnAtmosphere == null){
			mnAtmosphere = new JMenu("Atmosphere");
			JMenuItem emepNewMenuItem = pnEMEPnew.getMenuBar().getItemGetEMEPData();
			// A ChangeListener fires on any change to the item's button model, such as arming when
			// the pointer passes over it, not only on a click. The card therefore switches as soon
			// as the item is highlighted, and the item's own actions stay attached.
			emepNewMenuItem.addChangeListener(new ChangeListener(){ 
				public void stateChanged(ChangeEvent e){
					((CardLayout)mainPanel.getLayout()).show(mainPanel, pnEMEPnewLabel);
					Global.mainFrame.setTitle(Global.mainFrameTitle + ": " + pnEMEPnewLabel);
				}
			});
			mnAtmosphere.add(emepNewMenuItem);
			// A single listener instance is shared by all of the older atmosphere panel's items,
			// since every one of them leads to the same card.
			ChangeListener showEMEP = new ChangeListener(){ 
				public void stateChanged(ChangeEvent e){
					((CardLayout)mainPanel.getLayout()).show(mainPanel, pnEMEPLabel);
					Global.mainFrame.setTitle(Global.mainFrameTitle + ": " + pnEMEPLabel);
				}
			};
			// The atmosphere card's items: legacy deposition, its "Get EMEP data" menu and the DEHM item.
			for (JMenuItem emepMenuItem : new JMenuItem[]{pnEMEP.getMenuBar().getItemGetEMEPDepositionData(),
					pnEMEP.getMenuBar().getMenuGetEMEPData(), pnEMEP.getMenuBar().getItemGetEMEPData()}) {
				emepMenuItem.addChangeListener(showEMEP);
				mnAtmosphere.add(emepMenuItem);
			}
		}
		return mnAtmosphere;
	}

	/**
	 * Same lazy pattern as each item getter below: create once, set the tooltip from the tips
	 * loaded in the constructor, and on click show the card whose name equals the item text.
	 */
	private JMenuItem getCatchmentDataMenuItem(){
		if (miCatchmentData == null){
			miCatchmentData = new MyJMenuItem(pnCatchmentLabel);
			miCatchmentData.setToolTipText(Global.getTip("nest.catchment"));
			miCatchmentData.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					((CardLayout)mainPanel.getLayout()).show(mainPanel, pnCatchmentLabel);
					Global.mainFrame.setTitle(Global.mainFrameTitle + ": " + pnCatchmentLabel);
				}
			});
		}
		return miCatchmentData;
	}

	private JMenuItem getCSIMMenuItem(){
		if (miCSIM == null){
			miCSIM = new MyJMenuItem(pnCSIMLabel);
			miCSIM.setToolTipText(Global.getTip("nest.Watershed"));
			miCSIM.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					((CardLayout)mainPanel.getLayout()).show(mainPanel, pnCSIMLabel);
					Global.mainFrame.setTitle(Global.mainFrameTitle + ": " + pnCSIMLabel);
				}
			});
		}
		return miCSIM;
	}

	private JMenuItem getFishMenuItem(){
		if (miFish == null){
			miFish = new MyJMenuItem(pnFishLabel);
			miFish.setToolTipText(Global.getTip("nest.FishModel"));
			miFish.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					((CardLayout)mainPanel.getLayout()).show(mainPanel, pnFishLabel);
					Global.mainFrame.setTitle(Global.mainFrameTitle + ": " + pnFishLabel);
				}
			});
		}
		return miFish;
	}

	private JMenuItem getSANBALTSMenuItem(){
		if (miSANBALTS == null){
			miSANBALTS = new MyJMenuItem(pnBaltsLabel);
			miSANBALTS.setToolTipText(Global.getTip("nest.BudgetsModel"));
			miSANBALTS.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					((CardLayout)mainPanel.getLayout()).show(mainPanel, pnBaltsLabel);
					Global.mainFrame.setTitle(Global.mainFrameTitle + ": " + pnBaltsLabel);
				}
			});
		}
		return miSANBALTS;
	}

	private JMenuItem getBALTSEMMenuItem(){
		if (miBALTSEM == null){
			miBALTSEM = new MyJMenuItem(pnBaltsemLabel);
			miBALTSEM.setToolTipText(Global.getTip("nest.BaltsemModel"));
			miBALTSEM.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					((CardLayout)mainPanel.getLayout()).show(mainPanel, pnBaltsemLabel);
					Global.mainFrame.setTitle(Global.mainFrameTitle + ": " + pnBaltsemLabel);
				}
			});
		}
		return miBALTSEM;
	}

	private JMenuItem getMarineDatabasesMenuItem(){
		if (miMarineDatabases == null){
			miMarineDatabases = new MyJMenuItem(pnMarineDatabasesLabel);
			miMarineDatabases.setToolTipText(Global.getTip("nest.LoadsTab"));
			miMarineDatabases.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					((CardLayout)mainPanel.getLayout()).show(mainPanel, pnMarineDatabasesLabel);
					Global.mainFrame.setTitle(Global.mainFrameTitle + ": " + pnMarineDatabasesLabel);
				}
			});
		}
		return miMarineDatabases;
	}

	private JMenuItem getRiverineDatabaseMenuItem(){
		if (miRiverineDatabase == null){
			miRiverineDatabase = new MyJMenuItem(pnRiverineDatabaseLabel);
			miRiverineDatabase.setToolTipText(Global.getTip("nest.LoadsTab"));
			miRiverineDatabase.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					((CardLayout)mainPanel.getLayout()).show(mainPanel, pnRiverineDatabaseLabel);
					Global.mainFrame.setTitle(Global.mainFrameTitle + ": " + pnRiverineDatabaseLabel);
				}
			});
		}
		return miRiverineDatabase;
	}

	private JMenuItem getNewCostMinModelMenuItem(){
		if (miNewCostMin == null){
			miNewCostMin = new MyJMenuItem(pnNewCostMinModelLabel);
			miNewCostMin.setToolTipText(Global.getTip("nest.CostCalculationTab"));
			miNewCostMin.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					((CardLayout)mainPanel.getLayout()).show(mainPanel, pnNewCostMinModelLabel);
					Global.mainFrame.setTitle(Global.mainFrameTitle + ": " + pnNewCostMinModelLabel);
				}
			});
		}
		return miNewCostMin;
	}

	private JMenuItem getCostMinModelMenuItem(){
		if (miCostMin == null){
			miCostMin = new MyJMenuItem(pnCostMinModelLabel);
			miCostMin.setToolTipText(Global.getTip("nest.CostCalculationTab"));
			miCostMin.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					((CardLayout)mainPanel.getLayout()).show(mainPanel, pnCostMinModelLabel);
					Global.mainFrame.setTitle(Global.mainFrameTitle + ": " + pnCostMinModelLabel);
				}
			});
		}
		return miCostMin;
	}

	private JCheckBoxMenuItem getExpertModeCheckBoxMenuItem(){
		if (chkmiExpertMode == null){
			// One check state is pushed to several panels on each click; the panels keep no link
			// back to this item.
			chkmiExpertMode = new MyJCheckBoxMenuItem();
			chkmiExpertMode.setText("Expert mode");
			chkmiExpertMode.setToolTipText(Global.getTip("nest.ExpertMode"));
			chkmiExpertMode.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					// These panels are built by threads started in main; the menu bar, and
					// with it this item, exists only after those threads end, so the fields are
					// set by the time this runs.
					pnFish.setExpertMode(chkmiExpertMode.isSelected());
					pnBalts.setExpertMode(chkmiExpertMode.isSelected());
					pnRiverDatabase.setExpertMode(chkmiExpertMode.isSelected());
					pnMinCost.setExpertMode(chkmiExpertMode.isSelected());
					pnCost.setExpertMode(chkmiExpertMode.isSelected());
				}
			});
		}
		return chkmiExpertMode;
	}

	private JMenuItem getHomePageMenuItem(){
		if (miHomePage == null){
			miHomePage = new MyJMenuItem("Documentation");
			miHomePage.setToolTipText(Global.getTip("nest.homepage"));
			miHomePage.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						// Any failure to start a browser, of whatever type, is caught, and the
						// address is shown in the message so the user can open it by hand.
						BrowserLauncher.openURL(mare.Global.homePage);
					}
					catch (Exception ex){
						JOptionPane.showMessageDialog(Global.mainFrame, "Unable to locate browser. \n" + Global.homePage, "", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
		}
		return miHomePage;
	}

	private JMenuItem getAboutMenuItem(){
		if (miAbout == null){
			miAbout = new MyJMenuItem("About...");
			miAbout.setToolTipText(Global.getTip("nest.About"));
			miAbout.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent ae){
					// An empty options array gives the dialog no buttons, so it is closed from its
					// window frame.
					JOptionPane.showOptionDialog(Global.mainFrame, new AboutPanel(), "About...", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, new Object[]{}, null);
				}});
		}
		return miAbout;
	}

	/**
	 * Order matters: command-line settings go into Global before any panel is built, and the look
	 * and feel is set before the first component is created so it applies to all of them.
	 */
	public static void main(String[] args){
		changeParametersFromCommandLine(args);
		try{
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
			JFrame.setDefaultLookAndFeelDecorated(true);
			JDialog.setDefaultLookAndFeelDecorated(true);
			Locale.setDefault(Locale.UK);
			TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
			// Global.mainFrame is set before the builder threads start, because the menu listeners
			// use it to set the title.
			Nest frame = new mare.Nest();
			Global.mainFrame = frame;

			List<Thread> tasks = new ArrayList<Thread>();
			tasks.add(new Thread(frame.new AddEMEPPanel()));
			tasks.add(new Thread(frame.new AddEMEPnewPanel()));
			tasks.add(new Thread(frame.new AddCatchmentPanel()));
			tasks.add(new Thread(frame.new AddMarineDatabasesPanel()));
			tasks.add(new Thread(frame.new AddRiverDatabasePanel()));
			tasks.add(new Thread(frame.new AddBaltsemPanel()));
			tasks.add(new Thread(frame.new AddBalTSPanel()));
			tasks.add(new Thread(frame.new AddFishPanel()));
			tasks.add(new Thread(frame.new AddMinCostPanel()));
			tasks.add(new Thread(frame.new AddNewMinCostPanel()));

			// The ten panels are built concurrently; their order in the card panel depends on
			// which thread finishes first, which matters only for CardLayout's first/next
			// navigation, not for show by name.
			for (Thread thread : tasks) thread.start();

			// The start window runs on its own thread while the panels load, and main joins it
			// later so the frame is not shown before it ends.
			Thread startThread = new Thread(new StartWindow());
			startThread.start();

			// wait until all panel-building threads have finished
			boolean isReady = false;
			// Polls every 100 ms until no task thread is alive. It sleeps once more even after the
			// last check succeeds, so the wait lasts at least 100 ms. Seeing isAlive return false
			// makes that thread's field assignments visible here, so the pn fields read afterwards
			// are set.
			while (!isReady){
				isReady = true;
				for (Thread thread : tasks) isReady = isReady && !thread.isAlive();
				Thread.sleep(100);
			}

			// Two equal rows: the main menu bar, wrapped in a toolbar, on top and
			// moduleMenuToolBar below.
			JPanel menuPanel = new JPanel(new GridLayout(2, 1));
			frame.add(menuPanel, BorderLayout.NORTH);
			JToolBar menuToolBar = new JToolBar();
			menuToolBar.add(frame.getMainMenuBar());
			menuPanel.add(menuToolBar);
			menuPanel.add(frame.moduleMenuToolBar);			

			startThread.join();

			((CardLayout)frame.mainPanel.getLayout()).show(frame.mainPanel, frame.pnEMEPLabel);
			Dimension dimScreen = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension dimFrame = new Dimension(1140, 760);
			// Each dimension is capped at the screen size. On a 1024x768 screen the frame is 1024
			// by 760.
			frame.setSize(Math.min(dimScreen.width, dimFrame.width), Math.min(dimScreen.height, dimFrame.height));
			// Centres the frame; in that example the position is ((1024-1024)/2, (768-760)/2) =
			// (0, 4).
			frame.setLocation((dimScreen.width - frame.getSize().width) / 2, (dimScreen.height - frame.getSize().height) / 2);
			frame.setVisible(true);

        }
        catch (Exception e){
            e.printStackTrace();
        }
	}

	/**
	 * Keys are trimmed and lower-cased when stored and looked up in lower case, so matching
	 * ignores case. For example " CostServer = x " stores costserver=x. When a key repeats, the
	 * last value wins, and keys not listed below are ignored.
	 */
	private static void changeParametersFromCommandLine(String[] args){
		if (args.length != 0){
			Properties props = new Properties();
			String[] str;
			for (String s : args){
				// Only arguments of the form key=value count; anything without '=' is ignored. The
				// value is all the text after the first '=', so "a=b=c" stores "b=c".
				str = s.split("=", 2);
				if (str.length >= 2){
					props.put(str[0].trim().toLowerCase(), str[1].trim());
				}
			}
	
			// Each known key, when present, replaces the matching Global default; absent keys
			// leave the default unchanged.
			if (props.containsKey("loadsServer".toLowerCase())) Global.LOADSservletServerURLpattern = props.getProperty("loadsServer".toLowerCase());
			if (props.containsKey("dataPortal".toLowerCase())) Global.DataPortalServerURLpattern = props.getProperty("dataPortal".toLowerCase());
			if (props.containsKey("csimServer".toLowerCase())) Global.CSIMservletServerURLpattern = props.getProperty("csimServer".toLowerCase());
			if (props.containsKey("catchmentServer".toLowerCase())) Global.CatchmentServerURLpattern = props.getProperty("catchmentServer".toLowerCase());
			if (props.containsKey("baltsServer".toLowerCase())) Global.BALTSservletServerURLpattern = props.getProperty("baltsServer".toLowerCase());
			if (props.containsKey("baltsemServer".toLowerCase())) Global.BALTSEMserverURL = props.getProperty("baltsemServer".toLowerCase());
			if (props.containsKey("baltsemDatabase".toLowerCase())) Global.BALTSEMdatabaseURL = props.getProperty("baltsemDatabase".toLowerCase());
			if (props.containsKey("fishServer".toLowerCase())) Global.FISHservletServerURLpattern = props.getProperty("fishServer".toLowerCase());
			if (props.containsKey("costServer".toLowerCase())) Global.COSTservletServerURLpattern = props.getProperty("costServer".toLowerCase());
			if (props.containsKey("dehmServer".toLowerCase())) Global.DEHMserverURLpattern = props.getProperty("dehmServer".toLowerCase());
			if (props.containsKey("threddsServer".toLowerCase())) Global.THREDDSserverURL = props.getProperty("threddsServer".toLowerCase());
			// Any value other than "true", ignoring case, sets test mode to false rather than
			// leaving it unchanged.
			if (props.containsKey("isTestMode".toLowerCase())) Global.isTestMode = props.getProperty("isTestMode".toLowerCase()).equalsIgnoreCase("true");
        }
	}

	/**
	 * The locale and time zone are set here as well as in main, so a frame created some other way
	 * gets the same UK formats and GMT times.
	 */
	public Nest(){
		try {
			Locale.setDefault(Locale.UK);
			TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
			// Tooltips must be loaded before any menu item is built, because every getter calls
			// Global.getTip.
			Global.setTips(Nest.class.getResourceAsStream("/props/tooltips.properties"), -1, false);
			Global.buildDate = BuildDate();
			setTitle(Global.mainFrameTitle);
			getContentPane().setLayout(new BorderLayout());
			setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			JPanel pnSouth = new JPanel(new BorderLayout());
			pnSouth.add(Global.getStatusLine(), BorderLayout.CENTER);
			// The zoom panel is kept in Global as well as placed here, so other code can reach it
			// without holding this frame.
			Global.zoomPanel = new MyZoomPanel();
			pnSouth.add(Global.zoomPanel, BorderLayout.EAST);
			getContentPane().add(mainPanel, BorderLayout.CENTER);
			getContentPane().add(pnSouth, BorderLayout.SOUTH);
			pack();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Takes the build time from Nest.class itself: the jar entry's time when running from a jar,
	 * otherwise the class file's modification time. Formatted in the default zone, which is GMT by
	 * now. It returns an empty string if either lookup fails.
	 */
	String BuildDate(){
		Date dt = null;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// For a class inside a jar the resource URL reads jar:file:/a/b.jar!/mare/Nest.class, and
		// getFile gives file:/a/b.jar!/mare/Nest.class; the check below looks for ".jar" in that
		// text.
		String strURL = getClass().getResource("Nest.class").getFile();
		if (strURL.indexOf(".jar") > 0){
			try{	
				// Putting "jar:" back in front rebuilds the jar URL, whose connection gives the
				// entry for this class and its stored time.
				dt = new Date(((JarURLConnection)new URL("jar:" + strURL).openConnection()).getJarEntry().getTime());
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
		else{
			try{
				// Outside a jar the resource is a plain file URL, converted to a File to read its
				// modification time in milliseconds.
				dt = new Date(new File(getClass().getResource("Nest.class").toURI()).lastModified());
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return dt == null ? "" : df.format(dt);
	}

	/**
	 * Each Add...Panel runnable below builds one page and registers it in the card panel under its
	 * label. They run on the threads started in main, and the field assignment is what later menu
	 * code depends on.
	 */
	class AddNewMinCostPanel implements Runnable{
		public void run(){
			pnCost = new MainPanel();
			mainPanel.add(pnCost, pnNewCostMinModelLabel);
		}
	}

	class AddMinCostPanel implements Runnable{
		public void run(){
			pnMinCost = new MinCostMainPanel();
			mainPanel.add(pnMinCost, pnCostMinModelLabel);
		}
	}

	class AddBalTSPanel implements Runnable{
		public void run(){
			pnBalts = new mare.balts.MainPanel();
			mainPanel.add(pnBalts, pnBaltsLabel);
		}
	}

	class AddBaltsemPanel implements Runnable{
		public void run(){
			pnBaltsem = new mare.baltsem.MainPanel();
			mainPanel.add(pnBaltsem, pnBaltsemLabel);
		}
	}

	class AddFishPanel implements Runnable{
		public void run(){
			pnFish = new mare.fish.MainPanel();
			mainPanel.add(pnFish, pnFishLabel);
		}
	}

	class AddMarineDatabasesPanel implements Runnable{
		public void run(){
			pnMarineDatabases = new DatabasesMainPanel();
			mainPanel.add(pnMarineDatabases, pnMarineDatabasesLabel);
		}
	}

	class AddRiverDatabasePanel implements Runnable{
		public void run(){
			pnRiverDatabase = new RiversMainPanel();
			mainPanel.add(pnRiverDatabase, pnRiverineDatabaseLabel);
		}
	}

	/**
	 * The older atmosphere page built here is the one main shows first and whose menu items
	 * getAtmMenu moves into the Atmosphere menu.
	 */
	class AddEMEPPanel implements Runnable{
		public void run(){
			pnEMEP = new MapPanel();
			mainPanel.add(pnEMEP, pnEMEPLabel);
		}
	}

	class AddEMEPnewPanel implements Runnable{
		public void run(){
			pnEMEPnew = new mare.emep.MapPanel();
			mainPanel.add(pnEMEPnew, pnEMEPnewLabel);
		}
	}

	/**
	 * Last builder; like the others, its card becomes reachable only through its menu item once
	 * main has built the menu bar.
	 */
	class AddCatchmentPanel implements Runnable{
		public void run(){
			pnCatchment = new mare.catchment.MapPanel();
			mainPanel.add(pnCatchment, pnCatchmentLabel);
		}
	}
}
