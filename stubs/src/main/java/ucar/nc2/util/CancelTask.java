// Replacement for netCDF-Java's ucar.nc2.util.CancelTask, written from this project's callers; not Unidata's code.
package ucar.nc2.util;

/**
 * Type of the second argument of NetcdfDatasets.openFile; the project always passes null.
 */
public interface CancelTask {
}
