// Replacement for netCDF-Java 5's ucar.nc2.dataset.NetcdfDatasets, written from this project's callers; not Unidata's code.
package ucar.nc2.dataset;

import java.io.IOException;

import ucar.nc2.NetcdfFile;
import ucar.nc2.util.CancelTask;

public class NetcdfDatasets {

    /**
     * Opens an OPeNDAP (DAP2) dataset URL such as https://host/thredds/dodsC/path/file.nc.
     * The cancel task is not used.
     */
    public static NetcdfFile openFile(String location, CancelTask cancelTask) throws IOException {
        return new NetcdfFile(location);
    }
}
