/*
 * Pairs a named area with a Hydrography object. The coast flag, date range and averaging period
 * are all read from the Hydrography, so those getters need a non-null Hydrography, set through the
 * two-argument constructor or setHydro. The area itself is stored and returned through the polygon
 * accessors.
 */
package mare.marinedata;

import java.util.Date;

import portal.Hydrography;

public class AreaData {

    private NamedArea area = null;
    private Hydrography hydro = null;

    public AreaData() {
    }

    public AreaData(NamedArea area, Hydrography hydro)
    {
        setPolygon(area);
        setHydro(hydro);
    }

    public Hydrography getHydro() {
        return hydro;
    }

    public void setHydro(Hydrography hydro) {
        this.hydro = hydro;
    }

    public boolean includeCoast() {
        return getHydro().includeCoast();
    }

    public NamedArea getPolygon() {
        return area;
    }

    public void setPolygon(NamedArea polygon) {
        this.area = polygon;
    }

    public Date getFromDate() {
        return getHydro().getFromDate();
    }

    public Date getToDate() {
        return getHydro().getToDate();
    }

    public double getAveragingPeriod() {
        return getHydro().getAveragingPeriod();
    }
}
