package mare.balts;

import java.awt.BorderLayout;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultMutableTreeNode;

import mare.Global;
import mare.MyFileFilter;
import mare.MyJTabbedPane;
import mare.Nest;
import mare.Utilities;

/**
 * Defines ForcesPanel of BaltsFrame
 */
public class ForcesPanel extends JPanel {

	/** Var codes for land loads computation. Need not be the same as in BaltsModel */
	public static final String[] landLoadVarCode = {
		"Labile Organic N", // dissolved organic nitrogen
		" Stable Organic N", // dissolved organic nitrogen
		"Inorganic N", // dissolved inorganic nitrogen
		"Labile Organic P", // dissolved organic phosphorus
		"Stable Organic P", // dissolved organic
		"Inorganic P" };// dissolved inorganic phosphorus

	/** Var names for land loads computation. Need not be the same as in BaltsModel */
	private String[] landLoadVarName = {
		"Labile Organic nitrogen", // dissolved organic nitrogen
		"Stable Organic nitrogen", // dissolved organic nitrogen
		"Dissolved inorganic nitrogen", // dissolved inorganic nitrogen
		"Labile Organic phosphorus", // dissolved organic
		"Stable Organic phosphorus", // dissolved organic
		"Dissolved inorganic phosphorus" };// dissolved inorganic phosphorus

	/**
	 * Var units for land loads computation.
	 * Need not be the same as in BaltsModel
	 */
	private String[] landLoadVarUnit = {
		"[ton/year]",
		"[ton/year]",
		"[ton/year]",
		"[ton/year]",
		"[ton/year]",
		"[ton/year]",
		"[ton/year]",
		"[ton/year]" };

	/**
	 * Var codes for atm. loads computation.
	 * Need not be the same as in BaltsModel
	 */
	public static String[] atmLoadVarCode = {
		"Organic N", // organic nitrogen
		"Inorganic N", // dissolved inorganic nitrogen
		"Organic P", // dissolved organic
		"Inorganic P", }; // dissolved inorganic phosphorus

	/** Var names for atm. loads computation. Need not be the same as in BaltsModel */
	private String[] atmLoadVarName = {
		"Organic nitrogen", // organic nitrogen
		"Dissolved inorganic nitrogen", // dissolved inorganic nitrogen
		"Organic phosphorus", // dissolved organic
		"Dissolved inorganic phosphorus", }; // dissolved inorganic phosphorus

	/**
	 * Var units for atm. loads computation.
	 * Need not be the same as in another model class
	 */
	private String[] atmLoadVarUnit = {
		"[ton/year]",
		"[ton/year]",
		"[ton/year]",
		"[ton/year]"
	};

	/**
	 * Atmospheric loads [t/y] to the 7 basins (rows),
	 * one column per atm. load variable.
	 */
	private double[][] atmLoadsEMEP_1995 = {
		// actually EMEP 1995 data
		{ 1985.0, 9924.9, 0, 561.9 }, // 0 = Gulf of Bothnia
		{ 5646.5, 28232.4, 0, 1177.6 }, // 1 = Bothian Proper
		{ 27186.1, 135930.3, 0, 3204.9 }, // 2 = Gulf of Finland
		{ 2945.1, 14725.7, 0, 445.4 }, // 3 = Gulf of Riga
		{ 2283.6, 11418.0, 0, 270.1 }, // 4 = Western Basin
		{ 4758.0, 23790.2, 0, 318.2 }, // 5 = Southern Basin
		{ 3737.2, 18686.2, 0.0, 336.5 }, // 6 = Gdansk Basin
	};

	private double[][] atmLoadsEMEP_2000 = {
		{ 2285.1, 11425.6, 0, 561.9 }, // 0 = Gulf of Bothnia
		{ 7122.2, 35611.0, 0, 1177.6 }, // 1 = Bothian Proper
		{ 28244.2, 141221.1, 0, 3204.9 }, // 2 = Gulf of Finland
		{ 3114.8, 15573.8, 0, 445.4 }, // 3 = Gulf of Riga
		{ 2209.9, 11049.3, 0, 270.1 }, // 4 = Western Basin
		{ 5130.8, 25653.8, 0, 318.2 }, // 5 = Southern Basin
		{ 4567.6, 22837.8, 0.0, 336.5 }, // 6 = Gdansk Basin
	};

	/**
	 * approx. means of years 1997-2002
	 */
	private double[][] atmLoadsJerzy_1997_02 = {
		// these are approx. means of years 1997-2002
		{ 1763.9, 8819.7, 0, 561.9 }, // 0 = Gulf of Bothnia
		{ 5439.3, 27196.5, 0, 1177.6 }, // 1 = Bothian Proper
		{ 25809.6, 129047.8, 0, 3204.9 }, // 2 = Gulf of Finland
		{ 2565.6, 12828.2, 0, 445.4 }, // 3 = Gulf of Riga
		{ 2003.0, 10015.2, 0, 270.1 }, // 4 = Western Basin
		{ 4742.1, 23710.7, 0, 318.2 }, // 5 = Southern Basin
		{ 4072.9, 20364.3, 0.0, 336.5 }, // 6 = Gdansk Basin
	};

	private double[][] atmLoadsEMEP_2003_07 = {
		{ 1510.1, 7550.4, 0, 561.9 }, // 0 = Gulf of Bothnia
		{ 4215.4, 21076.9, 0, 1177.6 }, // 1 = Bothian Proper
		{ 23338.6, 116693.2, 0, 3204.9 }, // 2 = Gulf of Finland
		{ 2484.3, 12421.3, 0, 445.4 }, // 3 = Gulf of Riga
		{ 1809.7, 9048.7, 0, 270.1 }, // 4 = Western Basin
		{ 4606.4, 23032.1, 0, 318.2 }, // 5 = Southern Basin
		{ 3387.7, 16938.7, 0.0, 336.5 }, // 6 = Gdansk Basin
	};

	private double[][] atmLoads_pristine = {
		{ 176.4, 882.0, 0.0, 19.5 }, // 0 = Gulf of Bothnia
		{ 543.9, 2719.7, 0.0, 60.2 }, // 1 = Bothian Proper
		{ 2581.0, 12904.8, 0.0, 285.7 }, // 2 = Gulf of Finland
		{ 256.6, 1282.8, 0.0, 28.4 }, // 3 = Gulf of Riga
		{ 200.3, 1001.5, 0.0, 22.2 }, // 4 = Western Basin
		{ 474.2, 2371.1, 0.0, 52.5 }, // 5 = Southern Basin
		{ 407.3, 2036.4, 0.0, 45.1 }, // 6 = Gdansk Basin
	};

	/** Loads from Skagerrak, one value per land load variable */
	private double[] skLoads_1995 = {
		122252.72,
		183379.08,
		171695.9,
		21561.93,
		2395.77,
		25461.4,
	};

	private double[] skLoads_2000 = {
		110168.04,
		165252.06,
		155600.3,
		11168.55,
		1240.95,
		20872.1,
	};

	/** mean of 1997-2002 */
	private double[] skLoads_1997_02 = {
		107815.6,
		161723.4,
		149209.7,
		11134.98,
		1237.22,
		21696.6,
	};

	private double[] skLoads_2003_07 = {
		113069.2,
		169603.8,
		179051.7,
		10347.6,
		2586.9,
		27556.2,
	};

	private double[] skLoads_pristine = {
		91643.0,
		137465.0,
		126828.0,
		9465.0,
		1052.0,
		18442.0,
	};

	/** Fisheries in % by fish stanza (rows) and basin (col)*/
	private int[][] fisheryRate = {
		{ 0, 0, 15, 15, 0, 0, 0 }, // stanza 1
		{ 5, 20, 20, 20, 0, 0, 0 }, // 2
		{ 5, 20, 20, 20, 0, 30, 40 }, // 3
		{ 5, 20, 20, 20, 0, 0, 0 }, // 4
		{ 0, 0, 25, 20, 0, 0, 0 }, // 5
		{ 5, 15, 15, 20, 0, 40, 50 }, // 6
		{ 5, 15, 15, 20, 0, 40, 50 }
	}; // 7

	ForcesAtmPanel pnForcesAtmLoads = new ForcesAtmPanel();
	ForcesFisheryPanel pnForcesFisheryRate = new ForcesFisheryPanel();
	ForcesLandPanel pnForcesLandLoads_rivers = new ForcesLandPanel("Rivers");
	ForcesLandPanel pnForcesLandLoads_points = new ForcesLandPanel("Point sources");
	ForcesSkagerrakPanel pnForcesSkagerrak = new ForcesSkagerrakPanel();

	private static final String plc3_riversFileName = "/props/plc3_rivers.csv";
	private static final String plc3_pointsFileName = "/props/plc3_points.csv";
	private static final String plc4_riversFileName = "/props/plc4_rivers.csv";
	private static final String plc4_pointsFileName = "/props/plc4_points.csv";
	private static final String plcOS_riversFileName = "/props/plcOS_rivers.csv";
	private static final String plcOS_pointsFileName = "/props/plcOS_points.csv";
	private static final String plc5_riversFileName = "/props/plc5_rivers.csv";
	private static final String plc5_pointsFileName = "/props/plc5_points.csv";
	private static final String pristine_riversFileName = "/props/pristine_rivers.csv";
	private static final String pristine_pointsFileName = "/props/pristine_points.csv";
	// what a configuration file may create and call
	private static final List<String> CONFIGURATION_CLASSES = Arrays.asList("javax.swing.tree.DefaultMutableTreeNode",
			"mare.balts.ForcesLandTreeNode", "mare.balts.ForcesLandTreeRoot", "double", "int", "[D", "[I");
	private static final List<String> CONFIGURATION_NAMES = Arrays.asList("add", "userObject", "name", "data");

	/**
	 * criterion for simulation goes for steady state (in %)
	 */
	private int steadyStateCriterion = 10; // default: 10%

	public ForcesPanel() {
		initPanel();
		pnForcesLandLoads_rivers.setVarCode(landLoadVarCode);
		pnForcesLandLoads_rivers.setVarName(landLoadVarName);
		pnForcesLandLoads_rivers.setVarUnit(landLoadVarUnit);
		pnForcesLandLoads_points.setVarCode(landLoadVarCode);
		pnForcesLandLoads_points.setVarName(landLoadVarName);
		pnForcesLandLoads_points.setVarUnit(landLoadVarUnit);
		pnForcesAtmLoads.setVarCode(atmLoadVarCode);
		pnForcesAtmLoads.setVarName(atmLoadVarName);
		pnForcesAtmLoads.setVarUnit(atmLoadVarUnit);
		pnForcesFisheryRate.setVarCode(Global.getFishStanzaNamesCodes(1));
		pnForcesFisheryRate.setVarName(Global.getFishStanzaNamesCodes(0));
		pnForcesSkagerrak.setVarCode(landLoadVarCode);
		pnForcesSkagerrak.setVarName(landLoadVarName);
		pnForcesSkagerrak.setVarUnit(landLoadVarUnit);
		// do this after variable names etc. have been set!
		setForcesDataPLC_OS();
	}

	private ArrayList readPLC(String fileName) {
		ArrayList result=null;
		BufferedReader br = null;

		try{
			InputStream is = Nest.class.getResourceAsStream(fileName);
			br = new BufferedReader(new InputStreamReader(is));

			result = new ArrayList();
			String s = br.readLine(); // read and rid of header
			while ((s=br.readLine()) != null) {
				ArrayList row = new ArrayList();
				String[] words = s.split(",");
				int k=0;
				// basin and watershed names
				row.add(words[k++].trim());
				row.add(words[k++].trim());
				double[] data = new double[words.length-k];
				for (int j=0; j<data.length; j++)
					data[j] = Double.parseDouble(words[k++].trim());
				row.add(data);
				result.add(row);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally {
			if (br != null) {
				try { br.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}
		return result;
	}

	/** read actual PLC3 data */
	public void setForcesDataPLC3() {
		pnForcesLandLoads_rivers.setData(readPLC(plc3_riversFileName));
		pnForcesLandLoads_points.setData(readPLC(plc3_pointsFileName));
		pnForcesAtmLoads.setAtmLoads(atmLoadsEMEP_1995);
		pnForcesSkagerrak.setData(skLoads_1995);
		pnForcesFisheryRate.setFisheryRate(fisheryRate);
	}

	/** read actual PLC4 data */
	public void setForcesDataPLC4() {
		pnForcesLandLoads_rivers.setData(readPLC(plc4_riversFileName));
		pnForcesLandLoads_points.setData(readPLC(plc4_pointsFileName));
		pnForcesAtmLoads.setAtmLoads(atmLoadsEMEP_2000);
		pnForcesSkagerrak.setData(skLoads_2000);
		pnForcesFisheryRate.setFisheryRate(fisheryRate);
	}

	public void setForcesDataPLC_OS() {
		pnForcesLandLoads_rivers.setData(readPLC(plcOS_riversFileName));
		pnForcesLandLoads_points.setData(readPLC(plcOS_pointsFileName));
		pnForcesAtmLoads.setAtmLoads(atmLoadsJerzy_1997_02);
		pnForcesSkagerrak.setData(skLoads_1997_02);
		pnForcesFisheryRate.setFisheryRate(fisheryRate);
	}

	public void setForcesDataPLC5() {
		pnForcesLandLoads_rivers.setData(readPLC(plc5_riversFileName));
		pnForcesLandLoads_points.setData(readPLC(plc5_pointsFileName));
		pnForcesAtmLoads.setAtmLoads(atmLoadsEMEP_2003_07);
		pnForcesSkagerrak.setData(skLoads_2003_07);
		pnForcesFisheryRate.setFisheryRate(fisheryRate);
	}

	/**
	 * Set pristine conditions
	 */
	public void setForcesDataPristine() {
		pnForcesLandLoads_rivers.setData(readPLC(pristine_riversFileName));
		pnForcesLandLoads_points.setData(readPLC(pristine_pointsFileName));
		pnForcesAtmLoads.setAtmLoads(atmLoads_pristine);
		pnForcesSkagerrak.setData(skLoads_pristine);
		pnForcesFisheryRate.setFisheryRate(fisheryRate);
	}

	private void initPanel() {
		JTabbedPane tpMain = new MyJTabbedPane();
		tpMain.addTab("River loads", null, pnForcesLandLoads_rivers,
			Global.getTip("balts.forces.landloads_rivers"));
		tpMain.addTab("Point sources loads", null, pnForcesLandLoads_points,
			Global.getTip("balts.forces.landloads_points"));
		tpMain.addTab("Atmospheric depositions", null, pnForcesAtmLoads,
			Global.getTip("balts.forces.atmloads"));
		tpMain.addTab("Loads from Skagerrak", null, pnForcesSkagerrak,
			Global.getTip("balts.forces.skagerrakloads"));
		tpMain.addTab("Fishery rate", null, pnForcesFisheryRate,
			Global.getTip("balts.forces.fisheryrate"));

		setLayout(new BorderLayout());
		setBorder(new TitledBorder("Forces"));
		add(tpMain, BorderLayout.CENTER);
	}

	/** returns all forces information as string.
	forced to have all doubles with one decimal */
	public String getForcesAsString() {
		StringBuffer forces = new StringBuffer();
		double[][] riverLoads = pnForcesLandLoads_rivers.getLandRootLoads();
		double[][] pointLoads = pnForcesLandLoads_points.getLandRootLoads();
		DecimalFormat df = new DecimalFormat("0.0");
		// sum up loads from rivers and from point sources
		for (int i = 0; i < riverLoads.length; i++) {
			for (int j = 0; j < riverLoads[i].length; j++) {
				forces.append(df.format(riverLoads[i][j]+pointLoads[i][j]));
				forces.append(" ");
			}
			forces.append("\n");
		}
		forces.append(pnForcesAtmLoads.getDataAsString());
		forces.append(ForcesWaterFlows.getHorizontalExchangeAsString());
		forces.append(ForcesWaterFlows.getVerticalExchangeAsString());
		forces.append(pnForcesSkagerrak.getDataAsString());
		forces.append(ForcesWaterFlows.getSkagerrakExchangeAsString());
		forces.append(pnForcesFisheryRate.getDataAsString());
		forces.append(Double.toString(steadyStateCriterion * 0.01));
		forces.append("\n");
		return forces.toString();
	}
	/** save Configuration */
	public void saveForces() {
		JFileChooser chooser = new JFileChooser();
		MyFileFilter filter = new MyFileFilter();
		filter.addExtension("balts");
		filter.setDescription("Nest format");
		chooser.setFileFilter(filter);
		int returnVal = chooser.showSaveDialog(null);
		if (returnVal==JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			String ext = filter.getExtension(file);
			if ( !(ext != null && ext.compareToIgnoreCase("balts") == 0))
				file = new File(file.getPath() + ".balts");

			try {
				FileOutputStream fos = new FileOutputStream(file);
				XMLEncoder e = new XMLEncoder(new BufferedOutputStream(fos));
				final Exception[] failure = new Exception[1];
				e.setExceptionListener(x -> failure[0] = x);
				e.writeObject(pnForcesLandLoads_rivers.getRoot());
				e.writeObject(pnForcesLandLoads_points.getRoot());
				e.writeObject(pnForcesAtmLoads.getAtmLoads());
				e.writeObject(pnForcesSkagerrak.getData());
				e.writeObject(pnForcesFisheryRate.getFisheryRate());
				e.close();
				if (failure[0] != null) throw failure[0];
			}
			catch(Exception ex){
				ex.printStackTrace();
				JOptionPane.showMessageDialog(this, "Could not save the configuration:\n" + ex,
					"Error", JOptionPane.ERROR_MESSAGE);
			}
		} // if returnVal
	}

	/** open Configuration */
	public void readForces() {
		JFileChooser chooser = new JFileChooser();
		MyFileFilter filter = new MyFileFilter();
		filter.addExtension("balts");
		filter.setDescription("Nest format");
		chooser.setFileFilter(filter);
		int returnVal = chooser.showOpenDialog(null);
		if (returnVal==JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			String ext = filter.getExtension(file);
			if ( !(ext != null && ext.compareToIgnoreCase("balts") == 0))
				file = new File(file.getPath() + ".balts");

			try {
				FileInputStream fis = new FileInputStream(file);
				readForces(fis);
			}
			catch(FileNotFoundException e) { e.printStackTrace(); }
		} // if returnVal
	}

	private void readForces(InputStream fis) {

		try{
			XMLDecoder d = new XMLDecoder(new BufferedInputStream(
					Utilities.checkXMLBeans(fis, CONFIGURATION_CLASSES, CONFIGURATION_NAMES)));
			DefaultMutableTreeNode rivers = (DefaultMutableTreeNode)d.readObject();
			DefaultMutableTreeNode points = (DefaultMutableTreeNode)d.readObject();
			double[][] atmLoads = (double[][])d.readObject();
			double[] skLoads = (double[])d.readObject();
			int[][] fishery = (int[][])d.readObject();
			d.close();
			pnForcesLandLoads_rivers.setRoot(rivers);
			pnForcesLandLoads_points.setRoot(points);
			pnForcesAtmLoads.setAtmLoads(atmLoads);
			pnForcesSkagerrak.setData(skLoads);
			pnForcesFisheryRate.setFisheryRate(fishery);
		}
		catch(Exception ex){
			ex.printStackTrace();
			JOptionPane.showMessageDialog(this, "Could not read the configuration:\n" + ex,
				"Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/** open Configuration from resources */
	public void readForces(String fileName) {
		try{
			InputStream fis = Nest.class.getResourceAsStream(fileName);
			readForces(fis);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * criterion for simulation goes for steady state (in %)
	 */
	public int getSteadyStateCriterion() {
		return steadyStateCriterion;
	}

	public void setSteadyStateCriterion(int criterion) {
		this.steadyStateCriterion = criterion;
	}

	public ForcesLandPanel getPnForcesLandLoads_rivers() {
		return pnForcesLandLoads_rivers;
	}

	public ForcesLandPanel getPnForcesLandLoads_points() {
		return pnForcesLandLoads_points;
	}

}
