/*
 * Describes one variable in the input rows: its column offset past the depth field, its name and
 * unit, and a multiplier that DataRow applies while parsing.
 */
package mare.baltsem;

public class TimeDepthMetadata {
	Integer column;
	String name;
	String unit;
	double coef;

	TimeDepthMetadata(Integer column, String name, String unit, double coef) {
		this.column = column;
		this.name   = name;
		this.unit   = unit;
		this.coef   = coef;
	}
	
	public int getColumn() {
		return this.column;
	}
	
	public String getUnit() {
		return this.unit;
	}

	public String getName() {
		return this.name;
	}
	
	public double getCoefficient() {
		return this.coef;
	}

	@Override
	public String toString() {
		return name + "[" + unit + "]";
	}
}
