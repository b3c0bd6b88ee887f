package mare.cost.jsc;

import javax.swing.JCheckBox;

/**
 * Represents a sea area together with its code, the GAMS indices of its
 * measures and a checkbox for each measure.
 */
public class MeasuresAreaNode {
	private String areaName = "";
	private String areaCode = "";
	private String[] gamsIndex = null;
	public JCheckBox[] measures = null;

	/**
	 * Nodes built with this or the name-only constructor have no measures or indices, so
	 * getGamsIndex must not be called on them.
	 */
	MeasuresAreaNode() {
	}

	MeasuresAreaNode(String name) {
		areaName = name;
	}

	/**
	 * gamsComment must be at least as long as gamsIndex. Each measure gets one checkbox, labelled
	 * with its comment and selected at the start.
	 */
	MeasuresAreaNode(String name, String code, String[] gamsIndex,
			String[] gamsComment) {
		areaName = name;
		areaCode = code;

		this.gamsIndex = new String[gamsIndex.length];
		measures = new JCheckBox[gamsIndex.length];
		for (int i = 0; i < gamsIndex.length; i++) {
			this.gamsIndex[i] = new String(gamsIndex[i]);
			measures[i] = new JCheckBox(gamsComment[i], true);
		}
	}

	public String getCode() {
		return areaCode;
	}

	public String getGamsIndex(int iMeasure) {
		return gamsIndex[iMeasure];
	}

	public String getName() {
		return areaName;
	}

	/**
	 * Components that display nodes through toString show the area name.
	 */
	public String toString() {
		return areaName;
	}
}
