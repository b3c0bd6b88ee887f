/*
 * Command-line check that prints the layout and first rows of dBase (.dbf) tables through
 * OpenMap's DbfTableModel. Each file named in the arguments is read in turn, or the four default
 * paths when no arguments are given. For each file it prints the index of the Grid_Id column, a
 * comma-separated header and the first five rows. An exception is printed and the loop moves on to
 * the next file, and the finally block closes the stream.
 */
package mare.catchment;

import com.bbn.openmap.dataAccess.shape.DbfTableModel;
import com.bbn.openmap.dataAccess.shape.input.DbfInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class testReadDBF {

	/**
	 * Display wrapper whose toString yields the explanation, as a combo box entry would show it.
	 */
	class Group {
		String group;
		String explanation;
		List<Field> fields;

		Group(String group, String explanation) {
			this.group = group;
			this.explanation = explanation;
		}
		
		@Override
		public String toString() {
			return this.explanation;
		}
	}
	
	/**
	 * Pairs a code with its explanation, and toString returns the explanation.
	 */
	class Field {
		String code;
		String explanation;

		Field(String code, String explanation) {
			this.code = code;
			this.explanation = explanation;
		}
		
		@Override
		public String toString() {
			return this.explanation;
		}
	}

	public testReadDBF() {
	}

	public static void main(String[] args) {
		String[] dbfFileName = args.length > 0 ? args : new String[] {"misc/nani/Grid2Nest.dbf",
								"misc/nani/10Km_Grid_Crop_Man_Min_Corrected.dbf",
								"misc/nani/10K_EU_RU_BE_Animals.dbf",
								"misc/nani/All_Country_Merge.dbf",
								};
		for(int k = 0; k < dbfFileName.length; k++) {
		    FileInputStream fis = null;
		    try {
		    	System.out.println();
		    	System.out.println(dbfFileName[k]);
			    fis = new FileInputStream(dbfFileName[k]);
			    DbfInputStream dbf_in = new DbfInputStream(fis);
			    DbfTableModel dbfModel = new DbfTableModel(dbf_in);
			    
			    // Printed so the position of the grid identifier column can be checked for each
			    // file.
			    int col = dbfModel.getColumnIndexForName("Grid_Id");
			    System.out.println(col);
			    
	            for (int column = 0; column < dbfModel.getColumnCount(); column++) {
	                if(column> 0) {
	                    System.out.print(",");
	                }        
		            System.out.print(dbfModel.getColumnName(column));
	            }
	            System.out.println();

			    // Prints a fixed five rows whatever the table's size.
			    for (int row = 0; row < 5; row++) {
		            for (int column = 0; column < dbfModel.getColumnCount(); column++) {
		                if(column> 0) {
		                    System.out.print(",");
		                }        
		                System.out.print(dbfModel.getValueAt(row, column));
		            }
		            System.out.println();
			    }
		    } catch (Exception e) {
		    	e.printStackTrace();
		    } finally {
		    	// fis stays null when opening the file failed, so only a stream that was opened is
		    	// closed.
		    	if (fis != null) {
		    		try {
		    			fis.close();
		    		} catch (IOException e) {
		    			e.printStackTrace();
		    		}
		    	}
		    }
		}
	}

}
