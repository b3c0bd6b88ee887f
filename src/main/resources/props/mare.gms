* NEST nutrient abatement cost model (GAMS source, read by mare.cost.GamsCodeManager).
* NEST replaces the lines between the NEST_BEGIN and NEST_END markers by the data it holds
* (edited values included) and sends the whole text to the cost model server (RunGAMS).
$eolcom #

Set I countries /
  DE "Germany",
  DK "Denmark",
  EE "Estonia",
  FI "Finland",
  LT "Lithuania",
  LV "Latvia",
  PL "Poland",
  RU "Russia",
  SE "Sweden"/;

Set R sea regions /
  BB "Bothnian Bay",
  BS "Bothnian Sea",
  BP "Baltic Proper",
  GF "Gulf of Finland",
  GR "Gulf of Riga",
  DS "Danish Straits",
  KT "Kattegat"/;

Set A catchment areas of a country draining into a region /
  DE_BP "Germany Baltic Proper",
  DE_DS "Germany Danish Straits",
  DK_BP "Denmark Baltic Proper",
  DK_DS "Denmark Danish Straits",
  DK_KT "Denmark Kattegat",
  EE_BP "Estonia Baltic Proper",
  EE_GF "Estonia Gulf of Finland",
  EE_GR "Estonia Gulf of Riga",
  FI_BB "Finland Bothnian Bay",
  FI_BS "Finland Bothnian Sea",
  FI_GF "Finland Gulf of Finland",
  LT_BP "Lithuania Baltic Proper",
  LV_BP "Latvia Baltic Proper",
  LV_GR "Latvia Gulf of Riga",
  PL_BP "Poland Baltic Proper",
  RU_BP "Russia Baltic Proper",
  RU_GF "Russia Gulf of Finland",
  SE_BB "Sweden Bothnian Bay",
  SE_BP "Sweden Baltic Proper",
  SE_BS "Sweden Bothnian Sea",
  SE_DS "Sweden Danish Straits",
  SE_KT "Sweden Kattegat"/;

Set NU nutrients / N "nitrogen", P "phosphorus"/;

Set DIR Skagerrak water exchange / in "inflow to Kattegat", out "outflow from Kattegat"/;

Set measures abatement measures /
  Wetland "Wetland restoration",
  LandUse "Land use change",
  Livestock "Livestock reduction",
  Sewage "Sewage treatment",
  NOx "NOx emission reduction",
  Fertilizer "Fertilizer reduction"/;

Set CountryAreas(I,A) /
  DE.(DE_BP, DE_DS),
  DK.(DK_BP, DK_DS, DK_KT),
  EE.(EE_BP, EE_GF, EE_GR),
  FI.(FI_BB, FI_BS, FI_GF),
  LT.(LT_BP),
  LV.(LV_BP, LV_GR),
  PL.(PL_BP),
  RU.(RU_BP, RU_GF),
  SE.(SE_BB, SE_BP, SE_BS, SE_DS, SE_KT)/;

Set RegionAreas(R,A) /
  BB.(FI_BB, SE_BB),
  BS.(FI_BS, SE_BS),
  BP.(DE_BP, DK_BP, EE_BP, LT_BP, LV_BP, PL_BP, RU_BP, SE_BP),
  GF.(EE_GF, FI_GF, RU_GF),
  GR.(EE_GR, LV_GR),
  DS.(DE_DS, DK_DS, SE_DS),
  KT.(DK_KT, SE_KT)/;

#NEST_BEGIN
table NutrientConcentration(R,NU) winter surface concentration in micromol per litre
                     N             P
BB               16.00          0.15
BS               18.00          0.50
BP               20.00          0.80
GF               25.00          1.00
GR               30.00          0.90
DS               20.00          0.70
KT               18.00          0.60
;

table flow(R,R) water flow from row region to column region in km3 per year
                    BB            BS            BP            GF            GR            DS            KT
BB                 0.0         750.0           0.0           0.0           0.0           0.0           0.0
BS               650.0           0.0        1500.0           0.0           0.0           0.0           0.0
BP                 0.0        1300.0           0.0         550.0         350.0        1300.0           0.0
GF                 0.0           0.0         660.0           0.0           0.0           0.0           0.0
GR                 0.0           0.0         380.0           0.0           0.0           0.0           0.0
DS                 0.0           0.0         820.0           0.0           0.0           0.0        1500.0
KT                 0.0           0.0           0.0           0.0           0.0        1000.0           0.0
;

parameter atomicWeight(NU) atomic weight in g per mol /
  N 14.007,
  P 30.974/;

parameter skagerConcentration(NU) Skagerrak concentration in micromol per litre /
  N 15.000,
  P 0.600/;

parameter skagerFlow(DIR) Skagerrak water exchange in km3 per year /
  in 1200.000,
  out 1730.000/;

parameter Transparency(R) Secchi depth in m /
  BB 0.000,
  BS 0.000,
  BP 0.000,
  GF 0.000,
  GR 0.000,
  DS 0.000,
  KT 0.000/;

parameter NflowPercentOfReduction(R) required load reduction in percent /
  BB 0.0,
  BS 0.0,
  BP 0.0,
  GF 0.0,
  GR 0.0,
  DS 0.0,
  KT 0.0/;

parameter PflowPercentOfReduction(R) required load reduction in percent /
  BB 0.0,
  BS 0.0,
  BP 0.0,
  GF 0.0,
  GR 0.0,
  DS 0.0,
  KT 0.0/;

parameter NdrRestPercentOfReduction(R) share of the reduction taken from drainage in percent /
  BB 50.0,
  BS 50.0,
  BP 50.0,
  GF 50.0,
  GR 50.0,
  DS 50.0,
  KT 50.0/;

parameter PdrRestPercentOfReduction(R) share of the reduction taken from drainage in percent /
  BB 50.0,
  BS 50.0,
  BP 50.0,
  GF 50.0,
  GR 50.0,
  DS 50.0,
  KT 50.0/;

table LandLoads(A,NU) present land loads in t per year
                     N             P
DE_BP          17024.0         786.0
DE_DS          15120.0         450.9
DK_BP           4256.0         196.5
DK_DS          25200.0         751.4
DK_KT          40040.0         953.6
EE_BP           8512.0         393.0
EE_GF          14784.0         763.0
EE_GR          22400.0         722.5
FI_BB          40320.0        2080.9
FI_BS          29232.0        1300.5
FI_GF          24640.0        1271.6
LT_BP          59584.0        2751.4
LV_BP          29792.0        1375.6
LV_GR          67200.0        2167.5
PL_BP         234080.0       10808.6
RU_BP          21280.0         982.6
RU_GF          83776.0        4323.5
SE_BB          26880.0        1387.1
SE_BP          51072.0        2358.1
SE_BS          35728.0        1589.5
SE_DS          10080.0         300.5
SE_KT          32760.0         780.4
;

parameter WetlandRetention(I) nitrogen retention of restored wetland in percent /
  DE 40.0,
  DK 45.0,
  EE 35.0,
  FI 30.0,
  LT 35.0,
  LV 35.0,
  PL 40.0,
  RU 30.0,
  SE 30.0/;

parameter PriceWetlandRestoration(I) million EUR per 1000 km2 /
  DE 300.0,
  DK 320.0,
  EE 120.0,
  FI 200.0,
  LT 90.0,
  LV 90.0,
  PL 110.0,
  RU 70.0,
  SE 220.0/;

table LandCover(I,*) land cover in the Baltic catchment in 1000 km2
                Arable        Forest       Wetland
DE                10.0           7.0           0.8
DK                20.0           5.0           0.6
EE                11.0          21.0           2.5
FI                25.0         200.0          30.0
LT                30.0          20.0           1.5
LV                25.0          28.0           3.0
PL               150.0          85.0           6.0
RU                90.0         250.0          25.0
SE                35.0         230.0          40.0
;

parameter WetRestoration(I) share of wetland that can be restored in percent /
  DE 10.0,
  DK 10.0,
  EE 10.0,
  FI 10.0,
  LT 10.0,
  LV 10.0,
  PL 10.0,
  RU 10.0,
  SE 10.0/;

table PriceLandUse(I,*) million EUR per 1000 km2
             CatchCrop  EnergyForest      LeyGrass
DE               120.0         300.0         200.0
DK               120.0         300.0         200.0
EE                60.0         150.0         100.0
FI               100.0         250.0         180.0
LT                60.0         150.0         100.0
LV                60.0         150.0         100.0
PL                70.0         180.0         120.0
RU                50.0         120.0          90.0
SE               110.0         280.0         190.0
;

table PriceLivestockReduction(I,*) EUR per head
                Cattle          Pigs       Poultry
DE               400.0          60.0           3.0
DK               400.0          60.0           3.0
EE               200.0          30.0           1.5
FI               380.0          55.0           3.0
LT               200.0          30.0           1.5
LV               200.0          30.0           1.5
PL               220.0          35.0           2.0
RU               150.0          25.0           1.0
SE               420.0          60.0           3.0
;

table PriceNOxReduction(I,*) million EUR per 1000 t N
                  Ship           Car       Station
DE                 3.0          12.0           6.0
DK                 3.0          12.0           6.0
EE                 3.0          12.0           6.0
FI                 3.0          12.0           6.0
LT                 3.0          12.0           6.0
LV                 3.0          12.0           6.0
PL                 3.0          12.0           6.0
RU                 3.0          12.0           6.0
SE                 3.0          12.0           6.0
;

table PriceFertilizer(I,*) million EUR per 1000 t
                     N             P
DE                 2.0          20.0
DK                 2.0          20.0
EE                 2.0          20.0
FI                 2.0          20.0
LT                 2.0          20.0
LV                 2.0          20.0
PL                 2.0          20.0
RU                 2.0          20.0
SE                 2.0          20.0
;

table PriceSewageReduction(I,*) million EUR per 1000 t
                     N             P
DE                 8.0          60.0
DK                 8.0          60.0
EE                 4.0          30.0
FI                 8.0          60.0
LT                 4.0          30.0
LV                 4.0          30.0
PL                 4.0          30.0
RU                 4.0          30.0
SE                 4.0          30.0
;

table DrainageRetention(I,*) retention between field and river mouth in percent
                     N             P
DE                30.0          40.0
DK                30.0          40.0
EE                30.0          40.0
FI                30.0          40.0
LT                30.0          40.0
LV                30.0          40.0
PL                30.0          40.0
RU                30.0          40.0
SE                30.0          40.0
;

table CoastalRetention(I,*) retention in the coastal zone in percent
                     N             P
DE                10.0          15.0
DK                10.0          15.0
EE                10.0          15.0
FI                10.0          15.0
LT                10.0          15.0
LV                10.0          15.0
PL                10.0          15.0
RU                10.0          15.0
SE                10.0          15.0
;

#NEST_END

* The model: the cheapest mix of measures in each catchment area that cuts the land loads of every
* region by the required percentage (NflowPercentOfReduction, PflowPercentOfReduction).
Positive Variable cut(A,measures,NU) load cut in t per year;
Variable totalCost total cost in million EUR per year;
Parameter unitCost(A,measures,NU) cost of cutting one t in million EUR;
unitCost(A,measures,NU) = sum(I$CountryAreas(I,A), PriceFertilizer(I,NU)) / 1000;
unitCost(A,'Sewage',NU) = sum(I$CountryAreas(I,A), PriceSewageReduction(I,NU)) / 1000;
unitCost(A,'NOx','N') = sum(I$CountryAreas(I,A), PriceNOxReduction(I,'Ship')) / 1000;
cut.fx(A,'NOx','P') = 0;
Equations costDef, nTarget(R), pTarget(R), cap(A,NU);
costDef.. totalCost =e= sum((A,measures,NU), unitCost(A,measures,NU) * cut(A,measures,NU));
nTarget(R).. sum((A,measures)$RegionAreas(R,A), cut(A,measures,'N')) =g= NflowPercentOfReduction(R) / 100 * sum(A$RegionAreas(R,A), LandLoads(A,'N'));
pTarget(R).. sum((A,measures)$RegionAreas(R,A), cut(A,measures,'P')) =g= PflowPercentOfReduction(R) / 100 * sum(A$RegionAreas(R,A), LandLoads(A,'P'));
cap(A,NU).. sum(measures, cut(A,measures,NU)) =l= 0.5 * LandLoads(A,NU);
Model nestCost / all /;
Solve nestCost using lp minimizing totalCost;
