/*
 * Dialog panel for the transparency settings held in static BudgetStuff fields. Each region has a
 * one-of-two choice between N and P, and the panel also offers log-log or linear relation buttons
 * and a combo for the maximum transparency rule. setSelection copies the current static values
 * into the controls, and saveSelection writes the control state back to those fields.
 */
package mare.cost;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

import mare.Global;

public class TransparencyPanel extends JPanel
{
	JRadioButton[][] rbNutrients = null;
	ButtonGroup[] bgNutrients = null;

	JRadioButton rbLogLog = null;
	JRadioButton rbLinear = null;
	ButtonGroup bgRelations = null;

	JComboBox comboMaxTransparencyRule = null;
		
	public TransparencyPanel()
	{		
		initPanel();
	}

	private void initPanel()
	{
		// functional relationship between transparency and nutrient concentation
		int nRegion = BudgetStuff.transparencyNutrient.length;
		// Slot 0 is the region's N button and slot 1 its P button; both go into that region's
		// ButtonGroup, so only one can be selected.
		rbNutrients = new JRadioButton[nRegion][2];
		bgNutrients = new ButtonGroup[nRegion];
		Box boxN = Box.createVerticalBox();
		Box boxP = Box.createVerticalBox();

		for(int i = 0; i < nRegion; i++){
			bgNutrients[i] = new ButtonGroup();
			rbNutrients[i][0] = new JRadioButton("N");
			rbNutrients[i][1] = new JRadioButton("P   " + Global.regionName[i]);

			bgNutrients[i].add(rbNutrients[i][0]);
			bgNutrients[i].add(rbNutrients[i][1]);

			// N buttons fill the left column and P buttons the right one, so each row of the two
			// columns belongs to one region. The region name is shown on the P button, so
			// Global.regionName needs at least nRegion entries.
			boxN.add(rbNutrients[i][0]);
			boxP.add(rbNutrients[i][1]);
		}

		Box boxFunction = Box.createHorizontalBox();
		boxFunction.setBorder(new TitledBorder("Transparency as function of "));
		boxFunction.add(boxN);
		boxFunction.add(boxP);

		// relationship type
		rbLogLog = new JRadioButton("Log - Log");
		rbLinear = new JRadioButton("Linear");

		bgRelations = new ButtonGroup();
		bgRelations.add(rbLogLog);
		bgRelations.add(rbLinear);

		Box boxRelation = Box.createVerticalBox();
		boxRelation.setBorder(new TitledBorder("Nutrient - transparency relationship"));
		boxRelation.add(rbLogLog);
		boxRelation.add(rbLinear);
			
		Box boxRule = Box.createVerticalBox();
		boxRule.setBorder(new TitledBorder("Maximum transparency"));
		boxRule.add(getComboMaxTransparencyRule());

		setLayout(new BorderLayout());
		add(boxFunction, BorderLayout.NORTH);
		add(boxRelation, BorderLayout.CENTER);
		add(boxRule, BorderLayout.SOUTH);
	}

	private JComboBox getComboMaxTransparencyRule()
	{
		if(comboMaxTransparencyRule == null){
			// Combo item i is rule name i, so the selected index is the rule number stored in
			// BudgetStuff.
			comboMaxTransparencyRule = new JComboBox();
			for(int i = 0; i < BudgetStuff.ruleNameMaxTransparency.length; i++){
				comboMaxTransparencyRule.addItem(BudgetStuff.ruleNameMaxTransparency[i]);
			}
		}
		return comboMaxTransparencyRule;
	}

	public void setSelection()
	{		
		// transparency with N or P
		for(int i = 0; i < rbNutrients.length; i++){
			// A stored 0 selects N, and any value above 0 selects P.
			rbNutrients[i][0].setSelected(BudgetStuff.transparencyNutrient[i] == 0);
			rbNutrients[i][1].setSelected(BudgetStuff.transparencyNutrient[i] > 0);
		}

		// type of nutrient-transparency relationship
		rbLogLog.setSelected(BudgetStuff.loglogTransparency);
		rbLinear.setSelected(!BudgetStuff.loglogTransparency);

		// type of maximum transparency
		comboMaxTransparencyRule.setSelectedIndex(BudgetStuff.ruleMaxTransparency);	
	}

	public void saveSelection()
	{
		// transparency with N or P
		for(int i = 0; i < rbNutrients.length; i++){
			// N is saved as 0 and anything else as 1, so a region with neither button selected is
			// saved as P.
			BudgetStuff.transparencyNutrient[i] = rbNutrients[i][0].isSelected() ? 0 : 1;
		}

		// type of nutrient-transparency relationship
		BudgetStuff.loglogTransparency = rbLogLog.isSelected();

		// type of maximum transparency
		BudgetStuff.ruleMaxTransparency = comboMaxTransparencyRule.getSelectedIndex();
	}
}
