/*
 * Parses CSV lines of yearly values for one basin: a header with file name, basin code and area,
 * then a line of variable names, a line of units, and one line per year. Commas inside double
 * quotes do not split fields. In lines after the header, the first three columns are not
 * variables, and column 0 of a data line is its year.
 */
package mare.baltsem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IntegralsData {
	/**
	 * A comma splits only when an even number of quotes follows it to the line end, so a,"b,c",d
	 * gives a, "b,c", d with the quotes kept.
	 */
	String commaSplitter = ",(?=([^\"]*\"[^\"]*\")*[^\"]*$)"; // ** comma separated strings inside of double quotes are
																// treated as one **
	String zipFileName = null;
	int basinCode = -1;
	double basinArea = 0;

	String[] name = null;
	String[] unit = null;

	double[] yearData = null;

	Map<Integer, double[]> allData = null;

	/**
	 * Null or empty input leaves all fields unchanged; otherwise at least three lines are read.
	 */
	public void setData(List<String> listStr) {
		if (listStr == null || listStr.isEmpty())
			return;

		String[] token;
		// Считывается первая строка с информацией о модели и пространственно-временной
		// области
		token = listStr.get(0).trim().split(commaSplitter);
		zipFileName = token[0].trim();
		basinCode = Integer.valueOf(token[1].trim());
		basinArea = Double.valueOf(token[2].trim());

		// Считываются названия переменных (token[3], token[4], ...)
		token = listStr.get(1).trim().split(commaSplitter);
		name = new String[token.length - 3];
		for (int i = 3; i < token.length; i++) {
			name[i - 3] = token[i];
		}
		
		// Считываются единицы измерений (token[3], token[4], ...)
		token = listStr.get(2).trim().split(commaSplitter);
		unit = new String[name.length];
		for (int i = 3; i < token.length; i++) {
			unit[i - 3] = token[i];
		}

		allData = new LinkedHashMap<Integer, double[]>();
		
		// Считываются значения переменных по годам
		for(int n=3; n<listStr.size(); n++) {
			token = listStr.get(n).trim().split(commaSplitter);
			
			int year = Integer.valueOf(token[0].trim());
			
			// The row is sized by the name count, so columns absent from a shorter row stay 0.0.
			yearData = new double[name.length];
			for(int i=3; i<token.length; i++) {
				yearData[i-3] = Double.valueOf(token[i].trim());
			}
			
			// A repeated year replaces the earlier values but keeps that year's original position
			// in iteration order.
			allData.put(year,yearData);
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("File name: ").append(zipFileName).append("\n");
		sb.append("Basin code: ").append(basinCode).append(", ").append("Basin area: ").append(basinArea).append(", ");
		// Callable only after setData has parsed data, since allData starts null.
		for (Integer curYear : allData.keySet())
			sb.append(curYear).append(", ");
		sb.append("\n");
		for(int i=0; i<name.length; i++) {
			sb.append(name[i]).append(", ").append(unit[i]).append(", ");
			for(double[] data: allData.values())
				sb.append(data[i]).append(", ");
			sb.append("\n");
		}
		return sb.toString();
	}
}
