// Replacement for netCDF-Java's ucar.nc2.NetcdfFile, written from this project's callers; not Unidata's code.
package ucar.nc2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A remote OPeNDAP (DAP2) dataset. Opening reads &lt;location&gt;.dds and &lt;location&gt;.das;
 * data are read by Variable.read as &lt;location&gt;.dods with a hyperslab constraint. No
 * connection is held open, so close does nothing.
 */
public class NetcdfFile implements AutoCloseable {

    private final Map<String, Variable> variables = new HashMap<>();

    public NetcdfFile(String location) throws IOException {
        Map<String, Map<String, String>> attributes = Dap2.parseDas(Dap2.text(location + ".das"));
        for (Variable v : Dap2.parseDds(location, Dap2.text(location + ".dds"), attributes)) {
            variables.put(v.getFullName(), v);
        }
    }

    public Variable findVariable(String fullName) {
        return variables.get(fullName);
    }

    @Override
    public void close() {
    }
}
