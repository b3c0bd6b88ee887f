/*
 * Holds one area's name, code and per-measure index strings, plus one checkbox per measure that is
 * labelled by the matching comment and starts checked. toString returns the name, so a tree shows
 * it as the node label.
 */
package mare.cost.img;

import javax.swing.JCheckBox;

public class MeasuresAreaNode {
	private String areaName = "";
	private String areaCode = "";
    private String[] gamsIndex = null;
    public JCheckBox[] measures = null;
	

	MeasuresAreaNode(){};
	
	MeasuresAreaNode(String name){
		this.areaName = name;
	}
	
	/**
	 * gamsComment must be at least as long as gamsIndex, because each index i reads both arrays.
	 */
	MeasuresAreaNode(String name, String code, String[] gamsIndex, String[] gamsComment){
		this.areaName = name;
		this.areaCode = code;
        this.gamsIndex = new String[gamsIndex.length];
        this.measures = new JCheckBox[gamsIndex.length];
        for (int i=0; i < gamsIndex.length; i++) {
            this.gamsIndex[i] = new String(gamsIndex[i]);
            measures[i] = new JCheckBox(gamsComment[i], true);
        }
	}
    
    public String getCode() {
        return this.areaCode;
    }
    
    public String getGamsIndex(int iMeasure) {
        return this.gamsIndex[iMeasure];
    }
	
	public String getName(){
		return this.areaName;
	}
	
	public String toString(){
		return this.areaName;
	}
	
	
	
	
}
