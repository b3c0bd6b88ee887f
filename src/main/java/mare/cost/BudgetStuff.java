package mare.cost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

import mare.Global;
import mare.Utilities;

/**
 * Each basin can get its own transparency rule.
 */
public class BudgetStuff
{
  public static final String N_Transparency = "N_Transparency";
  public static final String P_Transparency = "P_Transparency";
  public static final int NITROGEN = 0;
  public static final int PHOSPHORUS = 1;
  /**
   * Basin indices are looked up once, when the class loads. The per-basin arrays below are ordered
   * 0 Bothnian Bay to 6 Kattegat, and calcBudgets uses the literal indices 0..6, so the lookup
   * must return exactly that order.
   */
  static int BB = Utilities.getIndexForBasinCode("BB");
  static int BS = Utilities.getIndexForBasinCode("BS");
  static int BP = Utilities.getIndexForBasinCode("BP");
  static int GF = Utilities.getIndexForBasinCode("GF");
  static int GR = Utilities.getIndexForBasinCode("GR");
  static int DS = Utilities.getIndexForBasinCode("DS");
  static int KT = Utilities.getIndexForBasinCode("KT");

  //Linear relations between spring/summer nutrient concentration and transparency
  static final double[][] transparency_A = {
      {
      -0.720, -14.02}, //0: Bothnian Bay
      {
      -0.44, -9.6}, //1: Bothnian Sea
      {
      -0.64, -10.87}, //2: Baltic Proper
      {
      -0.30, -2.28}, //3: Gulf of Finland
      {
      -0.10, -1.75}, //4: Gulf of Riga
      {
      -0.60, -8.71}, //5: Danish Straits
      {
      -0.55, -9.33} //6: Kattegat
  };
  /**
   * Linear rule: Secchi = A * conc + B, with column 0 for nitrogen and 1 for phosphorus. Example
   * for Bothnian Bay on phosphorus: -14.02 * 0.3 + 9.11 = 4.90 m.
   */
  static final double[][] transparency_B = {
      {
      18.9, 9.11}, //0: Bothnian Bay
      {
      14.0, 9.96}, //1: Bothnian Sea
      {
      21.2, 14.96}, //2: Baltic Proper
      {
      12.3, 6.74}, //3: Gulf of Finland
      {
      6.6, 5.03}, //4: Gulf of Riga
      {
      20.3, 13.56}, //5: Danish Straits
      {
      17.6, 13.38} //6: Kattegat
  };

  //Loglinear relations of spring/summer concentration and transparency.
  //log10(SECCHI) = A log10( CONC ) + B
  //SECCHI = 10^B * CONC ^ A
  //CONC = [ SECCHI / 10^B ]^( 1/A )
  static final double[][] loglog_A = {
      {
      -1.5, -.7}, //0: Bothnian Bay
      {
      -1.5, -.7}, //1: Bothnian Sea
      {
      -1.5, -.7}, //2: Baltic Proper
      {
      -1.5, -.7}, //3: Gulf of Finland
      {
      -1.5, -.7}, //4: Gulf of Riga
      {
      -1.5, -.7}, //5: Danish Straits
      {
      -1.5, -.7} //6: Kattegat
  };
  /**
   * Example for Bothnian Sea on nitrogen: 10^(-1.5 * log10(20) + 2.70) = 10^0.7485, about 5.6 m.
   */
  static final double[][] loglog_B = {
      {
      2.70, .30}, //0: Bothnian Bay
      {
      2.70, .60}, //1: Bothnian Sea
      {
      2.80, .70}, //2: Baltic Proper
      {
      2.7, .6}, //3: Gulf of Finland
      {
      2.8, .5}, //4: Gulf of Riga
      {
      2.8, .7}, //5: Danish Straits
      {
      2.8, .7} //6: Kattegat
  };

  //Which nutrient controls the light penetration in each subbasin?
  public static int[] transparencyNutrient = {1, 0, 0, 0, 0, 0, 0};

  //If false, use linear rules.
  public static boolean loglogTransparency = true;

  //Max attainable Secchi depth [m], one row per rule in ruleNameMaxTransparency.
  private static final double[][] maxTransparency = {
      {
      8.7, 9.0, 12.6, 6.3, 4.4, 11.5, 11.2},
      {
      12.0, 12.8, 12.8, 10.4, 6.5, 11.4, 13.0},
      {
      13.7, 14.0, 14.4, 11.2, 7.0, 12.0, 14.8},
      {
      50., 50., 50., 50., 50., 50., 50.}};

  /**
   * Each entry names the row of maxTransparency with the same index.
   */
  public static final String[] ruleNameMaxTransparency =
      {" 95%, nowadays ",
      " Mean+standard deviation, before 1940 ",
      " 95%, before 1940 ",
      "Boundless (well, 50m actually)"};
  /**
   * Selects the row of maxTransparency, so it must stay within 0..3.
   */
  public static int ruleMaxTransparency = 1;

  //Target secchi depths, [m]
  public static double[] targetTransparency =
      {5.8, 7.0, 7.0, 6.0, 4.5, 7.7, 8.5};

  //Volumes of the subbasins
  final static double[] Volume =
      {1482., 4550., 12965., 1100, 423., 376.6, 519.1};

  /**
   * Every instance method reads its tables through this, so it must be set before any of them
   * runs. The no-argument constructor leaves it null.
   */
  GamsCodeManager gamsModel = null;

  public BudgetStuff()
  {
  }

  public BudgetStuff(GamsCodeManager gamsCode)
  {
    this();
    setGamsModel(gamsCode);
  }

  public void setGamsModel(GamsCodeManager gamsModel)
  {
    this.gamsModel = gamsModel;
  }

  /** Get the volumes of the subbasins */
  public static double[] getVolume()
  {
    return Volume;
  }

  /**
   * Get nutrient concentration from code model. Area and SubBasin.
   * @param nutrient int
   * @param region int
   * @return double
   */
  public double getInitConcentration(int nutrient, int region)
  {
    // Row 0 and column 0 are skipped, so region r is row r + 1 and nutrient n is column n + 1. The
    // cell must hold a Double.
    Object[] row = gamsModel.tables.get("NutrientConcentration").get(region + 1);
    return ( (Double) row[nutrient + 1]).doubleValue();
  }

  /**
   * Get loads from land and load at the hydrodynamic model level.
   * @param nutrient int
   * @param region int
   * @return double
   */
  public double getTotalLoads(int nutrient, int region)
  {
    Object[] row = gamsModel.results.get("LoadsTotal").get(region + 1);
    return ( (Double) row[nutrient + 1]).doubleValue();
  }

  // Get water flow between two subbasins
  // @param m int : index of the water flow variable, mbas
  // @param n int : index of the water flow variable, nbas
  // @return water flow fn in code
  private double getFlow(int m, int n)
  {
    // Row is the source basin and column the target. The budget treats flow.sb as water entering
    // Bothnian Bay with Bothnian Sea concentration.
    Object[] row = gamsModel.tables.get("flow").get(m + 1);
    return ( (Double) row[n + 1]).doubleValue();
  }

  private double getSkagerrakLoad(int nutrient)
  {
    // Inflowing Skagerrak water (direction 0) times its concentration, scaled by atomic weight
    // like the land loads.
    return getAtomicWeight(nutrient) * (getSkagerrakFlow(0) *
                                        getSkagerrakConcentration(nutrient));
  }

  private double getAtomicWeight(int nutrient)
  {
    Object[] row = gamsModel.tables.get("atomicWeight").get(nutrient + 1);
    return ( (Double) row[1]).doubleValue();
  }

  /**
   * Get nutrient concentration in Skagerrak from code model
   * @param nutrient int
   * @return double
   */
  private double getSkagerrakConcentration(int nutrient)
  {
    Object[] row = gamsModel.tables.get("skagerConcentration").get(nutrient + 1);
    return ( (Double) row[1]).doubleValue();
  }

  /**
   * Get water flow between Baltic Proper and Skagerrak in code model
   * @param direction int : 0 <-> in to Baltic Proper from Skagerrak
   * 1 <-> out from Baltic Proper to Skagerrak
   * @return double
   */
  private double getSkagerrakFlow(int direction)
  {
    Object[] row = gamsModel.tables.get("skagerFlow").get(direction + 1);
    return ( (Double) row[1]).doubleValue();
  }

  private double getLoadFromLand(int nutrient, int to)
  {
    Object[] row = gamsModel.results.get("LoadsFromLand").get(to + 1);
    // Scaled by 1000, as the initial land loads are, so the current and initial loads stay on the
    // same scale in the budget.
    return ( (Double) row[nutrient + 1]).doubleValue() * 1000;
  }

  private double getInitLoadFromLand(int nutrient, int to)
  {
    Object[] row = gamsModel.results.get("InitLoadsFromLand").get(to + 1);
    return ( (Double) row[nutrient + 1]).doubleValue() * 1000;
  }

  public double[] getCalculatedTransparency(boolean showWarning)
  {
    return getTransparency(calcBudgets(), showWarning);
  }

  public double[] getInitTransparency(boolean showWarning)
  {
    double[][] concentration = new double[Global.regionCode.length][2];
    for (int i = 0; i < concentration.length; i++)
    {
      concentration[i][0] = getInitConcentration(NITROGEN, i);
      concentration[i][1] = getInitConcentration(PHOSPHORUS, i);
    }
    return getTransparency(concentration, showWarning);
  }

  /**
   * Check if the attainable transparency is between 0.0 and the max attainable
   * transparecy.
   * @param region int
   * @param secchi double
   * @return boolean
   */
  public static boolean isTransparencyAcceptable(int region, double secchi)
  {
    // The range check is done in the calc methods, which return NaN below 0 or above the max. NaN
    // is therefore the only rejection signal here.
    return ! (Double.isNaN(secchi));
  }

  /**
   *
   * @param concentration double[][]: [subbasin][nutrient]
   * @param showWarning boolean
   * @return double[]
   */
  private double[] getTransparency(double[][] concentration, boolean showWarning)
  {
    double[] transparency = new double[concentration.length];

    boolean isSecchiFine = true;
    for (int i = 0; i < transparency.length; i++)
    {
      double secchi = calcTransparency(i, concentration[i][NITROGEN],
                                          concentration[i][PHOSPHORUS]);
      // One unacceptable basin gives a single warning. All values are still returned, NaN
      // included.
      isSecchiFine = isSecchiFine && isTransparencyAcceptable(i, secchi);
      transparency[i] = secchi;
    }
    if (showWarning)
    {
      if (!isSecchiFine)
      {
        JOptionPane.showMessageDialog(Global.mainFrame,
                                     "Transparency is out of bounds", "Warning",
                                     JOptionPane.WARNING_MESSAGE);
      }
    }
    return transparency;
  }

  public void gamsSetInitTransparency()
  {
    ArrayList transparency = gamsModel.tables.get("Transparency");
    double[] secchi = getInitTransparency(true);
    // Row 0 is skipped, so row i receives basin i - 1. The table may have at most
    // regionCode.length + 1 rows.
    for (int i = 1; i < transparency.size(); i++)
    {
      ( (Object[]) transparency.get(i))[1] = new Double(secchi[i - 1]);
    }
  }

  public static double getMaxTransparency(int region)
  {
    return maxTransparency[ruleMaxTransparency][region];
  }

  public static double getTargetTransparency(int region)
  {
    return targetTransparency[region];
  }

  /**
   * Get the attainable transparency from concentration data
   * @param region int
   * @param N double
   * @param P double
   * @return double
   */
  public static double calcTransparency(int region, double N, double P)
  {
    return loglogTransparency ?
        loglog_calcTransparency(region, N, P) :
        linear_calcTransparency(region, N, P);
  }

  public static Map<String, Double> calcBothTransparencies(int region, double N, double P)
  {
    Map<String, Double> map = new HashMap<String, Double> ();
    // Always uses the loglog rule, whatever loglogTransparency says. No bounds check is made, so
    // values beyond the max are returned as they are.
    map.put(BudgetStuff.N_Transparency, loglog_calcTransparency(loglog_A[region][ NITROGEN ],
                                    loglog_B[region][ NITROGEN ], N));
    map.put(BudgetStuff.P_Transparency, loglog_calcTransparency(loglog_A[region][ PHOSPHORUS ],
                                    loglog_B[region][ PHOSPHORUS ], P));
    return map;
  }

  /**
   *
   * @param nutrient int
   * @param region int
   * @param transparency double
   * @return double
   */
  public double calcConcentration(int nutrient, int region, double transparency)
  {
    return loglogTransparency ?
        loglog_calcConcentration(nutrient, region, transparency) :
        linear_calcConcentration(nutrient, region, transparency);
  }

//=========================================================
//Private calculation methods start here
//=========================================================
  /**
   * Linear version of calculating the transparency.
   * @param region int
   * @param N double
   * @param P double
   * @return double
   */
  private static double linear_calcTransparency(int region, double N, double P)
  {
    // Only the controlling nutrient counts; the other concentration is ignored.
    double conc = transparencyNutrient[region] == NITROGEN ? N : P;
    double transparency = transparency_A[region][transparencyNutrient[region]] *
        conc + transparency_B[region][transparencyNutrient[region]];

    if ( (transparency < 0) || (transparency > getMaxTransparency(region)))
    {
      transparency = Double.NaN;
    }
    return transparency;
  }

  private double linear_calcConcentration(int nutrient, int region,
                                          double transparency)
  {
    double res = 0;
    // A nutrient that does not control transparency keeps its initial concentration, so its
    // reduction comes out as 0%.
    if ( (transparencyNutrient[region] == nutrient))
    {
      res = (transparency - transparency_B[region][nutrient]) /
          transparency_A[region][nutrient];
    }
    else
    {
      res = getInitConcentration(nutrient, region);
    }
    return res;
  }

  /**
   * Loglog version of calculating the transparency.
   * @param region int
   * @param N double
   * @param P double
   * @return double
   */
  private static double loglog_calcTransparency(int region, double N, double P)
  {
    int rule = transparencyNutrient[region];
    double transparency = loglog_calcTransparency(loglog_A[region][rule],
        loglog_B[region][rule], rule == NITROGEN ? N : P);
    if ( (transparency < 0) || (transparency > getMaxTransparency(region)))
    {
      transparency = Double.NaN;
    }
    return transparency;
  }

  private static double loglog_calcTransparency(double A, double B,
                                               double var)
  {
    // log(var) / log(10) is log10(var). For var = 0 this gives +Infinity with a negative A, which
    // the caller turns into NaN as above the max.
    return Math.pow(10, A * Math.log(var) / Math.log(10) + B);
  }

  private double loglog_calcConcentration(int nutrient, int region,
                                          double transparency)
  {
    double res = 0;
    if ( (transparencyNutrient[region] == nutrient))
    {
      // Inverse of the loglog rule. Example: S = 5.604 gives (0.7485 - 2.70) / -1.5 = 1.301, so
      // 10^1.301 = 20.
      res = Math.pow(10,
                     (Math.log(transparency) / Math.log(10) -
                      loglog_B[region][nutrient]) / loglog_A[region][nutrient]);
    }
    else
    {
      res = getInitConcentration(nutrient, region);
    }
    return res;
  }

  public void setNutrientReduction(int region, double newTransparency)
  {
    String[] tableName =
        {"NflowPercentOfReduction",
        "PflowPercentOfReduction"};
    for (int i = 0; i < tableName.length; i++)
    {
      double initValue = getInitConcentration(i, region);
      double value = calcConcentration(i, region, newTransparency);
      // Positive when the concentration falls. Example: 0.5 to 0.4 gives -100 * -0.1 / 0.5 = 20.
      // It is stored rounded to a whole percent. An initial value of zero divides by zero.
      double reductionPerCent = - 100d * (value - initValue) / initValue;

      ArrayList reduction = gamsModel.tables.get(tableName[i]);
      ( (Object[]) reduction.get(region + 1))[1] =
          (double) Math.round(reductionPerCent);
    }
  }

  public double [][] getInitTotalLoads()
  {
    int iBas = Volume.length;
    int jNut = 2;
    double TI[][] = new double [iBas] [jNut];
    double totalLoads[][] = new double[iBas][jNut];
    double initC[][] = new double[iBas][jNut];
    Flow flow = new Flow();
    for (int j=0; j < jNut; j++)
    {
      for (int i = 0; i < iBas; i++)
      {
        TI[i][j] = getInitLoadFromLand(j, i);
        // Here, unlike calcBudgets, concentrations are scaled by atomic weight before the flows
        // multiply them.
        initC[i][j] = getInitConcentration(j, i) * getAtomicWeight(j);
      }
      totalLoads[BB][j] = TI[BB][j]+ flow.sb*initC[BS][j];
      totalLoads[BS][j] = TI[BS][j] + flow.bs*initC[BB][j] + flow.ps*initC[BP][j];
      totalLoads[BP][j] = TI[BP][j] + flow.sp*initC[BS][j] + flow.fp*initC[GF][j] +
          flow.rp*initC[GR][j] + flow.dp*initC[DS][j];
      totalLoads[GF][j] = TI[GF][j] + flow.pf*initC[BP][j];
      totalLoads[GR][j] = TI[GR][j] + flow.pr*initC[BP][j];
      totalLoads[DS][j] = TI[DS][j] + flow.pd*initC[BP][j] + flow.td*initC[KT][j];
      totalLoads[KT][j] = TI[KT][j] + flow.dt*initC[DS][j] +
          flow.et*getSkagerrakConcentration(j)*getAtomicWeight(j);
    }
    return totalLoads;
  }

  /**
   *Calculation of hydrodynamic model
   * @return double[][]
   */
  public double[][] calcBudgets()
  {
    int iBas = Volume.length;
    int jNut = 2;
    double TI[][] = new double[iBas][jNut];
    double initTI[][] = new double[iBas][jNut];
    double initC[][] = new double[iBas][jNut];
    double Sink[][] = new double[iBas][jNut];
    Flow flow = new Flow();

    for (int j = 0; j < jNut; j++)
    {
      for (int i = 0; i < iBas; i++)
      {
        initTI[i][j] = getInitLoadFromLand(j, i);
        initC[i][j] = getInitConcentration(j, i);
      }
      // Sink rates are solved from the mass balance at the initial state: land load plus inflows
      // minus outflows, per unit of concentration and volume. The balance then closes at the
      // initial concentrations. A zero initial concentration divides by zero.
      Sink[0][j] = (initTI[0][j] / getAtomicWeight(j) + flow.sb * initC[1][j] -
                    flow.bs * initC[0][j]) / (initC[0][j] * Volume[0]);

      Sink[1][j] = (initTI[1][j] / getAtomicWeight(j) - flow.sb * initC[1][j] +
                    flow.bs * initC[0][j] + flow.ps * initC[2][j] -
                    flow.sp * initC[1][j]) / (initC[1][j] * Volume[1]);

      Sink[2][j] = (initTI[2][j] / getAtomicWeight(j) - flow.ps * initC[2][j] +
                    flow.sp * initC[1][j] - flow.pf * initC[2][j] +
                    flow.fp * initC[3][j] - flow.pr * initC[2][j] +
                    flow.rp * initC[4][j] - flow.pd * initC[2][j] +
                    flow.dp * initC[5][j]) / (initC[2][j] * Volume[2]);

      Sink[3][j] = (initTI[3][j] / getAtomicWeight(j) + flow.pf * initC[2][j] -
                    flow.fp * initC[3][j]) / (initC[3][j] * Volume[3]);

      Sink[4][j] = (initTI[4][j] / getAtomicWeight(j) + flow.pr * initC[2][j] -
                    flow.rp * initC[4][j]) / (initC[4][j] * Volume[4]);

      Sink[5][j] = (initTI[5][j] / getAtomicWeight(j) + flow.pd * initC[2][j] -
                    flow.dp * initC[5][j] + flow.td * initC[6][j] -
                    flow.dt * initC[5][j]) / (initC[5][j] * Volume[5]);

      Sink[6][j] = (initTI[6][j] / getAtomicWeight(j) -
                    flow.td * initC[6][j] + flow.dt * initC[5][j] +
                    flow.et * getSkagerrakConcentration(j) -
                    flow.te * initC[6][j]) / (initC[6][j] * Volume[6]);
    }

    double[] skagerrakLoad = new double[jNut];
    for (int j = 0; j < jNut; j++)
    {
      skagerrakLoad[j] = getSkagerrakLoad(j);
      for (int i = 0; i < iBas; i++)
      {
        TI[i][j] = getLoadFromLand(j, i);
      }
    }

    // Current land loads are combined with sinks fitted to the initial state.
    return calcBudgets(TI, Sink, skagerrakLoad);
  }

  /**
   * @param TI double[][] : external load
   * @param Sink double[][] : Sink equations
   * @param skagerrakLoad double[]
   *
   * @return double[][] : nutrient concentration from input
   */
  public double[][] calcBudgets(double[][] TI, double[][] Sink, double[] skagerrakLoad)
  {
    int iBas = Volume.length;
    int jNut = 2;
    double[][] C = new double[iBas][jNut];
    Flow flow = new Flow();

    for (int j = 0; j < jNut; j++)
    {
      // Solves the steady-state balance by elimination. Bothnian Bay, Gulf of Finland and Gulf of
      // Riga connect only to one neighbour and fold in through HB, HF and HR. Kattegat folds into
      // the Danish Straits through HK, and the Bothnian Sea through HS. Baltic Proper is then
      // solved first, and the others follow from it.
      double HB = flow.bs + Sink[0][j] * Volume[0];
      double HF = flow.fp + Sink[3][j] * Volume[3];
      double HR = flow.rp + Sink[4][j] * Volume[4];
      double HS = (flow.sb + flow.sp + Sink[1][j] * Volume[1]) * HB
          - flow.bs * flow.sb;
      double HP = flow.ps + flow.pf + flow.pr + flow.pd + Sink[2][j] * Volume[2];
      // Share of the Danish Straits outflow into Kattegat that returns.
      double HK = flow.td * flow.dt / (flow.td + flow.te + Sink[6][j] * Volume[6]);
      double HD = flow.dp + flow.dt + Sink[5][j] * Volume[5] - HK;
      // Danish Straits load plus the Kattegat land and Skagerrak loads passed back through HK.
      double HDD = TI[5][j] + HK * (TI[6][j] + skagerrakLoad[j]) / (flow.dt);
      double t1 = (flow.sp * TI[1][j] * HB + flow.sp * flow.bs * TI[0][j]) /
          HS + flow.fp * TI[3][j] / HF +
          flow.rp * TI[4][j] / HR + flow.dp * HDD / HD +
          TI[2][j];
      double t2 = (HP - flow.sp * flow.ps * HB / HS - flow.fp * flow.pf / HF -
                   flow.rp * flow.pr / HR - flow.dp * flow.pd / HD);
      C[2][j] = t1 / t2;

      // Must follow C[2]; C[0] needs C[1], and C[6] needs C[5].
      C[1][j] = (flow.ps * C[2][j] * HB + TI[1][j] * HB + flow.bs * TI[0][j]) / HS;

      C[0][j] = (flow.sb * C[1][j] + TI[0][j]) / HB;
      C[3][j] = (flow.pf * C[2][j] + TI[3][j]) / HF;
      C[4][j] = (flow.pr * C[2][j] + TI[4][j]) / HR;
      C[5][j] = (HDD + flow.pd * C[2][j]) / HD;
      C[6][j] = (TI[6][j] + flow.dt * C[5][j] + skagerrakLoad[j]) /
          (flow.td + flow.te + Sink[6][j] * Volume[6]);
      for (int i = 0; i < iBas; i++)
      {
        // Undoes the atomic-weight scaling carried by the loads.
        C[i][j] = C[i][j] / getAtomicWeight(j);
      }
    }
    return C;
  }

  //Water fluxes between subbasins.
  public class Flow
  {
    public double sb;
    public double bs;
    public double ps;
    public double sp;
    public double pf;
    public double fp;
    public double pr;
    public double rp;
    public double dp;
    public double pd;
    public double td;
    public double dt;
    public double et;
    public double te;

    public Flow()
    {
      sb = getFlow(BS, BB);
      bs = getFlow(BB, BS);
      ps = getFlow(BP, BS);
      sp = getFlow(BS, BP);
      pf = getFlow(BP, GF);
      fp = getFlow(GF, BP);
      pr = getFlow(BP, GR);
      rp = getFlow(GR, BP);
      dp = getFlow(DS, BP);
      pd = getFlow(BP, DS);
      td = getFlow(KT, DS);
      dt = getFlow(DS, KT);
      // Direction 0 is inflow from Skagerrak and 1 is outflow to it.
      et = getSkagerrakFlow(0);
      te = getSkagerrakFlow(1);
    }
  }
}
