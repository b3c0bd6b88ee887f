/*
 * Holds fixed lookup tables for the Baltic model: climate scenario rows, load file entries, basin
 * names and per-basin output file names. It also has factories that build the metadata lists for
 * pelagic and benthic state variables and fluxes. Every file-name array has fourteen entries, the
 * same count as basinName, so one basin index selects a name from each. getBasinName and
 * isTimeDepthFile read these tables directly, and isUUIDlookCorrect is a standalone string check.
 */
package mare.baltsem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class Utils {
    /**
     * Rows have no fixed length: the hindcast row has five entries, the reconstruction row seven
     * and the rest six, the extras being setting texts such as a file assignment or a flag.
     * Readers must check a row's length before reading past its fifth element.
     */
    public static final String[][] climateScenarios= {
        {"", 
            "Hindcast","1970","2021","0, 1"},
        {"", "Reconstruction","1850","2021","2","RFILE = 'dump_1850.dat'", "RESTARTCL = T"},
        {"climate471_475","Max Planck Institute for Meteorology Earth System Model MPI-ESM-LR. RCP 4.5",
            "1970","2098","3, 4","RADIATIONCOMPUTATION = F"},
        {"climate471_473","Max Planck Institute for Meteorology Earth System Model MPI-ESM-LR. RCP 8.5",
            "1970","2098","3, 4","RADIATIONCOMPUTATION = F"},
        {"climate472_476","A European community Earth-System Model EC-EARTH. RCP 4.5",
            "1970","2098","3, 4","RADIATIONCOMPUTATION = F"},
        {"climate472_474","A European community Earth-System Model EC-EARTH. RCP 8.5",
            "1970","2098","3, 4","RADIATIONCOMPUTATION = F"},
        {"climate501_505","Hadley Centre Global Environment Model HadGEM2-ES. RCP 4.5",
            "1970","2098","3, 4","RADIATIONCOMPUTATION = F"},
        {"climate501_503","Hadley Centre Global Environment Model HadGEM2-ES. RCP 8.5",
            "1970","2098","3, 4","RADIATIONCOMPUTATION = F"},
    }; 
    
    /**
     * Pairs of a load file name and its description; every row has both columns.
     */
    public static final String[][] loadScenarios= {
        {"hindcast.000",               "Real monthly time-series"},
        {"noreduction.000",            "No reduction since 1985"},
        {"reconstruction.000",         "Real monthly time-series"},
        {"present.000",                "Extending current loads"},
        {"BSAP.000",                   "BSAP loads"}
    };
    
    /**
     * Positions match the index comments; getBasinName uses its argument as the index here without
     * translation.
     */
    public static final String[] basinName = {
        "Skagerrak",            // 0
        "Northern Kattegat",    // 1
        "Central Kattegat",     // 2
        "Southern Kattegat",    // 3
        "Samsø Belt",           // 4
        "Fehmarn Belt",         // 5
        "Öresund",              // 6
        "Arkona Basin",         // 7 
        "Bornholm Basin",       // 8
        "Gotland Sea",          // 9
        "Bothnian Sea",         //10 
        "Bothnian Bay",         //11
        "Gulf of Riga",         //12
        "Gulf of Finland"       //13
    };
    
    /**
     * Holds the fourteen values 0 to 13 in a permuted order, 11 first and 0 last. getBasinName
     * does not consult it.
     */
    public static final int[] shapeIDs = {11,10,13,12,9,8,7,6,5,4,3,2,1,0}; 
    
    
     
    /**
     * Provides a list of state variables of the model
     *
     * @return a list of the state variables
     */
    static List<TimeDepthMetadata> getPelagicVariables(){
        // A new list is built on each call, so a caller may change it without affecting others.
        // Numbers run 1 to 14 in list order, so number k sits at list position k-1. The fourth
        // argument is a per-variable number whose use lies with TimeDepthMetadata.
        List<TimeDepthMetadata> list= new ArrayList<>();
        list.add(new TimeDepthMetadata(1,  "Salinity",       "PSU",      1.000));
        list.add(new TimeDepthMetadata(2,  "Temperature",    "°C",        1.000));
        list.add(new TimeDepthMetadata(3,  "Oxygen",         "mL/L",      0.700));
        list.add(new TimeDepthMetadata(4,  "Ammonia",        "mmol-N/m3", 0.071));
        list.add(new TimeDepthMetadata(5,  "Nitrate",        "mmol-N/m3", 0.071));
        list.add(new TimeDepthMetadata(6,  "Phosphate",      "mmol-P/m3", 0.032));
        list.add(new TimeDepthMetadata(7,  "Silica",         "mmol-Si/m3",0.036));
        list.add(new TimeDepthMetadata(8,  "N-detritus",     "mg-N/m3",   1.000));
        list.add(new TimeDepthMetadata(9,  "P-detritus",     "mg-P/m3",   1.000));
        list.add(new TimeDepthMetadata(10, "Si-detritus",    "mg-Si/m3",  1.000));
        list.add(new TimeDepthMetadata(11, "Cyanobacteria",  "mg-C/m3",   6.000));
        list.add(new TimeDepthMetadata(12, "Diatoms",        "mg-C/m3",   6.000));
        list.add(new TimeDepthMetadata(13, "Flagellates",    "mg-C/m3",   6.000));
        list.add(new TimeDepthMetadata(14, "Zooplankton",    "mg-C/m3",   6.000));
        return list;
    }

    /**
     * Fourteen positions, as in basinName; positions 1 to 13 hold real file names, so a basin
     * index from 1 upward selects its file. isTimeDepthFile searches this array together with
     * benthicFileName.
     */
    public static final String[] pelagicFileName = {
        "dummy_skagerrak",    // Not used. Assigned for index start from 1
        "all01.dat",
        "all02.dat",
        "all03.dat",
        "all04.dat",
        "all05.dat",
        "all06.dat",
        "all07.dat",
        "bn_all.dat",
        "bp_all.dat",
        "bs_all.dat",
        "bb_all.dat",
        "gr_all.dat",
        "gf_all.dat"
    }; 
   
     /**
     * Provides a list of benthic state variables of the model
     *
     * @return a list of the benthic state variables
     */
    static List<TimeDepthMetadata> getBenthicVariables(){
        // Fresh list per call; numbers 1 to 3 follow list order.
        List<TimeDepthMetadata> list= new ArrayList<>();
        list.add(new TimeDepthMetadata(1, "Benthic N",  "g-N/m2", 0.001));
        list.add(new TimeDepthMetadata(2, "Benthic P",  "g-P/m2", 0.001));
        list.add(new TimeDepthMetadata(3, "Benthic S",  "g-S/m2", 0.001));
        return list;
    }
       
    /**
     * Same fourteen positions as pelagicFileName, with sediment file names in place of the pelagic
     * ones.
     */
    public static final String[] benthicFileName = {
        "dummy_skagerrak",    // Not used. Assigned for index start from 1
        "sed01.dat",
        "sed02.dat",
        "sed03.dat",
        "sed04.dat",
        "sed05.dat",
        "sed06.dat",
        "sed07.dat",
        "bn_sed.dat",
        "bp_sed.dat",
        "bs_sed.dat",
        "bb_sed.dat",
        "gr_sed.dat",
        "gf_sed.dat"
    }; 
    
    
    /**
     * Provides a list of pelagic fluxes variables of the model
     *
     * @return a list of the pelagic fluxes variables
     */
    static List<TimeDepthMetadata> getPelagicFluxes(){
        // Fresh list per call with numbers 1 to 10 in list order; every entry passes 1. as its
        // fourth argument, unlike the state-variable lists.
        List<TimeDepthMetadata> list= new ArrayList<>();
        list.add(new TimeDepthMetadata(1,  "DIN uptake by phytoplankton",       "mg N/m3/d",  1.));
        list.add(new TimeDepthMetadata(2,  "Nitrogen fixation",                 "mg N/m3/d",  1.));
        list.add(new TimeDepthMetadata(3,  "DIP uptake by phytoplankton",       "mg P/m3/d",  1.));
        list.add(new TimeDepthMetadata(4,  "DSi uptake by phytoplankton",       "mg Si/m3/d", 1.));
        list.add(new TimeDepthMetadata(5,  "Pelagic nitrogen regeneration",     "mg N/m3/d",  1.));
        list.add(new TimeDepthMetadata(6,  "Pelagic phosphorus regeneration",   "mg P/m3/d",  1.));
        list.add(new TimeDepthMetadata(7,  "Pelagic silica regeneration",       "mg Si/m3/d", 1.));
        list.add(new TimeDepthMetadata(8,  "Pelagic denitrification",           "mg N/m3/d",  1.));
        list.add(new TimeDepthMetadata(9,  "Pelagic nitrification",             "mg N/m3/d",  1.));
        list.add(new TimeDepthMetadata(10, "Oxygen production-consumption balance","g O2/m3/d",1.));
        return list;
    }

    /**
     * Same fourteen positions as the other file tables, but names are numbered tdpf01 to tdpf13.
     * isTimeDepthFile does not search this array.
     */
    public static final String[] pelagicFluxFileName = {
        "dummy_skagerrak",     // Not used. Assigned for index start from 1
        "tdpf01.dat",
        "tdpf02.dat",
        "tdpf03.dat",
        "tdpf04.dat",
        "tdpf05.dat",
        "tdpf06.dat",
        "tdpf07.dat",
        "tdpf08.dat",
        "tdpf09.dat",
        "tdpf10.dat",
        "tdpf11.dat",
        "tdpf12.dat",
        "tdpf13.dat"
    }; 
    
    /**
     * Provides a list of benthic fluxes variables of the model
     *
     * @return a list of the benthic fluxes variables
     */
    static List<TimeDepthMetadata> getBenthicFluxes(){
        // Numbers 1 to 8 follow list order; as with the pelagic fluxes, every fourth argument is
        // 1.
        List<TimeDepthMetadata> list= new ArrayList<>();
        list.add(new TimeDepthMetadata(1, "DIN outflux from sediments",       "mg N/m2/d", 1.));
        list.add(new TimeDepthMetadata(2, "DIP outflux from sediments",       "mg P/m2/d", 1.));
        list.add(new TimeDepthMetadata(3, "DSi outflux from sediments",       "mg Si/m2/d",1.));
        list.add(new TimeDepthMetadata(4, "Denitrification in sediments",     "mg N/m2/d", 1.));
        list.add(new TimeDepthMetadata(5, "Sediment N mineralization",        "mg N/m2/d", 1.));
        list.add(new TimeDepthMetadata(6, "Sediment P mineralization",        "mg P/m2/d", 1.));
        list.add(new TimeDepthMetadata(7, "P sequesterization",               "mg P/m2/d", 1.));
        list.add(new TimeDepthMetadata(8, "Sediment oxygen consumption",      "g O2/m2/d", 1.));
        return list;
    }
        
    /**
     * Same layout as pelagicFluxFileName with the tdsf prefix; isTimeDepthFile does not search
     * this array either.
     */
    public static final String[] benthicFluxFileName = {
        "dummy_skagerrak",    // Not used. Assigned for index start from 1
        "tdsf01.dat",
        "tdsf02.dat",
        "tdsf03.dat",
        "tdsf04.dat",
        "tdsf05.dat",
        "tdsf06.dat",
        "tdsf07.dat",
        "tdsf08.dat",
        "tdsf09.dat",
        "tdsf10.dat",
        "tdsf11.dat",
        "tdsf12.dat",
        "tdsf13.dat"
    }; 
    

    
    static String getBasinName(int shapeID){
        // Values outside 0 to 13 throw ArrayIndexOutOfBoundsException.
        return basinName[shapeID];
    }
    
    static boolean isTimeDepthFile(String fileName){
        // Builds a combined list of pelagic and benthic names on every call and tests for an
        // exact, case-sensitive match. The placeholder at position 0 appears in both arrays, so
        // its name also returns true, while flux file names return false.
        ArrayList<String> list = new ArrayList<>();
        list.addAll(Arrays.asList(pelagicFileName) );
        list.addAll(Arrays.asList(benthicFileName) );
        return list.contains(fileName);
    }
    
   static boolean  isUUIDlookCorrect(String str) {
        // The 36-character test comes first because UUID.fromString also accepts shorter
        // dash-separated groups; together the two tests require the full 8-4-4-4-12 hex layout. A
        // null argument throws NullPointerException at length().
        boolean res = str.length() == 36;
        if (res) {
            try {
                // The parsed value is discarded; only whether parsing throws matters, and any
                // exception makes the result false.
                UUID.fromString(str);
                res = true;
            } catch (Exception e) {
                res = false;
            }
        }
        return res;
    }
}
