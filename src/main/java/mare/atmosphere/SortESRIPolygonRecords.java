/*
 * Rewrites a polygon shapefile and its dbf table so that only one polygon remains per value in the
 * dbf column at indexKey, ordered by that value. It reads each shape record and finds its dbf row
 * by record number. Each key is stored in a TreeMap, and only the first polygon seen for a key is
 * kept. It then writes the kept polygons and rows to "_mod" files, numbering records from 1 in
 * ascending key order. With no arguments it prints usage and runs on a built-in default file name
 * and column 4.
 */
package mare.atmosphere;

import com.bbn.openmap.dataAccess.shape.DbfTableModel;
import com.bbn.openmap.dataAccess.shape.input.DbfInputStream;
import com.bbn.openmap.dataAccess.shape.output.DbfOutputStream;
import com.bbn.openmap.layer.shape.ESRIPolygonRecord;
import com.bbn.openmap.layer.shape.ShapeFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SortESRIPolygonRecords {

	public static void main(String[] args) {

		String fileName = "test/7_basins_sanbalts_Dissolve";
		// Zero-based column index in each dbf row whose value becomes the sort and de-duplication
		// key.
		int indexKey = 4;

		if (args.length == 0) {
			System.out.println("Use: SortESRIPolygonRecords Shape_file_name_without_extension indexKey");
		} else {
			fileName = (args[0]).trim();
			if (args.length > 1) {
				indexKey = Integer.parseInt(args[1].trim());
			} 
		}

		String inShpName = fileName + ".shp"; 
		String inDbfName = fileName + ".dbf";

		String outShpName = fileName + "_mod.shp"; 
		String outDbfName = fileName + "_mod.dbf";

		// A TreeMap orders keys by their natural ordering, so all key values must be mutually
		// comparable, for example all strings or all numbers.
		Map hashPolygon = new TreeMap();
		ShapeFile shp_in = null;
		ShapeFile shp_out = null;
		InputStream streamIn = null;
		OutputStream streamOut = null;

		try {
			System.out.println(inShpName);
			System.out.println(inDbfName);

			shp_in = new ShapeFile(inShpName);

			streamIn = new FileInputStream(inDbfName);
			DbfInputStream dbf_in = new DbfInputStream(streamIn);
			DbfTableModel dbfModel = new DbfTableModel(dbf_in);
			String[] names = dbf_in.getColumnNames();
			for (int i=0; i<names.length; i++)
				System.out.println(names[i]);
			// The output rows are drawn from this copy of the dbf rows, taken before the model is
			// emptied.
			ArrayList dbfRecords = (ArrayList) ((ArrayList) dbf_in.getRecords()).clone();
			int n = dbfModel.getRowCount();
			// Removing row 0 n times empties the model. The model then keeps its column
			// definitions and gets the rows back in key order.
			for (int i=0; i<n; i++)
				dbfModel.remove(0);

			File file = new File (outShpName);
			// Any earlier output files are deleted so the new shape and dbf files start empty.
			file.delete();
			shp_out = new ShapeFile(outShpName);
			// 5 = polygon shape type
			shp_out.setShapeType(5);

			file = new File(outDbfName);
			file.delete();
			streamOut = new FileOutputStream(outDbfName);
			DbfOutputStream dbf_out = new DbfOutputStream(streamOut);

			int nRecIn = 0;
			ESRIPolygonRecord inRec;
			ArrayList dbfRec = null;

			while ((inRec = (ESRIPolygonRecord) shp_in.getNextRecord()) != null) {
				nRecIn++;
				System.out.println("Record Number = " + inRec.getRecordNumber());
				// Shape record numbers start at 1 and the list is 0-based, so record 3 uses the
				// row at index 2.
				dbfRec = (ArrayList) dbfRecords.get(inRec.getRecordNumber()-1);
				Object key = dbfRec.get(indexKey);
				System.out.println("Key = " + key);
				// When a key repeats, the first polygon read is kept and later ones are only
				// logged.
				if (hashPolygon.containsKey(key)) {
					System.out.println("duplicated polygons for the key=" + key);
				} else {
					hashPolygon.put(key,inRec);
				} 
			}

			Set polygonSet = hashPolygon.keySet();

			int nRecOut = 0;
			Iterator iter = polygonSet.iterator();
			while (iter.hasNext()) {
				Object key = iter.next();
				ESRIPolygonRecord hashRec = (ESRIPolygonRecord) hashPolygon.get(key);
				// The dbf row is looked up while the record still has its input number. The
				// renumbering below must come after this lookup.
				dbfRec = (ArrayList) dbfRecords.get(hashRec.getRecordNumber()-1);
				nRecOut ++;
				System.out.println(key);
				// Renumbers in key order. For example, keys read as C, A, B are written as A=1,
				// B=2, C=3.
				hashRec.recordNumber = nRecOut;
				shp_out.add(hashRec);
				dbfModel.addRecord(dbfRec);
			}

			dbf_out.writeModel(dbfModel);
			// Runs only after every polygon has been added to the output shapefile.
			shp_out.verify(true,true);

			System.out.println(nRecIn + " records read from " + inShpName);
			System.out.println(nRecOut + " records written to " + outShpName);
			
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Each stream and shapefile is closed in its own try, so a failure closing one does
			// not skip the others.
			try {
				if (streamIn != null) streamIn.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (streamOut != null) streamOut.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (shp_in != null) shp_in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (shp_out != null) shp_out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
