/*
 * Defines the fixed square-cell grid and the map projection shared by the catchment code. The grid
 * spans projected x from left to right and y from bottom to top in cells of size step. getXY
 * projects latitude and longitude with the spherical Lambert azimuthal equal-area formulas, and
 * getLatLon inverts them. The index helpers turn coordinates into fractional cell indices, which
 * DataHandler rounds or interpolates. Three string tables list data sets by theme, and getStrYear
 * formats year labels.
 */
package mare.catchment;

import java.awt.geom.Point2D;

public class CatchmentUtils {
    
    /**
     * Each row holds four strings: a short code, a unit per km^2, a number in text form and a
     * description; every unit contains a '/'.
     */
    static String[][] population = {
        {"PopTot",  "inhabs/km^2", "0.01", "Total population"},
        {"PopUrb",  "inhabs/km^2", "0.01", "Urban Population"},
        {"PopRur",  "inhabs/km^2", "0.01", "Rural Population"},
        {"Con_Pop",  "inhabs/km^2", "0.01", "Number of people connected to any type of WWTP"},
        {"NoCon_Pop",  "inhabs/km^2", "0.01", "Number of people not connected to any type of WWTP"},
        {"Prim_Con",  "inhabs/km^2", "0.01", "Number of people connected to primary treatment"},
        {"Sec_Con",  "inhabs/km^2", "0.01", "Number of people connected to secondary treatment"},
        {"Tert_Con",  "inhabs/km^2", "0.01", "Number of people connected to tertiary treatment"},
        {"Exp_N",  "kg/km^2", "0.01", "Exported N based on population and cleaning efficiency"},
        {"Exp_P",  "kg/km^2", "0.01", "Exported P based on population and cleaning efficiency"},
    };
    
    
    /**
     * Same four-column layout as population, with "10.0" as the number in every row.
     */
    static String[][] animals = {
        {"PC1_PC2",  "inhabs/km^2", "10.0", "Bovine animals less than 2 years old"},
        {"PC3100",  "inhabs/km^2", "10.0", "Bovine animals of 2 years and over, Male"},
        {"PC3210",  "inhabs/km^2", "10.0", "Heifers"},
        {"PC_3221",  "inhabs/km^2", "10.0", "Dairy cows"},
        {"PC_3222",  "inhabs/km^2", "10.0", "Other cows"},
        {"PP1000",  "inhabs/km^2", "10.0", "Piglets with a live weight of less than 20 kg"},
        {"PP2000",  "inhabs/km^2", "10.0", "Pigs with a live weight of 20 kg and less than 50 kg"},
        {"PP3000",  "inhabs/km^2", "10.0", "Fattening pigs (including rejected boars and sows) >= 50 kg"},
        {"PP4100",  "inhabs/km^2", "10.0", "Boars"},
        {"PP4200",  "inhabs/km^2", "10.0", "Sows \u2013 total"},
        {"J14_gr",  "inhabs/km^2", "10.0", "Poultry \u2013 broilers"},
        {"J15_gr",  "inhabs/km^2", "10.0", "Laying hens"},
        {"J16_gr",  "inhabs/km^2", "10.0", "Poultry \u2013 others"},        
        {"PoultryAll",  "inhabs/km^2", "10.0", "Poultry"},
        {"SUM_Cattle",  "inhabs/km^2", "10.0", "Total cattle"},
        {"SUM_Cows_e",  "inhabs/km^2", "10.0", "Cows"},
        {"SUM_Pigs_e",  "inhabs/km^2", "10.0", "Pigs"},
        {"SUM_ShGo_e",  "inhabs/km^2", "10.0", "Sheep and  Goats"},
        {"SUM_Horse_",  "inhabs/km^2", "10.0", "Horses"},
    };
    
    
    /**
     * Same layout; the units are kg/km^2 for the fertilizer rows and ha/km^2 for the area rows.
     */
    static String[][] crops = {
    
        {"Min_N",  "kg/km^2", "0.01", "N mineral fertilizer application. Original ISPRA data"},
        {"Min_P",  "kg/km^2", "0.01", "P mineral fertilizer application. Original ISPRA data"},
        {"Min_N_Cor2",  "kg/km^2", "0.01", "N mineral fertilizer application. (reduced for Poland with 40%)"},
        {"Man_N",  "kg/km^2", "0.01", "N manure application. Original ISPRA data"},
        {"Man_P",  "kg/km^2", "0.01", "P manure application. Original ISPRA data"},
        {"SWHE",  "ha/km^2", "0.01", "Common wheat and spelt"},
        {"MAIZ",  "ha/km^2", "0.01", "Maize"},
        {"APPL",  "ha/km^2", "0.01", "Fruit and berry plantations - total"},
        {"GRAI",  "ha/km^2", "0.01", "Pasture and meadow. Permanent grassland and meadow"},
        {"GRAE",  "ha/km^2", "0.01", "Rough grazings. Permanent grassland and meadow"},
        {"RYEM",  "ha/km^2", "0.01", "Rye"},
        {"BARL",  "ha/km^2", "0.01", "Barley"},
        {"OATS",  "ha/km^2", "0.01", "Oats"},
        {"OCER",  "ha/km^2", "0.01", "Other cereals"},
        {"PULS",  "ha/km^2", "0.01", "Pulses - total"},
        {"POTA",  "ha/km^2", "0.01", "Potatoes"},
        {"SUGB",  "ha/km^2", "0.01", "Sugar beet"},
        {"ROOF",  "ha/km^2", "0.01", "Fodder roots and brassicas"},
        {"RAPE",  "ha/km^2", "0.01", "Rape and turnip: other oil-seed or fibre plants"},
        {"SUNF",  "ha/km^2", "0.01", "Sunflower: other oil-seed or fibre plants"},
        {"OOIL",  "ha/km^2", "0.01", "Others: other oil-seed or fibre plants"},
        {"INPO",  "ha/km^2", "0.01", "Industrial plants"},
        {"TOMA",  "ha/km^2", "0.01", "Outdoor: fresh vegetables; melons; strawberries"},
        {"OFAR",  "ha/km^2", "0.01", "Forage plants \u2013 temporary grass"},
        {"MAIF",  "ha/km^2", "0.01", "Green maize: other green fodder: forage plants"},
        {"OFAO",  "ha/km^2", "0.01", "Age plants \u2013 other green fodder - others"},
        {"FALL",  "ha/km^2", "0.01", "Fallow land without subsidies"},
        {"SETA",  "ha/km^2", "0.01", "Fallow land with no economic use: set-aside areas under incentive schemes"},
    };
    
    
    
    /**
     * Grid bounds and cell size in projected coordinates; cell (0,0) is the bottom-left one.
     */
    private static final double left = 3995000;
    private static final double right = 5935000;
    private static final double top = 5230000;
    private static final double bottom = 2870000;
    private static final double step = 10000.0;
    
    /**
     * Cell counts: (5935000 - 3995000) / 10000 = 194 columns and (5230000 - 2870000) / 10000 = 236
     * rows; rounding absorbs floating-point error.
     */
    static final int nx = (int)Math.round((right - left)/step);
    static final int ny = (int)Math.round((top - bottom)/step);
    /**
     * A grid id numbers cells column by column, ny cells per column: id 500 gives column 500 / 236
     * = 2 (integer division, so floor changes nothing) and row 500 % 236 = 28.
     */
    static int getIndex_X(int grid_id) { return (int)Math.floor(grid_id/ny); }
    static int getIndex_Y(int grid_id) { return grid_id % ny; }
    
    /**
     * Centre latitude phi_1, centre longitude lambda_0, false origin offsets and sphere radius R,
     * all used by getXY and getLatLon.
     */
    private static final double phi_1 = Math.toRadians(52.0);
    private static final double lambda_0 = Math.toRadians(10.0);
    private static final double False_Northing = 3210000;
    private static final double False_Easting =  4321000;
    private static final double R = 6370997.0;
    
    static double getX(double lat, double lon) {
        return getXY(lat, lon).getX(); 
    }
    
    static double getY(double lat, double lon) {
        return getXY(lat, lon).getY(); 
    }
    
    /**
     * Projected centre of a cell: column 0 gives 3995000 + 5000 = 4000000, and getY does the same
     * for rows counted from the bottom.
     */
    static double getX(int index_x) { return left + step * (index_x + 0.5); }
    
    static double getY(int index_y) { return bottom + step * (index_y + 0.5); }
    
    /**
     * Fractional cell indices of a geographic point, counted in cells from the lower-left grid
     * corner; values outside 0..nx or 0..ny lie off the grid.
     */
    static Point2D getIndices_LatLon(double lat, double lon) {
        Point2D p = getXY(lat, lon);
        return new Point2D.Double((p.getX() - left)/step, (p.getY() - bottom)/step);
    }

    /**
     * Same for projected input: x = 4015000 gives (4015000 - 3995000) / 10000 = 2.0.
     */
    static Point2D getIndices_XY(double x, double y) {
        return new Point2D.Double((x - left)/step, (y - bottom)/step );
    }

    /**
     * getLatLon returns longitude as X and latitude as Y, both in radians; these two methods pick
     * the matching axis and convert it to degrees.
     */
    static double getLatitude(double x, double y) {
        return Math.toDegrees(getLatLon(x, y).getY()); 
    }
    
    static double getLongitude(double x, double y) {
        return Math.toDegrees(getLatLon(x, y).getX()); 
    }
    
    /**
     * k is the scale factor derived from the angular distance to the centre, and the false easting
     * and northing shift the result. At the centre itself the denominator is 2, so k is 1 and the
     * result is (4321000, 3210000).
     */
    static Point2D getXY(double lat, double lon) {
        double phi = Math.toRadians(lat);
        double lambda = Math.toRadians(lon);
        double k = Math.sqrt(2.0/(1 + Math.sin(phi_1)*Math.sin(phi)+
            Math.cos(phi_1)*Math.cos(phi)*Math.cos(lambda - lambda_0)));
        double x = False_Easting + R * k * Math.cos(phi) * Math.sin(lambda - lambda_0);
        double y = False_Northing + R * k * (Math.cos(phi_1) * Math.sin(phi) -
            Math.sin(phi_1) * Math.cos(phi) * Math.cos(lambda - lambda_0));
        return new Point2D.Double(x, y);
   }

    /**
     * Inverts getXY: rho is the distance from the centre scaled to the unit sphere and c is the
     * angular distance; the point returned is (longitude, latitude) in radians, in that order.
     */
    static Point2D getLatLon(double xx, double yy) {
        
        double x = (xx - False_Easting)/R;
        double y = (yy - False_Northing)/R;
        double rho = Math.sqrt(x*x + y*y);
        double c = 2.0 * Math.asin(rho / 2.0);
        double phi = Math.asin(Math.cos(c) * Math.sin(phi_1) + y * Math.sin(c) * Math.cos(phi_1)/rho);
        double lambda = lambda_0 + Math.atan(x * Math.sin(c) / (rho * Math.cos(phi_1) * Math.cos(c) - y * Math.sin(phi_1) * Math.sin(c)));
        return new Point2D.Double(lambda, phi);
    }


    /**
     * Get strYear
     */
    public static String getStrYear(Object objYear) {
        // Texts of four characters or fewer pass unchanged; a five-character value such as 20041
        // falls into the last case and becomes "2004*".
        String strYear = objYear.toString();
        if (strYear.length() > 4) {

            // in case selected year is "yyyymm" e.g. 200612, then
            // we want this to be displayed as 2006-12

            if (strYear.length() == 6) {
                strYear =  strYear.substring(0,4) + "-" +
                strYear.substring(4,6);

            } else { // for any other longer value keep the year only
            // and mark it with a star, e.g. 2004*

                strYear = strYear.substring(0,4) + "*";
            }
        }
        return strYear;
    }

    /**
     * Exposes the grid bounds and cell size to code outside the package.
     */
    public static double getMaxX() { return right; }
    public static double getMinX() { return left; }
    
    public static double getMaxY() { return top; }
    public static double getMinY() { return bottom; }
    
    public static double getStep() { return step; }

}
