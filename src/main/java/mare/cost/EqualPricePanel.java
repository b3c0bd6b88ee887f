package mare.cost;

import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Displays a box that asks which area a specific table is supposed to 
 * have the same value over */
public class EqualPricePanel extends JPanel{

	JComboBox cbArea = new JComboBox();
	JComboBox cbTable = new JComboBox();
	String[] areaCode = null;
	ArrayList tableName = new ArrayList(10);

	/** Get the gmsmodel to see which tables exist and if they are 
	 * measuring a price */
	public EqualPricePanel(GamsCodeManager gamsModel){
		super();

		// find all tables that are supposed to contain a price and 
		// those 
		// are supposed to measure a pollutant
		HashMap measures = gamsModel.sets.get("measures");
		String[] measuresCode = new String[measures.size()];
		String[] measuresName = new String[measures.size()];
		int i=0;
		for(Iterator iter = measures.keySet().iterator(); iter.hasNext(); ){
			measuresCode[i] = (String) iter.next();
			measuresName[i] = (String) measures.get(measuresCode[i]);
			i++;
		}
		for(Iterator iter = gamsModel.tables.keySet().iterator(); iter.hasNext(); ){
			Object key = iter.next();
			if(key.toString().toLowerCase().indexOf("price")>=0){
				// test again the pollutants measured
				boolean found = false;
				int j=-1; 
				while(!found && (j<measuresCode.length-1)){ // j is incremented before use
					j++;
					found = key.toString().toLowerCase().indexOf(measuresCode[j].toLowerCase()) >= 0; 
				}
				if(found){
					cbTable.addItem(measuresName[j]);
				} else {
					cbTable.addItem(key);
				}
				tableName.add(key);			
			}
		}

		// get the areas (countries) out of the first table
		HashMap areasHash = gamsModel.sets.get("I");
		ArrayList table = gamsModel.tables.get(tableName.get(0));
		Object[] areas = table.toArray();
		areaCode = new String[areas.length-1];
		// skip the header row
		for(int row=1; row<areas.length; row++){
			Object[] area = (Object[]) areas[row];
			areaCode[row-1] = area[0].toString(); 
			cbArea.addItem((String) areasHash.get(areaCode[row-1]));
		}

		// Setup the dialog  
		setLayout(new FlowLayout());
		add(new JLabel("Set price of"));
		add(cbTable);
		add(new JLabel("for all countries like in"));
		add(cbArea);
	}

	public String getArea(){
		return areaCode[cbArea.getSelectedIndex()];
	}

	public String getTable(){
		return tableName.get(cbTable.getSelectedIndex()).toString();
	}


}
