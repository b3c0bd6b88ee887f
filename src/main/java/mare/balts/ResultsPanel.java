/*
 * Hosts the result views of a run as tabs and hands parsed output to them. parseResults parses the
 * results text once into a ParseResults. It feeds that parse to the variables, biogeochemical
 * flux, horizontal advection, vertical exchange and Skagerrak export panels. The network analysis
 * panel works from the raw forcing and results texts, and the fish panel takes its stanza names
 * from Global. setExpertMode stores a flag that the next parseResults reads, and passes it at once
 * to three of the panels.
 */
package mare.balts;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.TitledBorder;

import mare.Global;
import mare.MyJTabbedPane;

public class ResultsPanel extends JPanel {

    /**
     * Holds the parse from the latest call to parseResults and is replaced on each call.
     */
    ParseResults parserResults = null;

    ResultVariablesPanel pnResultVariables = new ResultVariablesPanel();
    ResultFluxesToSKPanel pnResultToSK = new ResultFluxesToSKPanel();
    ResultTransportPanel pnResultTransport = new ResultTransportPanel();
    ResultIntFluxesPanel pnResultIntFluxes = new ResultIntFluxesPanel();
    ResultDeepWaterPanel pnResultDeepWater = new ResultDeepWaterPanel();
    NetworkAnalysisPanel pnNetworkAnalysis = new NetworkAnalysisPanel();
    ResultFishPanel pnResultFish = new ResultFishPanel();

    /**
     * Read only when parseResults builds the parser, so a change takes effect on the next parse.
     */
    private boolean isExpertMode = false;

    /**
     * Creates a new instance of ResultsPanel
     */

    public ResultsPanel() {
        initPanel();
    }

    private void initPanel() {

        // Five top-level tabs; the Transport tab nests three panels in its own tabbed pane.
        JTabbedPane tpMain = new MyJTabbedPane();
        tpMain.addTab("Variables", null, pnResultVariables, Global.getTip("balts.result.variables"));

        tpMain.addTab("Biogeochemical fluxes", null, pnResultIntFluxes, Global.getTip("balts.result.intfluxes"));

        // Transport results
        JTabbedPane tpTransport = new MyJTabbedPane();
        tpTransport.addTab("Horizontal advection", null, pnResultTransport, Global.getTip("balts.result.alltransport"));
        tpTransport.addTab("Baltic proper, vertical exchange", null, pnResultDeepWater, Global.getTip("balts.result.deepwater"));
        tpTransport.addTab("Export to Skagerrak", null, pnResultToSK, Global.getTip("balts.result.exporttosk"));


        tpMain.addTab("Transport", null, tpTransport, Global.getTip("balts.result.transport"));

        tpMain.addTab("Network analysis", null, pnNetworkAnalysis, Global.getTip("balts.result.network"));

        tpMain.addTab("Fish biomass", null, pnResultFish, Global.getTip("balts.result.fishbiomass"));

        setLayout(new BorderLayout());
        setBorder(new TitledBorder("Result"));

        add(tpMain, BorderLayout.CENTER);

    }

    public void parseResults(String forces, String results) {

        // Parsing uses the current expert flag, so setExpertMode has to come before this call to
        // affect it.
        parserResults = new ParseResults(results, isExpertMode);

        // Receives the raw forcing and results strings rather than the parsed data.
        pnNetworkAnalysis.calculate(forces, results);

        // All descriptors are set before setVariables, whose structure change makes the table read
        // codes, names, region names and accuracy immediately.
        pnResultVariables.setVarCode(parserResults.getVarCode());
        pnResultVariables.setVarName(parserResults.getVarName());
        pnResultVariables.setVarUnit(parserResults.getVarUnit());
        pnResultVariables.setRegionName(parserResults.getBasinName());
        pnResultVariables.setAccuracy(parserResults.getVarAccuracy());
        pnResultVariables.setVariables(parserResults.getVariables());

        pnResultTransport.setFluxCode(parserResults.getFluxCode());
        pnResultTransport.setFluxName(parserResults.getFluxName());
        pnResultTransport.setFluxUnit(parserResults.getFluxUnit());
        pnResultTransport.setFluxes(parserResults.getFluxes());

        pnResultIntFluxes.setIntFluxesName(parserResults.getIntFluxesName());
        pnResultIntFluxes.setIntFluxesCode(parserResults.getIntFluxesCode());
        pnResultIntFluxes.setIntFluxesUnit(parserResults.getIntFluxesUnit());
        pnResultIntFluxes.setRegionName(parserResults.getBasinName());
        pnResultIntFluxes.setIntFluxes(parserResults.getIntFluxes());

        pnResultDeepWater.setDeepWaterVarsCode(parserResults.getDeepWaterVarCode());
        pnResultDeepWater.setDeepWaterVarsName(parserResults.getDeepWaterVarName());
        pnResultDeepWater.setDeepWaterVarsUnit(parserResults.getDeepWaterVarUnit());
        pnResultDeepWater.setDeepWaterPropsName(parserResults.getDeepWaterPropsName());
        pnResultDeepWater.setDeepWaterProps(parserResults.getDeepWaterProps());

        // The Skagerrak export panel reuses the same flux codes, names and units as the horizontal
        // advection panel.
        pnResultToSK.setFluxesCode(parserResults.getFluxCode());
        pnResultToSK.setFluxesName(parserResults.getFluxName());
        pnResultToSK.setFluxesUnit(parserResults.getFluxUnit());
        pnResultToSK.setFluxesToSK(parserResults.getFluxesToSK());

        // Stanza codes and names come from Global at indexes 1 and 0, not from the parsed results;
        // only the biomass values come from the parser.
        pnResultFish.setVarCode(Global.getFishStanzaNamesCodes(1));
        pnResultFish.setVarName(Global.getFishStanzaNamesCodes(0));
        pnResultFish.setBiomass(parserResults.getFishBiomass());

    }


    public void setExpertMode(boolean isExpertMode) {

        this.isExpertMode = isExpertMode;

        // Only these three panels receive the mode; the network, deep water, Skagerrak and fish
        // panels do not.
        pnResultIntFluxes.setExpertMode(isExpertMode);

        pnResultTransport.setExpertMode(isExpertMode);
        pnResultVariables.setExpertMode(isExpertMode);

    }

}
