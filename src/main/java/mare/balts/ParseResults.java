package mare.balts;

import java.util.Arrays;
import java.util.Map;

import javax.swing.JOptionPane;

import mare.Global;
import mare.cost.BudgetStuff;

public class ParseResults {

  private static final String[] basinCode = {"BB", "BS", "BP_s", "GF",
                                             "GR", "DS", "KT", "BP_d"};

  private final String[] basinName =
    {
        "Bothnian Bay",
        "Bothnian Sea",
        "Baltic Proper: 0 - 60m",
        "Gulf of Finland",
        "Gulf of Riga",
        "Danish Straits",
        "Kattegat",
        "Baltic Proper: 60m - bottom"
    };
  /**
   * Equals 8. Arrays sized nBasins - 1 cover the first 7 entries, leaving out the last (BP_d).
   */
  public static final int nBasins = basinCode.length;
  private double[] basinArea = new double[nBasins]; // km^2



  private final int nVars = 9;
  private final int nVarsWater = 6;

  /**
   * intFluxesCode, intFluxesName, intFluxesUnit and intFluxesAccuracy are parallel and in the
   * order of the input tokens. The getters hard-code index 15 as the dummy and the last two
   * entries as refractory mineralization, so inserting an entry shifts all of them.
   */
  private final String[] intFluxesCode =
    {
        "DIN uptake",
        "N-fixation",
        "DIP uptake",
        "N recycling",
        "P recycling",
        "N sinking",
        "P sinking",
        "N resuspension",
        "P resuspension",
        "Water denitrification",
        "N mineralization",
        "Benthic denitrification",
        "N release",
        "P mineralization",
        "P retention",
        "dummy",
        "Oxygen consumption",
        "P release",
        "N burial",
        "P burial",
        "N mineralization",
        "P mineralization"
    };

  private final String[] intFluxesName =
    {
      "Nitrogen equivalent of the net primary production", // NPP
      "Nitrogen fixation by cyanobacteria",                // NN_fix
      "DIP uptake supporting nitrogen assimilation by autotrophs",   // PN_fix
      "Pelagic recycling of nitrogen",                     // RN
      "Pelagic recycling of phosphorus",                   // RP
      "Sedimentation of nitrogen",                         // SN
      "Sedimentation of phosphorus",                       // SP
      "N transfer from surface sediments to deep waters",  // RN_bg
      "P transfer from surface sediments to deep waters",  // RP_bg
      "Denitrification in deep waters",                          // DN
      "Mineralization of benthic nitrogen",                // RN_bot
      "Denitrification in sediments",                             // DN_bot
      "Release of DIN from sediments into water",          // RDIN
      "Mineralization of benthic phosphorus",              // RP_bot
      "Sequestration of phosphorus in oxic sediments",           // binding
      "This is something!",
      "Oxygen demand by pelagic recycling and benthic mineralization", // oxydep
      "Release of DIP from sediments into water",          // RDIP
      "Permanent burial of benthic nitrogen",              // BN_bot
      "Permanent burial of benthic phosphorus",            // BP_bot
      "Mineralisation of refractory organic nitrogen",
      "Mineralisation of refractory organic phosphorus"
    };
  private final String[] intFluxesUnit =
    {
      "[10^3 ton/year]",  // NPP
      "[10^3 ton/year]",  // NN_fix
      "[10^3 ton/year]",  // PN_fix
      "[10^3 ton/year]",  // RN
      "[10^3 ton/year]",  // RP
      "[10^3 ton/year]",  // SN
      "[10^3 ton/year]",  // SP
      "[10^3 ton/year]",  // RN_bg
      "[10^3 ton/year]",  // RP_bg
      "[10^3 ton/year]",  // DN
      "[10^3 ton/year]",  // RN_bot
      "[10^3 ton/year]",  // DN_bot
      "[10^3 ton/year]",  // RDIN
      "[10^3 ton/year]",  // RP_bot
      "[10^3 ton/year]",  // binding
      " ",
      "[10^6 ton/year]",  // oxydep
      "[10^3 ton/year]",  // RDIP
      "[10^3 ton/year]",  // BN_bot
      "[10^3 ton/year]",   // BP_bot
      "[10^3 ton/year]",
      "[10^3 ton/year]"
    };
  private final int[] intFluxesAccuracy =
    {
      0, // NPP
      0, // NN_fix
      0, // PN_fix
      0, // RN
      0, // RP
      0, // SN
      0, // SP
      0, // RN_bg
      0, // RP_bg
      0, // DN
      0, // RN_bot
      0, // DN_bot
      0, // RDIN
      0, // RP_bot
      0, // binding
      0, // dummy
      0, // oxydep
      0, // RDIP
      0, // BN_bot
      0,  // BP_bot
      0,
      0
    };
  private final int nIntFluxes = intFluxesCode.length;



  /**
   * the first index specifies a basin;
   * the second one is from <code>0</code> to <code>{@link #nVars} - 1</code>
   */
  private double[][] variables = new double[nBasins][nVars];

  /**
   * the first index specifies a basin;
   * the second - an internal flux
   */
  private double[][] intFluxes = new double[nBasins][nIntFluxes];

  /**
   * the 1st index specifies a water variable (labile organic N, stable organic N,
   * inorganic N, labile organic P, stable organic P, inorganic P);
   * the 2nd one specifies a source basin, the 3rd one a sink basin
   */
  private double[][][] fluxes = new double[nVarsWater][nBasins - 1][nBasins - 1];



  private String[] deepWaterPropsName =
    {
      "Mixing",
      "Upwelling",
      "Inflow"
    };
  /**
   * the 1st index specifies a deep-water property (see {@link #deepWaterPropsName});
   * the 2nd one specifies a variable (see {@link #getDeepWaterVarCode()});
   * it consists of six input variables and one output
   */
  private double[][] deepWaterProps = new double[deepWaterPropsName.length][nVars];

  /**
   * Six water variables in the same order as the first index of fluxes.
   */
  private double[] fluxesToSK = new double[nVarsWater]; // see 'this.fluxes'

  /**
   * [nutrient; Balts region] where <code>nutrient</code> = 0 for nitrogen
   * and 1 for phosphorus
   */
  private double[][] landLoads = new double[2][nBasins - 1];

  /**
   * Parsed for the 7 surface regions and printed only in test mode; the transparency shown to
   * users is recomputed in getVariables().
   */
  private double[] baltsTransparency = new double[nBasins - 1];

  private int[] halfLifeTime = new int[nBasins - 1];

  private int year;
  private boolean isParsed = false;
  private boolean isExpertMode = false;

  /**
   * Sized from Global tables, so the number of fish tokens expected depends on them.
   */
  private double[][] fishResults = new double[Global.regionCode.length][Global.fishStanza.length];

  /**
   * Returns a model calendar's year. If {@link #isParsed} is <code>false</code>
   * returns 0
   */
  public int getYear() {
    // Stays 0 until a parse succeeds.
    return year;
  }


  /**
   * Returns values of fluxes to SK.
   *
   * <p>If expert mode returns: [total nitrogen; total phosphorus;
   * labile organic nitrogen; stable organic nitrogen; inorganic nitrogen;
   * labile organic phosphorus; stable organic phosphorus; inorganic phosphorus].
   * Otherwise does: [total nitrogen; total phosphorus]</p>
   */
  public double[] getFluxesToSK() {
    double[] res = null;
    if (isParsed) {
      // Length follows getFluxCode(): 2 totals normally, 8 in expert mode. Both totals are filled
      // first in either mode.
      res = new double[getFluxCode().length];
      res[0] = fluxesToSK[0] + fluxesToSK[1] + fluxesToSK[2];
      res[1] = fluxesToSK[3] + fluxesToSK[4] + fluxesToSK[5];
      if (isExpertMode) {
        res[2] = fluxesToSK[0];
        res[3] = fluxesToSK[1];
        res[4] = fluxesToSK[2];
        res[5] = fluxesToSK[3];
        res[6] = fluxesToSK[4];
        res[7] = fluxesToSK[5];
      }
    }
    return res;
  }


  public String[] getIntFluxesCode() {
    // Positions must match the columns filled in the non-expert branch of getIntFluxes(): 0
    // production, 1 half life, 2 N-fixation, 3 denitrification.
    String[] stCodes = {"Primary production", "Half life", "N-fixation", "Denitrification"};
    String[] res = null;
    if (isExpertMode) {
      // Must mirror getIntFluxes(): skip the dummy at index 15 and leave out the last two
      // refractory entries, whose values are folded into recycling.
      res = new String[intFluxesCode.length - 3];
      System.arraycopy(intFluxesCode, 0, res, 0, 15);
      System.arraycopy(intFluxesCode, 16, res, 15, res.length - 15);
    } else {
      res = stCodes;
    }
    return res;
  }


  public String[] getIntFluxesName() {
    String[] stNames = {"Primary production", "Time needed to reach \"half steady-state\"", "Nitrogen fixation", "Denitrification"};
    String[] res = null;
    if (isExpertMode) {
      res = new String[intFluxesName.length - 3];
      System.arraycopy(intFluxesName, 0, res, 0, 15);
      System.arraycopy(intFluxesName, 16, res, 15, res.length - 15);
    } else {
      res = stNames;
    }
    return res;
  }


  public String[] getIntFluxesUnit() {
    String[] stUnit = {"[g C/m^2/year]", "[year]", "[10^3 ton/year]", "[10^3 ton/year]"};
    String[] res = null;
    if (isExpertMode) {
      res = new String[intFluxesUnit.length - 3];
      System.arraycopy(intFluxesUnit, 0, res, 0, 15);
      System.arraycopy(intFluxesUnit, 16, res, 15, res.length - 15);
    } else {
      res = stUnit;
    }
    return res;
  }


  public int[] getIntFluxesAccuracy() {
    int[] accuracy = {0, 0, 0, 0};
    int[] res = null;
    if (isExpertMode) {
      res = new int[intFluxesAccuracy.length - 3];
      System.arraycopy(intFluxesAccuracy, 0, res, 0, 15);
      System.arraycopy(intFluxesAccuracy, 16, res, 15, res.length - 15);
    } else {
      res = accuracy;
    }
    return res;
  }


  public double[][] getIntFluxes() {
    double[][] res = null;
    if (isParsed) {
      if (isExpertMode) {
        int nVar = getIntFluxesCode().length;
        res = new double[nBasins][nVar];
        for (int i = 0; i < nBasins; i++) {
          // Expert layout drops three source columns. Columns 0..14 are copied as they are, the
          // dummy at 15 is skipped, and 16..19 shift to 15..18. The last two refractory columns
          // are not copied but are added below, so 22 - 3 = 19 columns, matching
          // getIntFluxesCode().
          System.arraycopy(intFluxes[i], 0, res[i], 0, 15);
          System.arraycopy(intFluxes[i], 16, res[i], 15, res[i].length - 15); // skip the dummy flux
          // add the refractory mineralization to the pelagic recycling
          res[i][3] += intFluxes[i][nIntFluxes - 2];
          res[i][4] += intFluxes[i][nIntFluxes - 1];
        }
      } else {
        int nVar = getIntFluxesCode().length;
        res = new double[nBasins - 1][nVar];
        // Non-expert output has 7 rows. The deep Baltic Proper row (index 7) is never a row of its
        // own; it is merged into row 2.
        int iBP_b = nBasins - 1;

        for (int i = 0; i < iBP_b; i++) {
          // Column 1 is the half-life time, taken directly by region index 0..6 from the parsed
          // ints.
          res[i][1] = getHalfLifeTime()[i];
          if (i == 2) {
            // aggregate BP_s and BP_d to BP
            res[i][0] = 1e3 * (intFluxes[i][0] + intFluxes[i][1] + intFluxes[iBP_b][0] + intFluxes[iBP_b][1]) * 6. / (basinArea[i] + basinArea[iBP_b]);
            res[i][2] = intFluxes[i][1] + intFluxes[iBP_b][1];
            // Denitrification shown to users is water (column 9) plus benthic (column 11).
            res[i][3] = intFluxes[i][11] + intFluxes[i][9] + intFluxes[iBP_b][11] + intFluxes[iBP_b][9];
          } else {
            res[i][0] = 1e3 * (intFluxes[i][0] + intFluxes[i][1]) * 6. / basinArea[i];
            res[i][2] = intFluxes[i][1];
            res[i][3] = intFluxes[i][11] + intFluxes[i][9];
          }

        }
      }
    }
    return res;
  }


  public String[] getFluxCode() {
    String[] code = getVarCode();
    // Non-expert: 3 codes become 2 (Total N, Total P; Transparency dropped). Expert: 11 become 8,
    // namely the two totals plus codes 3..8, with Transparency and both benthic entries dropped.
    String[] res = new String[isExpertMode ? code.length - 3 : code.length - 1];
    System.arraycopy(code, 0, res, 0, 2);
    if (isExpertMode) {
      System.arraycopy(code, 3, res, 2, code.length - 5);
    }
    return res;
  }


  public String[] getFluxName() {
    String[] name = getVarName();
    String[] res = new String[isExpertMode ? name.length - 3 : name.length - 1];
    System.arraycopy(name, 0, res, 0, 2);
    if (isExpertMode) {
      System.arraycopy(name, 3, res, 2, name.length - 5);
    }
    return res;
  }


  public String[] getFluxUnit() {
    String[] str = getFluxName();
    int n = str.length;
    String[] res = new String[n];
    Arrays.fill(res, "[ton/year]");
    return res;
  }


  /**
   * If expert mode returns:<ul>
   * <li>[0] - total nitrogen flux (labile organic + stable organic +
   * inorganic nitrogen);</li>
   * <li>[1] - total phosphorus flux (labile organic + stable organic +
   * inorganic phosphorus);</li>
   * <li>[2] - labile organic nitrogen flux;</li>
   * <li>[3] - stable organic nitrogen flux;</li>
   * <li>[4] - inorganic nitrogen flux;</li>
   * <li>[5] - labile organic phosphorus flux;</li>
   * <li>[6] - stable organic phosphorus flux;</li>
   * <li>[7] - inorganic phosphorus flux.</li></ul>
   *
   * Otherwise returns:<ul>
   * <li>[0] - array that contains total nitrogen fluxes between regions;</li>
   * <li>[1] - array that contains total phosphorus fluxes between regions.</li></ul>
   *
   * @return an <code>array[i><code>[j]</code><code>[k]</code></code>, where:
   * <ul><li><code>i</code> labels a variable (see {@link #getFluxCode()})</li>
   * <li><code>j</code> labels a source region</li>
   * <li><code>k</code> labels a sink region</li>
   * </ul>
   */
  public double[][][] getFluxes() {
    double[][][] res = null;
    if (isParsed) {
      int nVar = getFluxCode().length;
      res = new double[nVar][nBasins - 1][nBasins - 1];
      for (int i = 0; i < nBasins - 1; i++) { // source basins
        for (int j = 0; j < nBasins - 1; j++) { // sink basins
          // Water flux variables 0..2 are the nitrogen components and 3..5 the phosphorus ones, in
          // the order of the input tokens.
          res[0][i][j] = fluxes[0][i][j] + fluxes[1][i][j] + fluxes[2][i][j];
          res[1][i][j] = fluxes[3][i][j] + fluxes[4][i][j] + fluxes[5][i][j];
          if (isExpertMode) {
            // nitrogen components
            res[2][i][j] = fluxes[0][i][j];
            res[3][i][j] = fluxes[1][i][j];
            res[4][i][j] = fluxes[2][i][j];
            // phosphorus components
            res[5][i][j] = fluxes[3][i][j];
            res[6][i][j] = fluxes[4][i][j];
            res[7][i][j] = fluxes[5][i][j];
          }
        }
      }
    }
    return res;
  }


  /**
   * Returns all variable codes in mounding order.
   * If expert mode returns: [Total N; Total P; Transparency; Labile organic N;
   * Stable organic N; Inorganic N; Labile organic P; Stable organic P;
   * Inorganic P; Bentic N; Bentic P].
   * Otherwise does: [Total N, Total P, Transparency] <p>
   */
  public String[] getVarCode() {
      // The first three codes are the ones shown outside expert mode; the other getters rely on
      // this order.
      int nPublic = 3;
    String[] code =
      {"Total N",
       "Total P",
       "Transparency",
       "Labile organic N",
       "Stable organic N",
       "Inorganic N",
       "Labile organic P",
       "Stable organic P",
       "Inorganic P",
       "Bentic N",
       "Bentic P"
      };
    String[] res = new String[isExpertMode ? code.length : nPublic];
    System.arraycopy(code, 0, res, 0, res.length);
    return res;
  }


  /**
   * Returns full variable names in mounding order.
   * If expert mode returns: [Total nitrogen; Total phosphorus; Transparency;
   * Labile organic nitrogen; Stable organic nitrogen; Dissolved inorganic
   * nitrogen; Labile organic phosphorus; Stable organic phosphorus; Dissolved
   * inorganic phosphorus; Benthic nitrogen; Benthic phosphorus].
   * Otherwise does: [Total nitrogen; Total phosphorus; Transparency] <p>
   */
  public String[] getVarName() {
    String[] name =
      {
          "Total nitrogen",
          "Total phosphorus",
          "Transparency",
          "Labile organic nitrogen",
          "Stable organic nitrogen",
          "Dissolved inorganic nitrogen",
          "Labile organic phosphorus",
          "Stable organic phosphorus",
          "Dissolved inorganic phosphorus",
          "Benthic nitrogen",
          "Benthic phosphorus"
      };
    // Length follows getVarCode(), so all these tables must keep the same order.
    String[] res = new String[getVarCode().length];
    System.arraycopy(name, 0, res, 0, res.length);
    return res;
  }


  /**
   * If expert mode returns: [&micro;mol/l; &micro;mol/l; m (with a note on
   * transparency as a function of N and of P and the HELCOM targets);
   * &micro;mol/l; &micro;mol/l; &micro;mol/l; &micro;mol/l;
   * &micro;mol/l; &micro;mol/l; mmol/m<sup>2</sup>; mmol/m<sup>2</sup>].
   * Otherwise does: [&micro;mol/l; &micro;mol/l; m (with the same note)].
   */
  public String[] getVarUnit() {
    String[] unit =
      {
       "[\u00b5mol/l]",
       "[\u00b5mol/l]",
       "[m]. Plain number - transparency as a function of N, bold - of <b>P</b>. Numbers on the left are HELCOM targets (summertime)",
       "[\u00b5mol/l]",
       "[\u00b5mol/l]",
       "[\u00b5mol/l]",
       "[\u00b5mol/l]",
       "[\u00b5mol/l]",
       "[\u00b5mol/l]",
       "[mmol/m^2]",
       "[mmol/m^2]"
      };
    String[] res = new String[getVarCode().length];
    System.arraycopy(unit, 0, res, 0, res.length);
    return res;
  }


  /**
   * Returns all variable numerical accuracy in mounding order.
   * If expert mode returns:
   * [1; 1; 1; 2; 2; 2; 2; 2; 2; 0; 0].
   * Otherwise does: [1; 1; 1].
   */
  public int[] getVarAccuracy() {
    int[] accuracy =
      {
      1, // Total nitrogen
      1, // Total phosphorus
      1, // Transparency
      2, // Labile organic nitrogen
      2, // Stable organic nitrogen
      2, // Dissolved inorganic nitrogen
      2, // Labile organic phosphorus
      2, // Stable organic phosphorus
      2, // Dissolved inorganic phosphorus
      0, // Benthic nitrogen
      0  // Benthic phosphorus
      };
    int[] res = new int[getVarCode().length];
    System.arraycopy(accuracy, 0, res, 0, res.length);
    return res;
  }


  /**
   * Returns the 2 dim. array of variables (its 1st dim.
   * is [region]) in mounding order. If expert mode the order is
   * [&micro;mol/l; &micro;mol/l; m; &micro;mol/l; &micro;mol/l;
   * &micro;mol/l; &micro;mol/l; &micro;mol/l; &micro;mol/l;
   * mmol/m<sup>2</sup>; mmol/m<sup>2</sup>]. Otherwise does:
   * [&micro;mol/l; &micro;mol/l; m]. <p>
   */
  public double[][] getVariables() {
    double atomicWeight_N = 14.0;
    double atomicWeight_P = 31.0;
    double[][] res = null;

    if (isParsed) {
      res = new double[nBasins][getVarCode().length];
      boolean isSecchiFine = true;
      for (int i = 0; i < nBasins; i++) {
        // The components are divided by the atomic weight to give µmol/l. Example: an N sum of 140
        // gives 10.
        res[i][0] = (variables[i][0] + variables[i][1] + variables[i][2]) / atomicWeight_N;
        res[i][1] = (variables[i][3] + variables[i][4] + variables[i][5]) / atomicWeight_P;

        if (i < nBasins - 1) {
          // Transparency is computed only for the 7 surface regions; the deep Baltic Proper row
          // gets 0.
          Map<String, Double> map = BudgetStuff.calcBothTransparencies(i, res[i][0], res[i][1]);
          double trans_N = map.get("N_Transparency");
          double trans_P = map.get("P_Transparency");
          double secchi = Math.max(trans_N, trans_P);
          // One out-of-range region makes the whole check fail. A NaN secchi fails too, because
          // both comparisons are false.
          isSecchiFine = isSecchiFine && (secchi > 0) && (secchi < BudgetStuff.getMaxTransparency(i));
          res[i][2] = secchi;
          if (Global.isTestMode) {
            System.out.printf("mare.balts.ParseResults: region=%5d secchi=%7.2f, baltsSecchi=%7.2f%n", i, secchi, baltsTransparency[i]);
          }
        } else {
          res[i][2] = 0.0D;
        }


        if (isExpertMode) {
          res[i][3] = variables[i][0] / atomicWeight_N;
          res[i][4] = variables[i][1] / atomicWeight_N;
          res[i][5] = variables[i][2] / atomicWeight_N;

          res[i][6] = variables[i][3] / atomicWeight_P;
          res[i][7] = variables[i][4] / atomicWeight_P;
          res[i][8] = variables[i][5] / atomicWeight_P;

          // Benthic values are multiplied by 1e3 before the division to give mmol/m^2. Example:
          // 1.4 for N gives 100.
          res[i][9] = 1e3 * variables[i][7] / atomicWeight_N;
          res[i][10] = 1e3 * variables[i][8] / atomicWeight_P;
        }
      }
      // A single warning is shown after the loop, not one per region. It appears on every call,
      // including those made through getVarForMap().
      if (!isSecchiFine) {
        JOptionPane.showMessageDialog(Global.mainFrame,
                                      "Transparency is out of bounds",
                                      "",
                                      JOptionPane.WARNING_MESSAGE);
      }
    }
    return res;
  }


  /**
   * see {@link #fishResults}
   */
  public double[][] getFishBiomass() {
    double[][] res = null;
    if (isParsed) {
      // Returns the internal array itself, so changes by the caller change this object.
      res = fishResults;
    }
    return res;
  }


  /**
   * String[] of all var. codes (vars +  their fluxes and balances)
   */
  public String[] getVarCodeForMap() {
    String[] varCodes = getVarCode(); // codes of vars
    String[] intFluxCodes = getIntFluxesCode(); // codes of fluxes
    int nVars = varCodes.length, nIntFluxes = intFluxCodes.length;
    String[] res = new String[nVars + nIntFluxes];
    for (int i = 0; i < nVars + nIntFluxes; i++) {
      res[i] = new String(i < nVars ? varCodes[i] : intFluxCodes[i - nVars]);
    }
    return res;
  }


  /**
   * String[] of all var. names (vars + thier fluxes and balances)
   */
  public String[] getVarNameForMap() {
    String[] varName = getVarName(); // names of vars
    String[] intFluxName = getIntFluxesName(); // names of fluxes
    int nVars = varName.length, nIntFluxes = intFluxName.length;
    String[] res = new String[nVars + nIntFluxes];
    for (int i = 0; i < nVars + nIntFluxes; i++) {
      res[i] = new String(i < nVars ? varName[i] : intFluxName[i - nVars]);
    }
    return res;
  }


  /**
   * String[] of all var. units (vars + thier fluxes and balances)
   */
  public String[] getVarUnitForMap() {
    String[] varUnit = getVarUnit(); // units of vars
    String[] intFluxUnit = getIntFluxesUnit(); // units of fluxes
    // Replaces the long transparency note with the bare unit. This changes only the fresh array
    // that getVarUnit() builds on each call.
    varUnit[2] = "[m]";
    int nVars = varUnit.length, nIntFluxes = intFluxUnit.length;
    String[] res = new String[nVars + nIntFluxes];
    for (int i = 0; i < nVars + nIntFluxes; i++) {
      res[i] = new String(i < nVars ? varUnit[i] : intFluxUnit[i - nVars]);
    }
    return res;
  }


  /**
   * String[] of all var. accuracy (vars + thier fluxes and balances)
   */
  public int[] getVarAccuracyForMap() {
    int[] varAccuracy = getVarAccuracy(); // accuracy of vars
    int[] intFluxAccuracy = getIntFluxesAccuracy(); // accuracy of fluxes
    int nVars = varAccuracy.length, nIntFluxes = intFluxAccuracy.length;
    int[] res = new int[nVars + nIntFluxes];
    for (int i = 0; i < nVars + nIntFluxes; i++) {
      res[i] = i < nVars ? varAccuracy[i] : intFluxAccuracy[i - nVars];
    }
    return res;
  }


  /**
   * 2-dim. array <code>[var][region]</code> (vars + thier fluxes and balances)
   */
  public double[][] getVarForMap() {
    // Requires parsed results; otherwise getVariables() returns null and vars[0] throws. Only the
    // first 7 rows of both sources are used, so the eighth row of variables, and of expert-mode
    // fluxes, never reaches the map.
    int nRegions = basinArea.length - 1;
    double[][] vars = getVariables();
    int nVars = vars[0].length;
    double[][] intFluxes = getIntFluxes();
    int nIntFluxes = intFluxes[0].length;
    double[][] res = new double[nVars + nIntFluxes][nRegions];
    for (int region = 0; region < nRegions; region++) {
      for (int i = 0; i < nVars + nIntFluxes; i++) {
        res[i][region] = i < nVars ? vars[region][i] : intFluxes[region][i - nVars];
      }
    }
    return res;
  }


  public ParseResults(boolean isExpertMode) {
    this.isExpertMode = isExpertMode;
  }


  /**
   * A null string leaves the object unparsed, and expert mode stays false.
   */
  public ParseResults(String results) {
    if (results != null) {
      readVariables(results);
    }
  }


  public ParseResults(String results, boolean isExpertMode) {
    // Parsing happens before the mode is set, which is fine because the mode affects only the
    // getters.
    this(results);
    setExpertMode(isExpertMode);
  }


  /**
   * Tokens are read strictly in this order, separated by any whitespace: year, variables, internal
   * fluxes, water fluxes, deep-water properties, fluxes to SK, areas, land loads, transparency,
   * half-life times, fish results. With 8 basins and 22 internal fluxes, the fixed part is
   * 1+72+176+294+21+6+8+14+7+7 = 606 tokens, then regionCode.length * fishStanza.length fish
   * values. Extra trailing tokens are ignored.
   */
  private void readVariables(String results) {
    String[] res = results.trim().split("\\s+");

    // read model year
    int iRes = 0;
    year = Integer.valueOf(res[iRes++]);

    // read 9 variables by 8 basins
    for (int var = 0; var < nVars; var++) {
      for (int basin = 0; basin < nBasins; basin++) {
        variables[basin][var] = Double.valueOf(res[iRes++]);
      }
    }

    // read internal fluxes
    for (int var = 0; var < nIntFluxes; var++) {
      for (int basin = 0; basin < nBasins; basin++) {
        intFluxes[basin][var] = Double.valueOf(res[iRes++]);
      }
    }

    // read water variables fluxes
    for (int var = 0; var < nVarsWater; var++) {
      for (int i = 0; i < nBasins - 1; i++) {
        for (int j = 0; j < nBasins - 1; j++) {
          fluxes[var][i][j] = Double.valueOf(res[iRes++]);
        }
      }
    }

    // read deep waters features: [Mixing; Upwelling; Inflow]
    for (int var = 0; var < nVars - 2; var++) { // no hidden sediment vars.
      deepWaterProps[0][var] = Double.valueOf(res[iRes++]);
      deepWaterProps[1][var] = Double.valueOf(res[iRes++]);
      deepWaterProps[2][var] = Double.valueOf(res[iRes++]);
    }

    // read fluxes to SK
    for (int var = 0; var < nVarsWater; var++) {
      fluxesToSK[var] = Double.valueOf(res[iRes++]);
    }

    // read the Balts sub-regions areas
    for (int i = 0; i < nBasins; i++) {
      basinArea[i] = Double.valueOf(res[iRes++]);
    }

    // read nutrient loads from land into the considered Balts regions
    for (int i = 0; i < nBasins - 1; i++) {
      landLoads[0][i] = Double.parseDouble(res[iRes++]);
    }
    for (int i = 0; i < nBasins - 1; i++) {
      landLoads[1][i] = Double.parseDouble(res[iRes++]);
    }

    // read transparency from the Balts model
    for (int basin = 0; basin < nBasins - 1; basin++) {
      baltsTransparency[basin] = Double.parseDouble(res[iRes++]);
    }

    // read half life time from the Balts model
    for (int basin = 0; basin < nBasins - 1; basin++) {
      // Parsed as int, so a token with a decimal part throws NumberFormatException.
      halfLifeTime[basin] = Integer.parseInt(res[iRes++]);
    }

    // read fish results
    for (int basin = 0; basin < Global.regionCode.length; basin++) {
      for (int stanza = 0; stanza < Global.fishStanza.length; stanza++) {
        fishResults[basin][stanza] = Double.parseDouble(res[iRes++]);
      }
    }

    if (Global.isTestMode) {
      System.out.printf("mare.balts.ParseResults: fishResults %n     ");
      for (int stanza = 0; stanza < Global.fishStanza.length; stanza++) {
        System.out.printf("%7s ", Global.fishStanza[stanza][1]);
      }
      System.out.println();
      for (int basin = 0; basin < Global.regionCode.length; basin++) {
        System.out.printf("%4s ", Global.regionCode[basin]);
        for (int stanza = 0; stanza < Global.fishStanza.length; stanza++) {
          System.out.printf("%7.2f ", fishResults[basin][stanza]);
        }
        System.out.println();
      }
    }

    // Set only after every token was read; a short or non-numeric string throws before this, so
    // isParsed stays false.
    isParsed = true;
  }


  public String[] getBasinName() {
    return basinName;
  }


  public double[] getBasinArea() {
    return basinArea;
  }


  public String[] getDeepWaterPropsName() {
    return deepWaterPropsName;
  }


  /**
   * If expert mode returns:
   * <ul>
   * <li>[0] Nitrogen</li>
   * <li>[1] Phosphorus</li>
   * <li>[2] Labile organic nitrogen</li>
   * <li>[3] Stable organic nitrogen</li>
   * <li>[4] Inorganic nitrogen</li>
   * <li>[5] Labile organic phosphorus</li>
   * <li>[6] Stable organic phosphorus</li>
   * <li>[7] Inorganic phosphorus</li>
   * <li>[8] Oxygen</li>
   * </ul>
   * Otherwise does:
   * <ul>
   * <li>[0] Nitrogen</li>
   * <li>[1] Phosphorus</li>
   * <li>[2] Oxygen</li>
   * </ul>
   *
   * @return an <code>array[i><code>[j]</code></code>, where:
   * <ul><li><code>i</code> labels a kind of deep-water property (see
   * {@link #getDeepWaterPropsName()});</li>
   * <li><code>j</code> labels a variable (see
   * {@link #getDeepWaterVarCode()}).</li>
   * </ul>
   */
  public double[][] getDeepWaterProps() {
    double[][] res = null;
    if (isParsed) {
      int nRow = getDeepWaterPropsName().length;
      int nCol = getDeepWaterVarCode().length;
      res = new double[nRow][nCol];
      for (int i = 0; i < nRow; i++) {
        // for total nitrogen and phosphorus
        res[i][0] = deepWaterProps[i][0] + deepWaterProps[i][1] + deepWaterProps[i][2];
        res[i][1] = deepWaterProps[i][3] + deepWaterProps[i][4] + deepWaterProps[i][5];
        if (isExpertMode) {
          res[i][2] = deepWaterProps[i][0];
          res[i][3] = deepWaterProps[i][1];
          res[i][4] = deepWaterProps[i][2];
          res[i][5] = deepWaterProps[i][3];
          res[i][6] = deepWaterProps[i][4];
          res[i][7] = deepWaterProps[i][5];
        }
        // Oxygen is input variable 6 and always goes to the last column, whatever the mode.
        res[i][nCol - 1] = deepWaterProps[i][6];
      }
    }
    return res;
  }


  /**
   * Returns vars. code in the following order: [total nitrogen; total
   * phosphorus; oxygen]
   */
  public String[] getDeepWaterVarCode() {
    String[] code = getVarCode();
    // Same selection as getFluxCode() with Oxygen appended: 3 entries in normal mode, 9 in expert
    // mode.
    String[] res = new String[isExpertMode ? code.length - 3 + 1 : code.length - 1 + 1];
    System.arraycopy(code, 0, res, 0, 2);
    if (isExpertMode) {
      System.arraycopy(code, 3, res, 2, code.length - 5);
    }
    res[res.length - 1] = "Oxygen";
    return res;
  }


  /**
   * Returns vars. name in the following order: [total nitrogen; total
   * phosphorus; oxygen]
   */
  public String[] getDeepWaterVarName() {
    String[] name = getVarName();
    String[] res = new String[isExpertMode ? name.length - 3 + 1 : name.length - 1 + 1];
    System.arraycopy(name, 0, res, 0, 2);
    if (isExpertMode) {
      System.arraycopy(name, 3, res, 2, name.length - 5);
    }
    res[res.length - 1] = "Oxygen";
    return res;
  }


  /**
   * Returns vars. units in order: [nitrogen; phosphorus; oxygen]
   */
  public String[] getDeepWaterVarUnit() {
    String[] res = new String[getDeepWaterVarName().length];
    Arrays.fill(res, "[ton/year]");
    // Only the oxygen column uses a different scale from the nutrient columns.
    res[res.length - 1] = "[10^3 ton/year]";
    return res;
  }


  public void setExpertMode(boolean isExpertMode) {
    this.isExpertMode = isExpertMode;
  }


  /**
   * Determines the bottom oxygen concentration.
   */
  public double getBottomOxygen() {
    // Row 7 is the deep Baltic Proper layer, column 6 its oxygen variable. isParsed is not
    // checked, so this returns 0 before a parse.
    int bp_b = basinCode.length - 1, o2 = 6;
    return variables[bp_b][o2];
  }


  /**
   * @param nutrient either 0 for nitrogen from the land or 1 
   *        for phosphorus from the land 
   * @return <code>double[nBasins - 1]</code>
   */
  public double[] getLandLoads(final int nutrient) {
    // nutrient must be 0 or 1, otherwise an ArrayIndexOutOfBoundsException is thrown. The internal
    // row is returned, not a copy.
    return landLoads[nutrient];
  }


  /**
   * Returns the internal array; getIntFluxes() reads it directly.
   */
  public int[] getHalfLifeTime() {
    return halfLifeTime;
  }
}
