/*
 * Gathers static helpers used across the application: exporting a Swing table to a CSV file the
 * user picks, converting colours between sRGB, XYZ and Lab, and looking up named colours. It also
 * formats and converts coordinates, reads polygon and station files into NamedArea lists, maps
 * country and basin codes to names, fetches text over a URL, toggles a wait cursor, and checks
 * XMLEncoder input before decoding. The colour conversions chain into each other, so RGBtoLAB and
 * LABtoRGB both pass through XYZ and share one reference white. Two static maps are built once
 * when the class loads, one from the colour tables and one from the platform's locale data. The
 * basin lookups read parallel arrays held in Global.
 */
package mare;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.RootPaneContainer;
import javax.swing.table.TableModel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import mare.marinedata.NamedArea;

public class Utilities {
    public Utilities(){
    }

    /**
     * Same export, with no row-header column.
     */
    public static void saveTableAsCSV(TableModel model) {
        Utilities.saveTableAsCSV(model, null);
    }

    /**
     * Asks for a target file, adds a .csv extension when the chosen name lacks one, and asks
     * before replacing an existing file; it then writes one header line of quoted column names and
     * one line per row, with rowHeaders, when given, filling an extra first column.
     */
    public static void saveTableAsCSV(TableModel model, String[] rowHeaders) {
        JFileChooser chooser = new JFileChooser();
        MyFileFilter filter = new MyFileFilter();
        filter.addExtension("csv");
        filter.setDescription("ASCII file in CSV format");
        chooser.setFileFilter(filter);
        if(chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            String ext = filter.getExtension(file);
            // A name such as data becomes data.csv, and data.txt becomes data.txt.csv, because
            // only an extension equal to csv, in any case, is kept.
            if(ext == null || ext.compareToIgnoreCase("csv")!=0) {
                file = new File(file.getPath()+".csv");
            }
            // Any answer but Yes, including closing the dialog, cancels the save; OK_OPTION and
            // YES_OPTION share the value 0.
            if(file.exists())
                if(JOptionPane.showConfirmDialog(Global.mainFrame, "File "+file.getName()+
                    " already exists. Do you want to replace it?", "Save as CSV", JOptionPane.YES_NO_OPTION, 
                    JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
            try{
                // An empty model writes no file and shows no message.
                if(model.getRowCount() > 0) {
                    FileWriter out = new FileWriter(file);
                    try {
                    // The leading empty cell keeps the column names above their values when a
                    // row-header column is present.
                    if(rowHeaders != null) out.write(",");
                    for(int col = 0; col < model.getColumnCount(); col++) {
                        // Every cell is followed by a comma, so each line ends with a trailing
                        // comma; names are quoted, but values are written with toString and no
                        // quoting.
                        out.write("\""+model.getColumnName(col)+"\",");
                    }
                    out.write("\n");
                    for(int row = 0; row < model.getRowCount(); row++) {
                        // Rows past the end of rowHeaders get a single space as their header.
                        if(rowHeaders != null) out.write((row<rowHeaders.length ? rowHeaders[row] : " ")+",");
                        for(int col = 0; col < model.getColumnCount(); col++) {
                            out.write(model.getValueAt(row, col).toString()+",");
                        }
                        out.write("\n");
                    }
                    } finally {
                        // Closing in finally releases the file even when a cell fails mid-row,
                        // leaving what was written so far in the file.
                        out.close();
                    }
                }
            }
            catch (Exception e){
                // Any failure ends here, and the file may then hold a partial table.
                JOptionPane.showMessageDialog(Global.mainFrame, "Error. File "+file.getName()+
                    " was not saved completely", "Save as CSV", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    /**
     * Converts the color in sRGB color space into XYZ
     * 
     * @param R Red component 
     * @param G Green component
     * @param B Blue component
     * @return Three double values - X, Y, Z  
     */
    public static double[] sRGBtoXYZ(int R, int G, int B){
        // Channels are scaled to 0..1, so inputs are expected in 0..255.
        double r = (double)R/255.;
        double g = (double)G/255.;
        double b = (double)B/255.;

        // Undoes the sRGB gamma: values up to 0.04045 use the linear segment and larger ones the
        // power curve, giving linear light in 0..1.
        r = r> 0.04045 ? Math.pow((r+0.055)/1.055, 2.4) : r/12.92;
        g = g> 0.04045 ? Math.pow((g+0.055)/1.055, 2.4) : g/12.92;
        b = b> 0.04045 ? Math.pow((b+0.055)/1.055, 2.4) : b/12.92;
    	
        // Linear RGB times the sRGB-to-XYZ matrix; white 255,255,255 gives X 0.9505, Y 1.0, Z
        // 1.089.
        double[] XYZ = new double[3];
    	XYZ[0] = r*0.4124 + g*0.3576 + b*0.1805 ;
        XYZ[1] = r*0.2126 + g*0.7152 + b*0.0722 ;
        XYZ[2] = r*0.0193 + g*0.1192 + b*0.9505 ;
    	return XYZ;
    }

    /**
     * Converts the color in XYZ color space into Lab (CIELAB, CIE-L*ab)
     * Reference white D65, 2° Standard Observer 
     * 
     * @param xyz Three XYZ values  
     * @return Three double values - L, a, b  
     */
    public static double[] XYZtoLab(double[] xyz){
        // The reference white that the XYZ values are divided by; LABtoXYZ uses the same three
        // numbers, so the two conversions invert each other.
        double Xr = 0.95046, Yr = 1.000, Zr = 1.08906;
        double xs0, ys0, zs0, x, y, z;
        xs0 = xyz[0]/Xr; ys0 = xyz[1]/Yr; zs0 = xyz[2]/Zr;
        // Cube root above 0.008856 and the linear segment below it; both give about 0.2069 at that
        // point, so small values don't jump.
        x = xs0 > 0.008856 ? Math.pow(xs0, 1./3.) : 7.787 * xs0 + 16/116.;
        y = ys0 > 0.008856 ? Math.pow(ys0, 1./3.) : 7.787 * ys0 + 16/116.;
        z = zs0 > 0.008856 ? Math.pow(zs0, 1./3.) : 7.787 * zs0 + 16/116.;
        double[] Lab = new double[3];
        // White from sRGBtoXYZ gives ratios near 1, and so L near 100 with a and b near 0; black
        // gives 16/116 for all three, and so L 0.
        Lab[0] = 116. * y -16.;
        Lab[1] = 500. * (x-y);
        Lab[2] = 200. * (y-z);
        return Lab;
    }

    /**
     * Converts the color from RGB into Lab (CIELAB, CIE-L*ab)
     * Reference white D65, 2° Standard Observer 
     * 
     * @param R Red component
     * @param G Green component
     * @param B Blue component
     * @return Three Lab values
     */
    public static double[] RGBtoLAB(int R, int G, int B) {
         return XYZtoLab(sRGBtoXYZ(R,G,B));
    }

    /**
     * Converts the color from Lab color space into XYZ
     * 
     * @param L Lightness
     * @param a green-red opponent colors
     * @param b blue-yellow opponent colors 
     * @return Three XYZ values
     */
    public static double[] LABtoXYZ (double L, double a, double b){
        // Reverses XYZtoLab: L gives y first, and then a and b are added to or taken from it.
        double y = (L + 16.)/116.;
        double x = a/500. + y;
        double z = y - b/200.;
        double Xr = 0.95046, Yr = 1.000, Zr = 1.08906;
        double xs0, ys0, zs0;
        xs0 = Math.pow(x, 3.); ys0 = Math.pow(y, 3.); zs0 = Math.pow(z, 3.);
        // When the cube falls at or below the threshold, the linear branch of XYZtoLab is inverted
        // instead.
        xs0 = xs0 > 0.008856 ? xs0 : (x - 16./116.)/7.787;
        ys0 = ys0 > 0.008856 ? ys0 : (y - 16./116.)/7.787;
        zs0 = zs0 > 0.008856 ? zs0 : (z - 16./116.)/7.787;
        double[] xyz = new double[3];
        xyz[0] = xs0*Xr;
        xyz[1] = ys0*Yr;
        xyz[2] = zs0*Zr;
        return xyz;
    }

    /**
     * Converts the color from XYZ into sRGB color space
     * Reference white D65, 2° Standard Observer 
     * 
     * @param xyz An array with three XYZ values
     * @return Three sRGB values
     */
    public static int[] XYZtosRGB(double[] xyz){
        // The inverse of the matrix in sRGBtoXYZ; it gives linear RGB that can fall outside 0..1
        // for colours sRGB cannot show.
        double r_rgb =  3.2406 * xyz[0] -1.5372 * xyz[1] -0.4986 * xyz[2];
        double g_rgb = -0.9689 * xyz[0] +1.8758 * xyz[1] +0.0415 * xyz[2];
        double b_rgb =  0.0557 * xyz[0] -0.2040 * xyz[1] +1.0570 * xyz[2];

        // Clamping before the gamma step keeps Math.pow off negative bases and keeps each result
        // in 0..255, which the Color constructor needs.
        r_rgb = r_rgb < 0 ? 0.0 : r_rgb > 1 ? 1.0 : r_rgb;
        g_rgb = g_rgb < 0 ? 0.0 : g_rgb > 1 ? 1.0 : g_rgb;
        b_rgb = b_rgb < 0 ? 0.0 : b_rgb > 1 ? 1.0 : b_rgb;

        // Reapplies the sRGB gamma, the inverse of the curve in sRGBtoXYZ.
        r_rgb = r_rgb <= 0.0031308 ? 12.92*r_rgb : (1+0.055)*Math.pow(r_rgb, 1./2.4) - 0.055;
        g_rgb = g_rgb <= 0.0031308 ? 12.92*g_rgb : (1+0.055)*Math.pow(g_rgb, 1./2.4) - 0.055;
        b_rgb = b_rgb <= 0.0031308 ? 12.92*b_rgb : (1+0.055)*Math.pow(b_rgb, 1./2.4) - 0.055;
        
        int[] rgb = new int[3];
        rgb[0] = (int) Math.round(r_rgb*255.);
        rgb[1] = (int) Math.round(g_rgb*255.);
        rgb[2] = (int) Math.round(b_rgb*255.);
        return rgb;
    }

    /**
     * Converts the color from Lab (CIEL*ab) into sRGB
     * Reference white D65, 2° Standard Observer 
     * 
     * @param L Lightness
     * @param a green-red opponent colors
     * @param b blue-yellow opponent colors
     * @return Three sRGB values
     */
    public static int[] LABtoRGB (double L, double a, double b){
        return XYZtosRGB( LABtoXYZ(L, a, b) );  
    }

    /**
     * Converts an array with three RGB values into Lab 
     * No check of array size is done
     * @param rgb An array with three RGB values
     * @return An array with three Lab values
     */
    public static double[] RGBtoLAB(int[] rgb) {
        return RGBtoLAB( rgb[0], rgb[1], rgb[2] );
    }

    /**
     * Converts an array with three Lab values into RGB
     * No check of array size is done
     * @param lab An array with three Lab values
     * @return An array with three RGB values
     */
    public static int[] LABtoRGB(double[] lab) {
        return LABtoRGB(lab[0], lab[1], lab[2]);
    }

    /**
     * Converts an array with three Lab values into an RGB Color
     * No check of array size is done
     * @param lab An array with three Lab values
     * @return A Color object with RGB 
     */
    public static Color LabColor(double[] lab) {
        // Lab values outside the sRGB gamut are clamped by XYZtosRGB rather than rejected.
        int[] rgb = LABtoRGB(lab);
        Color color=new Color(rgb[0],rgb[1],rgb[2]);
        return color;
    }
    
    /**
     * Change brightness of a color by multiplying L-value in Lab Color scale 
     *
     * @param color A color to change brightness
     * @param coeff A coefficient to multiply L value
     * @return Changed color
     */
    public static Color changeColorBrighness(Color color, double coeff) {
        int[] rgb = new int[3];
        rgb[0] = color.getRed(); rgb[1] = color.getGreen(); rgb[2] = color.getBlue();
        // A coefficient within 1e-8 of 1 skips the Lab round trip, so the colour comes back
        // unchanged rather than shifted by rounding.
        if(Math.abs(coeff-1.) > 1.e-8) {
            double[] lab = RGBtoLAB(rgb);
            // Only lightness is scaled, then rounded to a whole number; a colour with L 53.2 and
            // coeff 1.5 gets L 80. The a and b values stay, and out-of-gamut results are clamped
            // on the way back.
            lab[0] = (int)Math.round(lab[0]*coeff);
            rgb = LABtoRGB(lab);
        }
        Color newColor = new Color(rgb[0], rgb[1], rgb[2]);
        return newColor;
    }

    /**
     * Right-aligns str in a field of length characters; a str longer than length is returned as
     * is.
     */
    public static String rightFormat(String str, int length) {
        StringBuffer res = new StringBuffer();
        if(str.length() > length) res.append(str);
        else {
           // Starts from a run of spaces, cuts it to length, then writes str into the last
           // str.length() positions, so rightFormat("42", 5) gives three spaces followed by 42.
           res.append("                                       ");
           res.setLength(length);
           res.replace(length-str.length(), length, str);
        }
        return res.toString();
    }

    /**
     * Colour names paired by index with rgbValue; case is mixed here, and createHTMLColorMap
     * lower-cases each name.
     */
    public static final String[] rgbName=
        {"BLACK",
	 "navy",
	 "darkblue",
	 "mediumblue",
	 "BLUE",
	 "GREEN",
	 "teal",
	 "mediumspringgreen",
	 "deepskyblue",
	 "darkturquoise",
	 "lime",
	 "springgreen",
	 "aqua",
	 "cyan",
	 "darkgreen",
	 "darkcyan",
	 "midnightblue",
	 "dodgerblue",
	 "lightseagreen",
	 "forestgreen",
	 "seagreen",
	 "darkslategray",
	 "limegreen",
	 "mediumseagreen",
	 "turquoise",
	 "royalblue",
	 "steelblue",
	 "darkslateblue",
	 "mediumturquoise",
	 "INDIGO",
	 "darkolivegreen",
	 "cadetblue",
	 "cornflowerblue",
	 "mediumaquamarine",
	 "dimgray",
	 "slateblue",
	 "olivedrab",
	 "slategray",
	 "lightslategray",
	 "mediumslateblue",
	 "lawngreen",
	 "chartreuse",
	 "aquamarine",
	 "maroon",
	 "PURPLE",
	 "olive",
	 "GRAY",
	 "skyblue",
	 "lightskyblue",
	 "BLUEVIOLET",
	 "darkred",
	 "darkmagenta",
	 "saddlebrown",
	 "darkseagreen",
	 "lightgreen",
	 "mediumpurple",
	 "darkviolet",
	 "palegreen",
	 "darkorchid",
	 "YELLOWGREEN",
	 "sienna",
	 "brown",
	 "darkgray",
	 "lightblue",
	 "GREENYELLOW",
	 "paleturquoise",
	 "lightsteelblue",
	 "powderblue",
	 "firebrick",
	 "mediumorchid",
	 "darkgoldenrod",
	 "rosybrown",
	 "darkkhaki",
	 "silver",
	 "mediumvioletred",
	 "indianred",
	 "peru",
	 "chocolate",
	 "tan",
	 "lightgrey",
	 "thistle",
	 "orchid",
	 "goldenrod",
	 "palevioletred",
	 "burlywood",
	 "crimson",
	 "gainsboro",
	 "plum",
	 "lightcyan",
	 "lavender",
	 "darksalmon",
	 "VIOLET",
	 "palegoldenrod",
	 "lightcoral",
	 "khaki",
	 "aliceblue",
	 "honeydew",
	 "azure",
	 "sandybrown",
	 "wheat",
	 "beige",
	 "whitesmoke",
	 "mintcream",
	 "ghostwhite",
	 "salmon",
	 "antiquewhite",
	 "linen",
	 "lightgoldenrodyellow",
	 "oldlace",
	 "RED",
	 "magenta",
	 "fuchsia",
	 "deeppink",
	 "ORANGERED",
	 "tomato",
	 "hotpink",
	 "coral",
	 "darkorange",
	 "lightsalmon",
	 "ORANGE",
	 "lightpink",
	 "pink",
	 "gold",
	 "peachpuff",
	 "navajowhite",
	 "moccasin",
	 "bisque",
	 "mistyrose",
	 "blanchedalmond",
	 "papayawhip",
	 "lavenderblush",
	 "seashell",
	 "cornsilk",
	 "lemonchiffon",
	 "floralwhite",
	 "snow",
	 "YELLOW",
	 "lightyellow",
	 "ivory",
	 "WHITE",
	};
    
    /**
     * Packed RGB integers, one for the entry of rgbName at the same index; new Color(int) reads
     * the low 24 bits as red, green and blue.
     */
    public static final int[] rgbValue =
  	{0,
	 128,
	 139,
	 205,
	 255, 
	 32768,
	 32896,
	 64154,
	 49151,
	 52945,
	 65280,
	 65407,
	 65535,
	 65535,
	 25600,
	 35723,
	 1644912,
	 2003199,
	 2142890,
	 2263842,
	 3050327,
	 3100495,
	 3329330,
	 3978097,
	 4251856,
	 4286945,
	 4620980,
	 4734347,
	 4772300,
	 4915330,
	 5597999,
	 6266528,
	 6591981,
	 6737322,
	 6908265,
	 6970061,
	 7048739,
	 7372944,
	 7833753,
	 8087790,
	 8190976,
	 8388352,
	 8388564,
	 8388608,
	 8388736,
	 8421376,
	 8421504,
	 8900331,
	 8900346,
	 9055202,
	 9109504,
	 9109643,
	 9127187,
	 9419919,
	 9498256,
	 9662683,
	 9699539,
	 10025880,
	 10040012,
	 10145074,
	 10506797,
	 10824234,
	 11119017,
	 11393254,
	 11403055,
	 11529966,
	 11584734,
	 11591910,
	 11674146,
	 12211667,
	 12092939,
	 12357519,
	 12433259,
	 12632256,
	 13047173,
	 13458524,
	 13468991,
	 13789470,
	 13808780,
	 13882323,
	 14204888,
	 14315734,
	 14329120,
	 14381203,
	 14596231,
	 14423100,
	 14474460,
	 14524637,
	 14745599,
	 15132410,
	 15308410,
	 15631086,
	 15657130,
	 15761536,
	 15787660,
	 15792383,
	 15794160,
	 15794175,
	 16032864,
	 16113331,
	 16119260,
	 16119285,
	 16121850,
	 16316671,
	 16416882,
	 16444375,
	 16445670,
	 16448210,
	 16643558,
	 16711680,
	 16711935,
	 16711935,
	 16716947,
	 16729344,
	 16737095,
	 16738740,
	 16744272,
	 16747520,
	 16752762,
	 16753920,
	 16758465,
	 16761035,
	 16766720,
	 16767673,
	 16768685,
	 16770229,
	 16770244,
	 16770273,
	 16772045,
	 16773077,
	 16773365,
	 16774638,
	 16775388,
	 16775885,
	 16775920,
	 16775930,
	 16776960,
	 16777184,
	 16777200,
	 16777215,
	};
    
    /**
     * Gives -1 when the two tables differ in length, which makes createHTMLColorMap add nothing
     * and the index getters reject every index.
     */
    public static int getHTMLcolorLength() {
        int res = -1;
        if(rgbName.length == rgbValue.length) res = rgbValue.length;
        else System.out.println("Utilities.getRGBcolorLength: rgbName.length != rgbValue.length");
        return res;
    }
        
    public static String getHTMLcolorName(int index) {
        String res = null;
        // Out-of-range indexes log a line and return null.
        if(index >=0 && index < getHTMLcolorLength()) res = rgbName[index];
        else System.out.println("Utilities.getRGBcolorName: index out of bounds. index="+index);
        return res;
    }
    
    public static int getHTMLcolorValue(int index) {
        int res = -1;
        // Out-of-range indexes log a line and return -1; no table value is negative, so -1 marks
        // failure.
        if(index >=0 && index < getHTMLcolorLength()) res = rgbValue[index];
        else System.out.println("Utilities.getRGBcolorValue: index out of bounds. index="+index);
        return res;
    }
    
    /**
     * Built when the class loads; it is declared after rgbName and rgbValue, so those static
     * arrays are already set when createHTMLColorMap runs.
     */
    private static Map htmlColorMap = createHTMLColorMap();
    
    public static Map createHTMLColorMap() {
        Map map = new Hashtable(500);
        for(int i = 0; i < getHTMLcolorLength(); i++) {
            // Keys are lower-cased names, so BLACK is stored under black; a name repeated after
            // lower-casing would keep the later colour.
            map.put(getHTMLcolorName(i).toLowerCase(), new Color(getHTMLcolorValue(i)));
        }
        return map;
    }
    
    public static Color getHTMLColor(Map colorMap, String colorName) {
        // A null map or an unknown name falls back to black rather than null.
        Color color = colorMap != null ? (Color)colorMap.get(colorName.toLowerCase()) : null;
        return color != null ? color : Color.black;
    }
    
    /**
     * Same lookup, against the table built at class load.
     */
    public static Color getHTMLColor(String colorName) {
        Color color = htmlColorMap != null ? (Color)htmlColorMap.get(colorName.toLowerCase()) : null;
        return color != null ? color : Color.black;
    }
    
    public static String latToStr(float value) {
        // Zero and every negative value get S; only values above zero get N.
        return Utilities.coordToStr(value)+(value > 0. ? "N" : "S");
    }

    public static String lonToStr(float value) {
        // Zero and every negative value get W; only values above zero get E.
        return Utilities.coordToStr(value)+(value > 0. ? "E" : "W");
    }

    /**
     * Formats the absolute value as degrees and tenths of minutes, leaving the hemisphere letter
     * to the callers.
     */
    public static String coordToStr(float value) {
        DecimalFormat fIS = new DecimalFormat(" 00"); //int
        DecimalFormat fMS = new DecimalFormat("00.0"); //float
        float val = Math.abs(value); 
        int dd = (int) Math.floor(val);
        // Minutes are counted in tenths, so 59.99 gives dd 59 and mm 594, printed as a space, 59
        // degrees, then 59.4 minutes.
        int mm = Math.round((val-dd)*600);
        // Rounding can reach a whole degree: 59.9999 gives 600 tenths, which carry into dd 60 and
        // 00.0 minutes.
        if(mm==600) {
            dd++; mm = 0;
        }
        return fIS.format(dd) + "\u00B0" + fMS.format(mm*0.1) + "\u2032"; // degrees
    }

    /**
     * Reads a value packed as degrees times 100 plus minutes: 5930 gives 59 + 30/60 = 59.5.
     */
    public static double coordDDMMtoDD(double ddmm) {
        double dd = Math.floor(ddmm/100.);
        return dd + (ddmm - dd*100.)/60.;
    }

    /**
     * The inverse packing, to whole minutes: 59.5 gives 5930, and 59.995 rounds to 60 minutes and
     * carries to 6000.
     */
    public static int coordDDtoDDMM(double dd) {
        int Degree = (int) Math.floor(dd);
        int Minute = (int) Math.round((dd-Degree)*60.);
        if(Minute == 60) { Degree++; Minute = 0; } 
        return Degree*100+Minute;
    }
        
    /**
     * One shared empty listener; while it sits on the visible glass pane, that pane receives the
     * mouse events, so clicks don't reach the components below the wait cursor.
     */
    private static final MouseAdapter mouseAdapter = new MouseAdapter() {};

    /**
     * Does nothing until Global.mainFrame is set; setDefaultCursor undoes it.
     */
    public static void setWaitCursor() {
        if(Global.mainFrame != null) setWaitCursor(Global.mainFrame.getRootPane());
    }

    public static void setDefaultCursor() {
        if(Global.mainFrame != null) setDefaultCursor(Global.mainFrame.getRootPane());
    }

    private static void setWaitCursor(JComponent component) {
        // The top-level ancestor is cast to RootPaneContainer, so the component must sit in a
        // window such as a JFrame.
        RootPaneContainer root = (RootPaneContainer) component.getTopLevelAncestor();
        root.getGlassPane().setCursor
            (Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        root.getGlassPane().addMouseListener(mouseAdapter);
        root.getGlassPane().setVisible(true);
    }
    
    private static void setDefaultCursor(JComponent component) {
        RootPaneContainer root = (RootPaneContainer) component.getTopLevelAncestor();
        root.getGlassPane().setCursor
            (Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        // Removes the same static instance that setWaitCursor added.
        root.getGlassPane().removeMouseListener(mouseAdapter);
        root.getGlassPane().setVisible(false);
    }

    
    /**
     * A positive dashStep gives dashes dashStep long with gaps half as long, so 4 gives 4 on and 2
     * off; zero or less gives a solid line.
     */
    public static BasicStroke getStroke(float lineWidth, float dashStep) {
        BasicStroke stroke;
        if(dashStep > 0.) {
            float[] dash = new float[2];
            dash[0] = dashStep;
            dash[1] = 0.5f*dashStep;
        stroke = new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 
                                1.0f, dash, 0.0f);
        } else {
        stroke = new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
        }
    return stroke;
    } 
        
    /**
     * Reads polygons from text: a name, then a number given to NamedArea, then lat lon pairs
     * packed as DDMM, ended by a single number of 9000 or more in the lat place.
     */
    public static ArrayList<NamedArea> readHydroPolygons(InputStream inpStream) {
        ArrayList<NamedArea> hydroPolygons = new ArrayList<NamedArea>();
        try {
            InputStreamReader inp = new InputStreamReader(inpStream);
            StreamTokenizer token = new StreamTokenizer(inp);
            token.slashSlashComments(true);
            token.slashStarComments(true);
            String name = "";
            double lastLayerBoundary = 0.;
            int tt = token.nextToken();
            while(tt != StreamTokenizer.TT_EOF){
                name = token.sval;
                tt = token.nextToken();
                lastLayerBoundary = token.nval;
                NamedArea polygon = new NamedArea(name, lastLayerBoundary);
                int lat, lon;
                do {
                    tt = token.nextToken();
                    // End of input inside a polygon stops reading points, and the partial polygon
                    // is still added.
                    if(tt == StreamTokenizer.TT_EOF) break;
                    // The value is truncated to an int, so fractions of a minute are dropped; the
                    // pair 5930 2015 becomes 59.5 and 20.25.
                    lat = (int)token.nval;
                    // A lat of 9000 or more ends the polygon, and no lon is read for it.
                    if(lat < 9000) {
                        tt = token.nextToken();
                        lon = (int)token.nval;
                        polygon.addPoint(Utilities.coordDDMMtoDD(lat),Utilities.coordDDMMtoDD(lon));
                    }
                } while(lat < 9000);
                hydroPolygons.add(polygon);
		// Reads the token after the terminator, which the loop head then takes as the next name.
		tt = token.nextToken();
            }
        }
        catch (Exception ex){
            // On any error, the polygons read so far are returned.
            JOptionPane.showMessageDialog(null, "Error. Check file with polygons ", "", JOptionPane.ERROR_MESSAGE);
        }
        return hydroPolygons;
    }

    /**
     * Skips a header line, then reads one station per line as name,lat,lon with an optional
     * radius; the numbers are taken as plain decimals, with no DDMM conversion.
     */
    public static ArrayList<NamedArea> readMarineStations(InputStream inpStream) {
        ArrayList<NamedArea> allPolygons = new ArrayList<NamedArea>();
        double lat, lon;
        double radius;
        String name = "";
        // 5./60, about 0.0833, used when a line has only three fields.
        double radiusDefault = 5./60;
        double lastLayerBoundary = 1000.;
        try {
            InputStreamReader is = new InputStreamReader(inpStream);
            BufferedReader input = new BufferedReader(is);
            String[] token = null;
            String line = null;
            line = input.readLine(); //titles
            while((line = input.readLine()) != null){
                // The name is whatever comes before the first comma, so names can't hold commas.
                token = line.split(",");
                name = token[0];
                lat = Double.parseDouble(token[1]);
                lon = Double.parseDouble(token[2]);
                if(token.length>3) radius = Double.parseDouble(token[3]);
                else radius = radiusDefault;
                NamedArea circle = new NamedArea(name, lastLayerBoundary);
                // Each station becomes a NamedArea of two points: the centre, then the radius
                // repeated in both places.
                circle.addPoint(lat, lon);
                circle.addPoint(radius, radius);
                allPolygons.add(circle);
            }
            input.close();
        }
        catch (Exception ex){
            // Stops at the first bad line and keeps the stations read before it.
            JOptionPane.showMessageDialog(null, "Error. Check file with stations ", "", JOptionPane.ERROR_MESSAGE);
        }
        return allPolygons;
    }
    
    /**
     * Encodes in with the platform default charset and decodes those bytes as UTF-8, so the result
     * depends on that default; Java requires UTF-8 support, so the null result is not reached in
     * practice.
     */
    public static String utf8ToUnicode(String in) {
        String out = null;
        try {
            byte[] utf8 = in.getBytes();
            out = new String(utf8, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        }
        return out;
    }
    
    /**
     * Built once at class load from the JDK's locale data.
     */
    private static Map countryCode3to2 = createCountryCodeMap();
    
    public static Map createCountryCodeMap() {
        Map map = new Hashtable(500);
        String[] all2Codes = null;
        String[][] magnusCorrection = { 
            {"Ger", "DE"},
            {"Den", "DK"},
            {"Lat", "LV"},
            {"Lit", "LT"},
            {"Bel", "BY"}
        };
        Locale locale = null;
        // Each ISO two-letter country code is stored under its three-letter form from
        // Locale.getISO3Country.
        all2Codes = Locale.getISOCountries();
        for(int i = 0; i < all2Codes.length; i++) {
            locale = new Locale("en", all2Codes[i]);
            map.put(locale.getISO3Country(), all2Codes[i]);
        }
        // These extra keys are added afterwards and upper-cased, so Ger is stored as GER; put
        // replaces any earlier value, so BEL, which is also an ISO three-letter code, ends up
        // mapped to BY.
        for(int i = 0; i < magnusCorrection.length; i++) {
            map.put(magnusCorrection[i][0].toUpperCase(), magnusCorrection[i][1]);
        }
        return map;
    }
    
    /**
     * The lookup ignores case, and unknown codes give null.
     */
    public static String getCountryCode2(String code3) {
        return (String)countryCode3to2.get(code3.toUpperCase());
    }

    public static String codeToCountryName(String code) {
        String code2 = code; 
        // Two-letter codes are used as given; codes of any other length are looked up, and an
        // unknown one is returned unchanged.
        if(code2.length() != 2) {
            code2 = (String)countryCode3to2.get(code.toUpperCase());
        }
        // getDisplayCountry names the country in the default locale, so DEU and Ger both give
        // Germany under an English default.
        return code2!=null ? new Locale("en", code2).getDisplayCountry() : code; 
    }

    public static String getBasinName(int index) {
        return Global.regionName[index];
    }

    /**
     * Global.regionCode and Global.regionName are read as parallel arrays; an unknown code gives
     * index -1, and the array access then throws ArrayIndexOutOfBoundsException.
     */
    public static String getBasinName(String code) {
        List list = Arrays.asList(Global.regionCode);
        return Global.regionName[list.indexOf(code)];
    }

    public static String getBasinCode(int index) {
        return Global.regionCode[index];
    }

    /**
     * The same pairing in reverse; an unknown name throws the same way.
     */
    public static String getBasinCode(String name) {
        List list = Arrays.asList(Global.regionName);
        return Global.regionCode[list.indexOf(name)];
    }

    /**
     * Gives -1 for an unknown name.
     */
    public static int getIndexForBasinName(String name) {
        List list = Arrays.asList(Global.regionName);
        return list.indexOf(name);
    }

    /**
     * Goes through the name, so an unknown code throws inside getBasinName rather than returning
     * -1.
     */
    public static int getIndexForBasinCode(String code) {
        return getIndexForBasinName(getBasinName(code));
    }
    
    /**
     * Searches the codes listed for one region, giving -1 when the code isn't there.
     */
    public static int getIndexForCountryCode(int iRegion, String code) {
        List list = Arrays.asList(Global.countryCodePerBasin[iRegion]);
        return list.indexOf(code);
    }

    public static String getMonthName(int month) {
        return getMonthName(month, "MMMM");
    }
    
    public static String getShortMonthName(int month) {
        return getMonthName(month, "MMM");
    }
    
    /**
     * month is zero-based as in Calendar, so 0 gives January with MMMM and Jan with MMM, in the
     * default locale; the year and day are fixed only to build a date in that month.
     */
    public static String getMonthName(int month, String format) {
        SimpleDateFormat df = new SimpleDateFormat(format);
        GregorianCalendar cal = new GregorianCalendar(2000, month, 1);
        return df.format(cal.getTime());        
    }
        
    /**
     * Returns the body lines on success. On failure the list holds Server error and then the
     * exception message, or, if reading had started, the lines read so far and then the message.
     */
    public static List<String> requestData(String urlString, int conTimeout, int readTimeout) {
        List<String> res = new ArrayList<String>();
        // This placeholder stays first when the connection or stream can't be opened, because the
        // list is cleared only after the reader is ready.
        res.add("Server error");
        URL url;
        URLConnection con;
        InputStream stream = null;
        InputStreamReader reader;
        BufferedReader in;
        try {
            url = new URL(urlString);
            con = url.openConnection();
            // The server may then reply compressed; only a Content-Encoding of exactly gzip
            // switches to GZIPInputStream.
            con.setRequestProperty("Accept-Encoding", "gzip");
            // Timeouts are given in seconds and set in milliseconds; zero or a negative value
            // keeps the connection defaults.
            if(conTimeout>0) con.setConnectTimeout(conTimeout*1000);
            if(readTimeout>0) con.setReadTimeout(readTimeout*1000);
            stream = con.getInputStream();
            reader = null;
            String encoding = con.getContentEncoding();
            if(encoding != null && encoding.equals("gzip")) 
                reader = new InputStreamReader(new GZIPInputStream(stream));
            else reader = new InputStreamReader(stream);
            in = new BufferedReader(reader);
            String str = "";
            res.clear();
            do {
                str = in.readLine();
                if(str != null) res.add(str);
            } while(str != null);
            // Closing the reader also closes the wrapped stream.
            reader.close();
        }
        catch (Exception e) {
            res.add(e.getMessage());
            // Closes the raw stream when the failure came after it was opened; errors from close
            // are ignored.
            if(stream != null) try { stream.close(); } catch (Exception closeEx) { }
        }    
        return res;
    }
    
    /**
     * Uses no timeouts and joins the lines with the platform line separator, one after every line
     * including the last; on failure the text holds the error lines.
     */
    public static String requestData(String urlString) {
        List<String> list = requestData(urlString, -1, -1);
        StringBuffer buffer = new StringBuffer();
        Iterator iterator = list.iterator();
        while(iterator.hasNext()) {
            String line = (String)iterator.next();
            buffer.append(line);
            buffer.append(System.getProperty("line.separator"));
        }
        return buffer.toString();
    }

    // remove close, maximalize 
    public static void removeMinMaxClose(Component comp) {
        // Walks the whole component tree and removes every AbstractButton it finds, not only
        // window buttons; getComponents returns a new array, so removals don't disturb the loop.
        if (comp instanceof AbstractButton) {
            comp.getParent().remove(comp);
        }
        if (comp instanceof Container) {
            Component[] comps = ((Container)comp).getComponents();
            for (int x = 0, y = comps.length; x < y; x++) {
                removeMinMaxClose(comps[x]);
            }
        }
    }
    
    /**
     * Adds a module's menu bar to the main frame's module toolbar, then refreshes and shows the
     * toolbar; Global.mainFrame must already be set.
     */
    public static void addModuleMenuBar(JMenuBar menuBar) {
        Global.mainFrame.moduleMenuToolBar.add(menuBar);
        Global.mainFrame.moduleMenuToolBar.updateUI();
        Global.mainFrame.moduleMenuToolBar.setVisible(true);
    }

    /**
     * Counterpart of addModuleMenuBar: drops every menu bar from the toolbar and hides it.
     */
    public static void clearModuleMenuBar() {
        Global.mainFrame.moduleMenuToolBar.removeAll();
        Global.mainFrame.moduleMenuToolBar.updateUI();
        Global.mainFrame.moduleMenuToolBar.setVisible(false);
    }
    
    /**
     * Element names that checkXMLBeans allows; every other tag is rejected.
     */
    private static final List<String> XML_BEAN_TAGS = Arrays.asList("java", "object", "void", "array", "string",
            "double", "float", "int", "long", "short", "byte", "char", "boolean", "null");
    /**
     * Attribute names allowed besides class, method and property, whose values are checked against
     * the caller's lists.
     */
    private static final List<String> XML_BEAN_ATTRIBUTES = Arrays.asList("version", "id", "idref", "index", "length", "code");

    /**
     * Reads and closes the whole XMLEncoder file and gives it back only when it holds no doctype,
     * no element but those of plain values, and no class, method or property but the given ones,
     * because XMLDecoder creates the classes and calls the methods that the file names. Throws on
     * the first mismatch.
     */
    public static InputStream checkXMLBeans(InputStream in, List<String> classes, List<String> names) throws Exception {
        // The input is read whole so it can be parsed here and still be handed back from its
        // start.
        byte[] bytes = in.readAllBytes();
        in.close();
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // With this feature set, the parser throws on any DOCTYPE, so no entity definitions are
        // processed.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // getElementsByTagName with * lists every element, the root included, in document order.
        NodeList elements = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(bytes)).getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            String tag = elements.item(i).getNodeName();
            if (!XML_BEAN_TAGS.contains(tag)) throw new IOException("Unexpected element " + tag);
            NamedNodeMap attrs = elements.item(i).getAttributes();
            for (int j = 0; j < attrs.getLength(); j++) {
                String name = attrs.item(j).getNodeName(), value = attrs.item(j).getNodeValue();
                // A class value must be in classes, except XMLDecoder on the java root; a method
                // or property value must be in names; any other attribute only needs an allowed
                // name. So void with property="name" passes only when names holds name.
                boolean ok = name.equals("class") ? classes.contains(value) || (tag.equals("java") && value.equals("java.beans.XMLDecoder"))
                        : (name.equals("method") || name.equals("property")) ? names.contains(value)
                        : XML_BEAN_ATTRIBUTES.contains(name);
                if (!ok) throw new IOException("Unexpected attribute " + name + "=\"" + value + "\" in " + tag);
            }
        }
        // A fresh stream over the same bytes, so XMLDecoder reads the content from the start.
        return new ByteArrayInputStream(bytes);
    }
    
}
