/*
 * Builds a query form with two combo boxes: the first picks a data group (agriculture, animals,
 * population) and the second lists that group's fields. A progress bar and a Request button sit
 * beneath them. Groups are built from the four-column rows of the CatchmentUtils crop, animal and
 * population tables, and picking a group refills the field combo. Components are created lazily by
 * getters, and the first call to the group combo also creates and fills the field combo through
 * its selection listener. Pressing Request only publishes REQUEST_CLICKED; running the query and
 * driving the progress bar are left to listeners.
 */
package mare.catchment;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import mare.MyJProgressBar;

@SuppressWarnings("serial")
public class QueryPanel extends JPanel {

	public static final String REQUEST_CLICKED = "Catchment_Request_Clicked";

	private JPanel panelComboBoxes = null;
	JComboBox<Group> comboGroup = null;
	JComboBox<Field> comboField = null;
	private JPanel requestPanel = null;
	private JButton buttonRequest = null;
	private MyJProgressBar progressBar = null;
	private JPanel panelHeader = null;
	private JLabel labelHeader = null;

	public QueryPanel() {
		super();
		GridBagLayout layout = new GridBagLayout();
		this.setLayout(layout);

		// make the component stretch horizontally to fill the container
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		// REMAINDER ends each grid row, so the header, combo and request panels stack vertically
		// and stretch to the panel's width.
		c.gridwidth = GridBagConstraints.REMAINDER;
       
		this.add(getPanelHeader(), c);
		this.add(getPanelComboBoxes(), c);
		this.add(getRequestPanel(), c);
	}

	public MyJProgressBar getProgressBar() {
		if(this.progressBar == null) {
			this.progressBar = new MyJProgressBar();
		}
		return this.progressBar;
	}
	
	private JPanel getPanelComboBoxes() {
		if(this.panelComboBoxes == null) {
			this.panelComboBoxes = new JPanel();
			this.panelComboBoxes.add(getComboGroup());
			this.panelComboBoxes.add(getComboField());
		}
		return this.panelComboBoxes;
	}

	private JComboBox getComboGroup() {
		if(this.comboGroup == null) {
			this.comboGroup = new JComboBox<>();
			// The field is assigned before filling, so the calls that getComboField makes back
			// into getComboGroup return this same instance instead of building a new one.
			this.setComboGroupItems();
			this.comboGroup.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setComboFieldItems((Group)comboGroup.getSelectedItem());
				}
			});
			// setSelectedIndex fires the action listener even though the first addItem already
			// selected this item. This makes the field combo get created and filled with the
			// Agriculture fields before getPanelComboBoxes adds it.
			this.comboGroup.setSelectedIndex(0);
		}
		return this.comboGroup;
	}

	private void setComboGroupItems() {
		this.comboGroup.setEnabled(false);
		this.comboGroup.removeAllItems();
		
		Group itemCrops = new Group("Crops", "Agriculture");
		for(int i = 0; i < CatchmentUtils.crops.length; i++) {
			// Each row is read as code, units, coefficient text and explanation. Coefficient text
			// that is not a number makes Double.valueOf throw NumberFormatException.
			itemCrops.fields.add(new Field(CatchmentUtils.crops[i][0], CatchmentUtils.crops[i][1], CatchmentUtils.crops[i][2], CatchmentUtils.crops[i][3]));
		}
		this.comboGroup.addItem(itemCrops);

		Group itemAnimals = new Group("Animals", "Animals");
		for(int i = 0; i < CatchmentUtils.animals.length; i++) {
			itemAnimals.fields.add(new Field(CatchmentUtils.animals[i][0], CatchmentUtils.animals[i][1], CatchmentUtils.animals[i][2], CatchmentUtils.animals[i][3]));
		}
		this.comboGroup.addItem(itemAnimals);
		
		Group itemPopulation = new Group("Population", "Population");
		for(int i = 0; i < CatchmentUtils.population.length; i++) {
			itemPopulation.fields.add(new Field(CatchmentUtils.population[i][0], CatchmentUtils.population[i][1], CatchmentUtils.population[i][2], CatchmentUtils.population[i][3]));
		}
		this.comboGroup.addItem(itemPopulation);
		
		this.comboGroup.setEnabled(true);
	}
	
	private JComboBox<Field> getComboField() {
		if(this.comboField == null) {
			this.comboField = new JComboBox<>();

			// hint to get fixed width (wide enough)
			this.getComboGroup().setEnabled(false);
			// Starts from a Field with empty text, so any field with a longer explanation replaces
			// it, and ties keep the first one found. Used as the prototype, it sizes the combo for
			// the longest explanation by character count, so the width does not change when
			// another group is picked.
			Field widestItem = new Field();
			for(int i = 0; i < this.getComboGroup().getItemCount(); i++) {
				Group group = (Group)this.getComboGroup().getItemAt(i);
				for(Field fld : group.fields) {
					if(fld.toString().length() > widestItem.toString().length()) {
						widestItem = fld;
					}
				}
			}
			this.comboField.setPrototypeDisplayValue(widestItem);
			this.getComboGroup().setEnabled(true);
		}
		return this.comboField;
	}
	
	private void setComboFieldItems (Group group) {
		this.getComboField().setEnabled(false);
		this.getComboField().removeAllItems();
		// The loop body is empty; each field is added in the update clause.
		for(Iterator<Field> iterator = group.fields.iterator(); iterator.hasNext(); 
		this.getComboField().addItem(iterator.next()));
		// A group with no fields would make setSelectedIndex(0) throw IllegalArgumentException.
		this.getComboField().setSelectedIndex(0);
		this.getComboField().setEnabled(true);
	}
	
	public static void main(String args[]) {
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		QueryPanel panel = new QueryPanel();
		frame.setTitle("Query data");
		frame.getContentPane().add(panel);
		frame.pack();
		frame.setVisible(true);
	}
	
	/**
	 * toString returns the explanation, so the combo shows "Agriculture" for the group coded
	 * "Crops".
	 */
	class Group {
		String group;
		String explanation;
		List<Field> fields;

		Group(String group, String explanation) {
			this.group = group;
			this.explanation = explanation;
			this.fields = new ArrayList<Field>();
		}
		
		@Override
		public String toString() {
			return this.explanation;
		}
	}
	
	/**
	 * Defaults of empty strings and a coefficient of 1 apply only to the no-argument form, which
	 * the prototype search uses as its starting point.
	 */
	class Field {
		String code = "";
		String units = "";
		double coeff = 1;
		String explanation = "";

		Field () {}
		
		Field (String code, String units, String strCoeff, String explanation) {
			this.code = code;
			this.units = units;
			this.coeff = Double.valueOf(strCoeff);
			this.explanation = explanation;
		}
		
		@Override
		public String toString() {
			return this.explanation;
		}
	}

	private JPanel getRequestPanel() {
		if (this.requestPanel == null) {
			this.requestPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			this.requestPanel.add(this.getProgressBar());
			this.requestPanel.add(this.getButtonRequest());
		}
		return this.requestPanel;
	}

	public JButton getButtonRequest() {
		if (this.buttonRequest == null) {
			this.buttonRequest = new JButton();
			this.buttonRequest.setText("Request");
			this.buttonRequest.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// With both values null the event is not dropped as an equal change, so every
					// click reaches listeners.
					firePropertyChange(REQUEST_CLICKED, null, null);
				}
			});
		}
		return this.buttonRequest;
	}
	
	private JPanel getPanelHeader() {
		if(this.panelHeader == null) {
			this.panelHeader = new JPanel();
	        FlowLayout layout = new FlowLayout(FlowLayout.CENTER);
	        this.panelHeader.setLayout(layout);
	        this.panelHeader.add(this.getLabelHeader());
		}
		return this.panelHeader;
	}

	private JLabel getLabelHeader() {
		if(this.labelHeader == null) {
			this.labelHeader = new JLabel();
			this.labelHeader.setText(" ");
		}
		return this.labelHeader;
	}
	
	public void setHeader(String header) {
		// Uses the label directly, which relies on the constructor having created it through
		// getPanelHeader.
		this.labelHeader.setText(header);
	}

}
