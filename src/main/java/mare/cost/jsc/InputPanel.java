/*
 * Builds a Swing panel where the user picks one sea region, sets integer nitrogen and phosphorus
 * load reduction targets, and ticks measures per country, then writes those choices out as GAMS
 * text. Choosing a region in the combo box calls setSeaRegion, which zeroes both spinners and
 * refills the shared tableMeasuresData list with one row per country of that basin, all measures
 * on. The anonymous table model reads and edits that same list in place. getTarget writes two
 * parameter blocks from the spinners and the combo selection, and getMeasuresControl writes a
 * country-by-measure 0/1 table from the list.
 */
package mare.cost.jsc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.LinkedHashMap;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableModel;

import mare.Global;
import mare.MyAbstractTableModel;
import mare.MyJTable;
import mare.Utilities;

public class InputPanel extends JPanel {
	/**
	 * Each entry is a two-letter country code, an underscore and a region code. getMeasuresControl
	 * splits it at fixed positions, so "SE_KT" gives country "SE" and region "KT". These entries
	 * fix which rows the MeasuresControl table has and in what order.
	 */
	final String[] costCodeCountryToRegion = { //
			"DE_BP", "DE_DS", "DK_BP", "DK_DS", "DK_KT", "EE_BP", "EE_GF", //
			"EE_GR", "FI_BB", "FI_BS", "FI_GF", "LT_BP", "LV_BP", "LV_GR",//
			"PL_BP", "RU_BP", "RU_GF", "SE_BB", "SE_BP", "SE_BS", "SE_DS", "SE_KT" };

	/**
	 * Column headers of the MeasuresControl table, printed in this order. There are 8, the same
	 * count as measureName, which sizes each row's flag array, so headers and 0/1 columns line up
	 * by position.
	 */
	final String[] costCodeMeasures = { "M_WETLAND", " M_LANDUSE",
			"M_LIVESTOCK", "M_SEWAGE", "M_NOX", "M_FERTILIZER", "M_BLANK1",
			"M_BLANK2" };

	/**
	 * Display names for table columns 2 onward; its length sets both the measure column count
	 * (length + 2) and the length of each CountryMeasures flag array.
	 */
	final String[] measureName = { "Wetland", "Land use", "Livestock", "Sewage", "NOx", "Fertilizer",
			"", "" };

	/**
	 * Rows of the measures table for the selected basin; refilled by setSeaRegion and read or
	 * edited in place by the table model and getMeasuresControl.
	 */
	private ArrayList<CountryMeasures> tableMeasuresData = null;

	private int seaRegionIndex = 0;
	private JSpinner spinnerNreduction = null;
	private JSpinner spinnerPreduction = null;
	private MyJTable tableMeasures = null;
	private TableModel tableMeasuresModel = null;
	private JComboBox<String> comboBoxSeaRegion = null;

	/**
	 * One table row: country, region, an overall include flag and one flag per measure. The
	 * constructor gives every measure flag the same value as isIncluded, so a new row starts all
	 * on or all off.
	 */
	class CountryMeasures {
		String regionCode = null;
		String countryCode = null;
		String countryName = null;
		Boolean isIncluded = null;
		Boolean[] isMeasureIncluded = null;

		public CountryMeasures(String countryCode, String regionCode,
				boolean isIncluded) {
			this.countryCode = countryCode;
			this.regionCode = regionCode;
			countryName = Utilities.codeToCountryName(countryCode);
			this.isIncluded = isIncluded;
			isMeasureIncluded = new Boolean[measureName.length];
			Arrays.fill(isMeasureIncluded, isIncluded);
		}

		@Override
		public String toString() {
			// Comma-separated include flag, region, country, then each measure flag, each followed
			// by a comma, so the text ends with a comma.
			StringBuffer buf = new StringBuffer();
			buf.append(isIncluded).append(",");
			buf.append(regionCode).append(",");
			buf.append(countryCode).append(",");
			for (Boolean measure : isMeasureIncluded)
				buf.append(measure).append(",");
			return buf.toString();
		}
	}

	/**
	 * Create the panel.
	 */
	public InputPanel() {
		setLayout(new BorderLayout(0, 0));

		JPanel panelTarget = new JPanel();
		panelTarget.setBorder(new TitledBorder("Load reduction on"));
		FlowLayout flowLayout = (FlowLayout) panelTarget.getLayout();
		flowLayout.setAlignment(FlowLayout.RIGHT);
		add(panelTarget, BorderLayout.NORTH);

		// The combo box is built first because building it calls setSeaRegion, which also creates
		// the spinners and the table and fills the rows before they are added here.
		panelTarget.add(getComboBoxSeaRegion());

		Component horizontalStrut = Box.createHorizontalStrut(20);
		panelTarget.add(horizontalStrut);

		JLabel lblReduction = new JLabel("Nitrogen:");
		panelTarget.add(lblReduction);

		panelTarget.add(getSpinnerNReduction());

		Component horizontalStrut_1 = Box.createHorizontalStrut(20);
		panelTarget.add(horizontalStrut_1);

		JLabel lblPhosphorus = new JLabel("Phosphorus:");
		panelTarget.add(lblPhosphorus);

		panelTarget.add(getSpinnerPReduction());

		JPanel panelMeasures = new JPanel();
		panelMeasures.setBorder(new TitledBorder("Measures"));
		add(panelMeasures, BorderLayout.CENTER);
		panelMeasures.setLayout(new BorderLayout(0, 0));

		JScrollPane spMeasures = new JScrollPane();
		panelMeasures.add(spMeasures, BorderLayout.CENTER);

		spMeasures.setViewportView(getTableMeasures());
		spMeasures.getViewport().setBackground(Color.white);

	}

	/**
	 * Emits one line per region index in Global.regionCode, using its basin code and a %10.2f
	 * value; only the index selected in the combo box gets the spinner values. With three regions,
	 * selection 1 and a nitrogen spinner of 30, the nitrogen block reads 0.00, 30.00, 0.00.
	 * Locale.US keeps a dot as decimal separator whatever the default locale is. The nitrogen
	 * block always comes before the phosphorus block in the result.
	 */
	public String getTarget() {
		Formatter formatterN = new Formatter(Locale.US);
		Formatter formatterP = new Formatter(Locale.US);
		formatterN.format("Parameter NTargetLoadReductionSea(S)%n/%n");
		formatterP.format("Parameter PTargetLoadReductionSea(S)%n/%n");
		for (int iRegion = 0; iRegion < Global.regionCode.length; iRegion++) {
			double n_reduction, p_reduction;
			if (iRegion == getSelectedRegion()) {
				n_reduction = getNReduction();
				p_reduction = getPReduction();
			} else {
				n_reduction = 0;
				p_reduction = 0;
			}
			formatterN.format("%s\t%10.2f%n", Utilities.getBasinCode(iRegion),
					n_reduction);
			formatterP.format("%s\t%10.2f%n", Utilities.getBasinCode(iRegion),
					p_reduction);

		}
		formatterN.format("/;%n%n");
		formatterP.format("/;%n%n");
		String res = formatterN.toString() + formatterP.toString();

		formatterN.close();
		formatterP.close();
		return res;
	}

	/**
	 * Starts from every fixed code with all measures off, then puts each current table row under
	 * its "country_region" key. Putting an existing key in a LinkedHashMap replaces the value but
	 * keeps its first position, so the fixed row order holds; a row whose key is not in the fixed
	 * list is appended at the end.
	 */
	public String getMeasuresControl() {
		final String tableName = "Table MeasuresControl(I,M) 'Restrictions for implementation of measures'";
		// create a dummy map.
		// --> 1. Exclude all measures for all countries
		LinkedHashMap<String, CountryMeasures> mapCountryMeasures = new LinkedHashMap<String, CountryMeasures>();
		for (String code : costCodeCountryToRegion) {
			String countryCode = code.substring(0, 2);
			String regionCode = code.substring(3);
			mapCountryMeasures.put(code, new CountryMeasures(countryCode,
					regionCode, false));
		}

		// --> 2. Label input measures for SELECTED countries
		for (CountryMeasures row : getTableMeasuresData()) {
			String code = row.countryCode + "_" + row.regionCode;
			mapCountryMeasures.put(code, row);
		}

		// create matrix string for GAMS
		Formatter formatter = new Formatter();

		formatter.format("%s%n", tableName);
		formatter.format("%10s", " ");
		for (String measureCode : costCodeMeasures)
			formatter.format("%15s", measureCode);
		formatter.format("%n");

		for (CountryMeasures row : mapCountryMeasures.values()) {
			// Each row prints its key followed by 1 or 0 per measure in width 15, matching the
			// header columns above.
			formatter.format("  %s_%s", row.countryCode, row.regionCode);
			for (boolean measure : row.isMeasureIncluded)
				formatter.format("%15d", (measure ? 1 : 0));
			formatter.format("%n");
		}

		formatter.format("%s%n", ";");

		String res = formatter.toString();
		formatter.close();
		return res;
	}

	/**
	 * Starts at 0 with minimum 0, no maximum and step 10. The model holds Integer values, which
	 * getNReduction relies on when it casts.
	 */
	public JSpinner getSpinnerNReduction() {
		if (spinnerNreduction == null) {
			spinnerNreduction = new JSpinner();
			spinnerNreduction.setModel(new SpinnerNumberModel(
					Integer.valueOf(0), Integer.valueOf(0),
					null, Integer.valueOf(10)));

			((JSpinner.NumberEditor) spinnerNreduction.getEditor())
					.getTextField().setColumns(4);
		}
		return spinnerNreduction;
	}

	/**
	 * Same settings as the nitrogen spinner; getPReduction casts its value to Integer.
	 */
	public JSpinner getSpinnerPReduction() {
		if (spinnerPreduction == null) {
			spinnerPreduction = new JSpinner();
			spinnerPreduction.setModel(new SpinnerNumberModel(
					Integer.valueOf(0), Integer.valueOf(0),
					null, Integer.valueOf(10)));

			((JSpinner.NumberEditor) spinnerPreduction.getEditor())
					.getTextField().setColumns(4);
		}
		return spinnerPreduction;
	}

	/**
	 * Only one cell can be selected at a time. Column widths are set once on creation: checkbox
	 * columns shrink to their minimum width, the Country column grows to 1.5 times its preferred
	 * width.
	 */
	public JTable getTableMeasures() {
		if (tableMeasures == null) {
			tableMeasures = new MyJTable();
			tableMeasures.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			tableMeasures.setRowSelectionAllowed(false);
			tableMeasures.setCellSelectionEnabled(true);
			tableMeasures.setModel(getTableMeasuresModel());
			// Set the preffered width according column class
			for (int i = 0; i < tableMeasures.getColumnCount(); i++) {
				int prefWidth;
				if (tableMeasures.getColumnClass(i) == Boolean.class) {
					prefWidth = tableMeasures.getColumnModel().getColumn(i)
							.getMinWidth();
				} else
					prefWidth = (int) Math.round(1.5 * tableMeasures
							.getColumnModel().getColumn(i).getPreferredWidth());
				tableMeasures.getColumnModel().getColumn(i)
						.setPreferredWidth(prefWidth);
			}
		}
		return tableMeasures;
	}

	/**
	 * Columns are Include, Country, then one per measure. Every call reads getTableMeasuresData
	 * afresh, so refilling that list and firing a data change is enough to refresh the table.
	 */
	private TableModel getTableMeasuresModel() {
		if (tableMeasuresModel == null) {
			tableMeasuresModel = new MyAbstractTableModel() {

				@Override
				public String getUnitAt(int row, int column) {
					return getColumnName(column);
				}

				@Override
				public int getColumnCount() {
					return measureName.length + 2;
				}

				@Override
				public String getColumnName(int column) {
					String columnName = "";
					if (column == 0)
						columnName = "Include";
					else if (column == 1)
						columnName = "Country";
					else
						columnName = measureName[column - 2];

					return columnName;
				}

				@Override
				public int getRowCount() {
					return getTableMeasuresData().size();
				}

				@Override
				public Class<?> getColumnClass(int column) {
					// Every column except Country is Boolean, so the table shows those cells as
					// checkboxes.
					return column == 1 ? String.class : Boolean.class;
				}

				@Override
				public Object getValueAt(int row, int column) {
					Object obj = null;
					CountryMeasures measures = getTableMeasuresData().get(row);
					if (column == 0)
						obj = measures.isIncluded;
					else if (column == 1)
						obj = measures.countryName;
					else
						obj = measures.isMeasureIncluded[column - 2];
					return obj;
				}

				@Override
				public boolean isCellEditable(int rowIndex, int columnIndex) {
					// Only the country name column is read-only.
					return columnIndex != 1;
				}

				@Override
				public void setValueAt(Object value, int row, int column) {
					// Ticking or unticking Include sets every measure of the row to the same
					// value. Ticking a measure on also turns Include on; unticking the last
					// measure leaves Include as it is. The whole table is refreshed so these
					// linked cells repaint.
					CountryMeasures measures = getTableMeasuresData().get(row);
					if (column == 0) {
						measures.isIncluded = (Boolean) value;
						Arrays.fill(measures.isMeasureIncluded, value);
					} else if (column == 1)
						measures.countryName = value.toString();
					else { // measures
						measures.isMeasureIncluded[column - 2] = (Boolean) value;
						if ((Boolean) value)
							measures.isIncluded = true;//at least one measure is
														// included
					}
					fireTableDataChanged();
				}

			};
		}
		return tableMeasuresModel;
	}

	/**
	 * Lazily created once; setSeaRegion clears and refills this same instance rather than
	 * replacing it, which the table model depends on.
	 */
	public ArrayList<CountryMeasures> getTableMeasuresData() {
		if (tableMeasuresData == null) {
			tableMeasuresData = new ArrayList<CountryMeasures>();
		}
		return tableMeasuresData;
	}

	public int getSeaRegionIndex() {
		return seaRegionIndex;
	}

	/**
	 * Replaces the rows with one per country in Global.countryCodePerBasin[index], all included
	 * and tagged with Global.regionCode[index], discarding earlier edits, and zeroes both
	 * spinners. The stored index is returned by getSeaRegionIndex, while getTarget reads the combo
	 * selection directly.
	 */
	public void setSeaRegion(int seaRegionIndex) {
		this.seaRegionIndex = seaRegionIndex;
		getSpinnerNReduction().setValue(0);
		getSpinnerPReduction().setValue(0);

		getTableMeasuresData().clear();
		for (String countryCode : Global.countryCodePerBasin[seaRegionIndex])
			getTableMeasuresData().add(
					new CountryMeasures(countryCode,
							Global.regionCode[seaRegionIndex], true));
		((MyAbstractTableModel) getTableMeasures().getModel())
				.fireTableDataChanged();

	}

	/**
	 * Items are added in Global.regionName order, so a combo index is the same index used with
	 * Global.regionCode and Global.countryCodePerBasin. The first setSeaRegion call runs before
	 * the listener is attached; after that every action event reloads the rows and resets the
	 * targets.
	 */
	public JComboBox getComboBoxSeaRegion() {
		if (comboBoxSeaRegion == null) {
			comboBoxSeaRegion = new JComboBox<String>();
			for (String region : Global.regionName)
				comboBoxSeaRegion.addItem(region);
			setSeaRegion(getSelectedRegion());
			comboBoxSeaRegion.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					setSeaRegion(getSelectedRegion());
				}

			});
		}
		return comboBoxSeaRegion;
	}

	/**
	 * Reads the combo box field directly, so getComboBoxSeaRegion must have run before this is
	 * called.
	 */
	public int getSelectedRegion() {
		return comboBoxSeaRegion.getSelectedIndex();
	}

	/**
	 * The spinner value is an Integer and is widened to double for getTarget's formatting.
	 */
	public double getNReduction() {
		return ((Integer) getSpinnerNReduction().getValue()).doubleValue();
	}
	public double getPReduction() {
		return ((Integer) getSpinnerPReduction().getValue()).doubleValue();
	}
}
