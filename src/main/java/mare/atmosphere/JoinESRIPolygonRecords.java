package mare.atmosphere;

import com.bbn.openmap.dataAccess.shape.DbfTableModel;
import com.bbn.openmap.dataAccess.shape.input.DbfInputStream;
import com.bbn.openmap.dataAccess.shape.output.DbfOutputStream;
import com.bbn.openmap.layer.shape.ESRIPoly;
import com.bbn.openmap.layer.shape.ESRIPolygonRecord;
import com.bbn.openmap.layer.shape.ShapeFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 *
 * This program intends to join in only one polygon record all polygon records
 * with a same property and a same dbf record.
 * The property and the dbf record index are specified in the arguments of main
 * method. The property is the DbfRecord.get(indexKey). The indexKey correspond
 * to the data base (dbf file) record index.
 *
 */
public class JoinESRIPolygonRecords {

    public static void main(String args[]) {
        String fileName = "test/euroCountries";    // File basename (without extension)
        int indexKey = 1;  // Index in dbf record used to identify polygons with the same DbfKey

        if (args.length == 0) {
            System.out.println("Use: JoinESRIPolygonRecords Shape_file_name_without_extension indexKey");

        } else {

            fileName = args[0].trim();
            if (args.length > 1) {
                indexKey = Integer.parseInt(args[1].trim());
            }
        }

        String inShpName = fileName + ".shp";
        String inDbfName = fileName + ".dbf";
        String outShpName = fileName + "_mod.shp";
        String outDbfName = fileName + "_mod.dbf";

        LinkedHashMap hashPolygon = new LinkedHashMap();
        ShapeFile shp_in = null;
        ShapeFile shp_out = null;
        InputStream streamIn = null;
        OutputStream streamOut = null;

        try {

            // Opening OpenMap shape and dbf files
            System.out.println(inShpName);
            System.out.println(inDbfName);
            shp_in = new ShapeFile(inShpName);
            streamIn = new FileInputStream(inDbfName);
            DbfInputStream dbf_in = new DbfInputStream(streamIn);
            DbfTableModel dbfModel = new DbfTableModel(dbf_in);
            String names[] = dbf_in.getColumnNames();
            for (int i = 0; i < names.length; i++) {
                System.out.println(names[i]);
            }

            // Retrieves input dbf records an store then into a ArrayList
            ArrayList dbfRecords = (ArrayList) ((ArrayList) dbf_in.getRecords()).clone();

            // Erases records from dbfModel 
            int n = dbfModel.getRowCount();
            for (int i = 0; i < n; i++) {
                dbfModel.remove(0);
            }

            // Initializing dbf and shape output files
            File file = new File(outShpName);
            file.delete();                   // Delete output shape file if it already exists
            file = new File(outDbfName);
            file.delete();                   // Delete output dbf file if it already exists
            streamOut = new FileOutputStream(outDbfName);
            DbfOutputStream dbf_out = new DbfOutputStream(streamOut);
            shp_out = new ShapeFile(outShpName);
            shp_out.setShapeType(5);         // Polygon shape type

            // Identifying repeated polygon records and adding their 
            // geographical information into an hashMap
            ArrayList dbfRec = null;
            ESRIPolygonRecord inRec;
            int nRecIn = 0;
            while ((inRec = (ESRIPolygonRecord) shp_in.getNextRecord()) != null) {
                nRecIn++;
                System.out.println("Record Number = " + inRec.getRecordNumber());
                dbfRec = (ArrayList) dbfRecords.get(inRec.getRecordNumber() - 1);
                Object key = dbfRec.get(indexKey);
                System.out.println("Key = " + key);
                if (hashPolygon.containsKey(key)) {
                    ESRIPolygonRecord hashRec = (ESRIPolygonRecord) hashPolygon.get(key);
                    for (int i = 0; i < inRec.polygons.length; i++) {
                        hashRec.add(((ESRIPoly.ESRIFloatPoly) inRec.polygons[i]).getRadians());
                    }
                } else {
                    hashPolygon.put(key, inRec);

                }
            }

            // Writing joined geografical features
            Set polygonSet = hashPolygon.keySet();
            int nRecOut = 0;
            Iterator iter = polygonSet.iterator();
            while (iter.hasNext()) {
                Object key = iter.next();
                ESRIPolygonRecord hashRec = (ESRIPolygonRecord) hashPolygon.get(key);
                dbfRec = (ArrayList) dbfRecords.get(hashRec.getRecordNumber() - 1);
                nRecOut++;
                hashRec.recordNumber = nRecOut;
                shp_out.add(hashRec);          // Writing geografical information
                dbfModel.addRecord(dbfRec);    // Writing property information
            }

            dbf_out.writeModel(dbfModel);
            shp_out.verify(true, true);

            System.out.println(nRecIn + " records read from " + inShpName);
            System.out.println(nRecOut + " records written to " + outShpName);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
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
