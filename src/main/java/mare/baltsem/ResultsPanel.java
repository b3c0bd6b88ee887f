/*
 * Shows a user's model runs, fetched from the server, as a selectable list and lets the user
 * upload, inspect, delete or download runs; it also opens data windows when a map click is passed
 * in. Pressing Enter in the account field queries the server with the account name and rebuilds
 * the list through setListOfModelRuns, which parses each metadata line into a ModelRun. Selecting
 * a run copies its uuid into the uuid field. That field is the shared state read by the download
 * action and by consumeMapClick, which picks a basin file and opens a dialog titled with the
 * listed run's description. Downloads run on a SwingWorker that shares the isDownloading flag with
 * the Download/Interrupt button.
 */
package mare.baltsem;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import mare.Global;
import mare.MyFileFilter;
import mare.MyJButton;
import mare.MyJProgressBar;
import mare.TextPrompt;
import mare.Utilities;

public class ResultsPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    
    JTextField accountField = null;
    JButton btnUploadResults = null;
    JTextField uuidField = null;
    JLabel uuidLabel = null;
    MyJButton downloadButton = null;
    /**
     * Set true by the background download once both streams are open, and cleared by the button or
     * by done(); the copy loop stops as soon as it reads false, which is how Interrupt takes
     * effect.
     */
    boolean isDownloading = false;
    MyJProgressBar progressBar = null;
    JList<ModelRun> listOfModelRuns = null;
    

    /**
     * Puts the account row and run list in the centre and the uuid, progress and download row at
     * the bottom; each time the panel is shown, focus moves to the account field so the user can
     * type a name and press Enter.
     */
    public ResultsPanel() {
        super();
        setLayout(new BorderLayout());
        add(getTopPanel(), BorderLayout.CENTER);
        add(getBottomPanel(),BorderLayout.SOUTH);
        addComponentListener(new ComponentListener() {
            @Override
            public void componentShown(ComponentEvent e) {
                getAccountField().requestFocus();
            }

            @Override
            public void componentResized(ComponentEvent e) {
            }

            @Override
            public void componentMoved(ComponentEvent e) {
            }

            @Override
            public void componentHidden(ComponentEvent e) {
            }
        });
    }
    
    
    private JPanel getTopPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        Box northBox = Box.createHorizontalBox();
        JLabel accountLabel = new JLabel("  Account: ");
        accountLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        northBox.add(accountLabel);
        northBox.add(getAccountField());
        northBox.add(getUploadResultsButton());
        
        // A CardLayout holding a single card serves only to surround the box with a 5-pixel gap on
        // every side; the card name is not used anywhere else.
        JPanel northPanel = new JPanel(new CardLayout(5, 5));
        northPanel.add(northBox, "dummy");
        
        panel.add(northPanel, BorderLayout.NORTH);

        JScrollPane scrollPane = new JScrollPane(getListOfModelRuns());
        scrollPane.getViewport().setBackground(Color.white);
        panel.add(scrollPane, BorderLayout.CENTER);
        
        return panel;
    }

    private JPanel getBottomPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        Box northBox = Box.createHorizontalBox();
        northBox.add(getUuidLabel());
        northBox.add(getUuidField());
        
        // Right-aligned flow panel with a 5-pixel vertical gap, placing the progress bar between
        // the uuid field and the download button.
        JPanel pnProgressBar = new JPanel(new FlowLayout(FlowLayout.RIGHT,0,5));
        pnProgressBar.add(getProgressBar());
        northBox.add(pnProgressBar);
        
        northBox.add(Box.createHorizontalStrut(5));
        northBox.add(getDownloadButton());
        
        JPanel northPanel = new JPanel(new CardLayout(5, 5));
        northPanel.add(northBox, "dummy");
        
        panel.add(northPanel, BorderLayout.NORTH);
        
        return panel;
    }
    
    private JLabel getUuidLabel() {
        if(uuidLabel == null) {
            uuidLabel = new JLabel(" UUID: ");
            uuidLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        }
        return uuidLabel;
    }

    
    
    
    /**
     * This method initializes accountField  
     *    
     * @return javax.swing.JTextField  
     */
    public JTextField getAccountField() {
        // Created lazily on first call; the constructor and several listeners all reach the same
        // instance through this getter.
        if (accountField == null) {
            accountField = new JTextField(0);
            accountField.setToolTipText("");
            new TextPrompt("provide identity used to send the task", accountField);
            // The list is requested only when Enter is pressed, not while typing; an empty name
            // still sends a request with an empty username and leaves the upload button disabled.
            accountField.addActionListener(new ActionListener() {
                
                @Override
                public void actionPerformed(ActionEvent e) {
                    // update the list of model runs
                    setListOfModelRuns(getMetaData(getAccountField().getText()));
                    
                    // enable upload button only if the account name is not empty
                    getUploadResultsButton().setEnabled(!getAccountField().getText().isEmpty());
                }
            });
            
        }
        return accountField;
    }
    
    
    public JButton getUploadResultsButton() {
        if (btnUploadResults == null) {
            btnUploadResults = new JButton("Upload");
            // Stays disabled until a non-empty account name has been confirmed with Enter, because
            // the upload panel is built with that name.
            btnUploadResults.setEnabled(false);
            btnUploadResults.addActionListener(new ActionListener() {
                // The option dialog is given no buttons and blocks until the user closes it; only
                // then is the list reloaded, so a run uploaded in the dialog appears.
                @Override
                public void actionPerformed(ActionEvent e) {
                    // open the panel for data upload
                    // freeze while the upload panel is opened
                    JOptionPane.showOptionDialog(Global.mainFrame, new ResultUploadPanel(getAccountField().getText()),
                            "Upload modelling results", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null,
                            new Object[] {}, null);
                    
                    // update the list of model runs
                    setListOfModelRuns(getMetaData(getAccountField().getText()));
                }
            });
        }
        return btnUploadResults;
    }
    
    
    private JList<ModelRun> getListOfModelRuns() {
        if(listOfModelRuns == null) {
            listOfModelRuns = new JList<>();
            // Single selection keeps the uuid field tied to exactly one run.
            listOfModelRuns.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            listOfModelRuns.addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    // A cleared selection, for example after setListData replaces the data, gives
                    // null here and empties the uuid field.
                    ModelRun run = listOfModelRuns.getSelectedValue();
                    String selectedUuid = (run != null) ? run.uuid : "";
                    getUuidField().setText(selectedUuid);
                }
            });
            listOfModelRuns.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    // Popup triggers are checked on both press and release because platforms
                    // differ on which event carries them; the info shown is for the current
                    // selection, not necessarily the row under the pointer.
                    if (e.isPopupTrigger()) {
                        showRunInfo(listOfModelRuns.getSelectedValue());
                        super.mouseReleased(e);
                    }
                }
                @Override
                public void mousePressed(java.awt.event.MouseEvent e) {
                    if (e.isPopupTrigger()) {
                        showRunInfo(listOfModelRuns.getSelectedValue());
                    }
                    super.mousePressed(e);
                }
            });
            
            listOfModelRuns.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    // Delete removes the selected run on the server; consuming the event stops any
                    // further handling of that key.
                    if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                        deleteResult(listOfModelRuns.getSelectedValue());
                        e.consume();
                    }
                }
            });
            
        }
        return listOfModelRuns;
    }
    
    
    /**
     * Does nothing when no run is selected; the dialog title is the run's uuid, and the empty
     * options array gives a dialog without buttons.
     */
    private void showRunInfo(ModelRun run) {
        if(run != null) {            
            JOptionPane.showOptionDialog(Global.mainFrame, 
                    new PanelRunInfo(run.getInfo(), run.getInput()),
                    run.uuid,
                    JOptionPane.DEFAULT_OPTION, 
                    JOptionPane.PLAIN_MESSAGE, 
                    null,
                    new Object[] {}, null);
        }
    }
    
    
    /**
     * Each metadata line becomes one ModelRun, including lines that do not split into seven
     * fields, whose fields stay null. A null or empty list just clears the JList, and the wait
     * cursor brackets the rebuild.
     */
    public void setListOfModelRuns(List<String> metadata) {
        Utilities.setWaitCursor();
        Vector<ModelRun> runs = new Vector<>();
        if(metadata != null && !metadata.isEmpty()) {
            for(String line : metadata) {
                runs.add(new ModelRun(line));
            }
        }
        getListOfModelRuns().setListData(runs);
        Utilities.setDefaultCursor();
    }

    
    /**
     * Checks whether the selected result has been uploaded as csv files
     */
    private boolean isCSVformat(String uuid) {
        // Asks the server for the entry names stored under the uuid and decides by the first name
        // starting with all01, ignoring case: all01.csv gives true, all01.dat gives false, and a
        // list with no such name gives false.
        List<String> fileNames = Utilities.requestData(Global.BALTSEMserverURL + "/get?uuid=" + uuid, 
                                        -1, -1);
        for(String name : fileNames) {
            if(name.toLowerCase().startsWith("all01")) {
                return name.toLowerCase().endsWith("csv");
            }
        }
        return false;
    }
    
    private String getDescription(String uuid) {
        String res = null;
        // Linear scan of the current list model; returns the matching run's description, or the
        // uuid itself when no listed run matches or the list is empty.
        int size = getListOfModelRuns().getModel().getSize();
        boolean isFound = false;
        int i = 0;
        while(!isFound && i < size) {
            ModelRun run = getListOfModelRuns().getModel().getElementAt(i);
            res = run.description;
            // res is read before the test, but the loop ends right after a match, so on success
            // res belongs to the matching run.
            isFound = run.uuid.equals(uuid);
            ++i;
        }
        
        return (isFound) ? res : uuid;
    }
    
    

    
    public JTextField getUuidField() {
        // Filled by list selection or pasted by hand; both the download action and consumeMapClick
        // read its text.
        if(uuidField == null) {
            uuidField = new JTextField(0);
            new TextPrompt("paste received uuid", uuidField);
        }
        return uuidField;
    }

    
    private MyJButton getDownloadButton() {
        if (downloadButton == null) {
            downloadButton = new MyJButton("Download");
            downloadButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // The same button starts a download or, while one is running, clears the flag
                    // so the worker's copy loop stops and the partial file is deleted.
                    if (!isDownloading) {
                        downloadAlldata(getUuidField().getText());
                    } else {
                        isDownloading = false;
                    }

                }
            });
        }
        return downloadButton;
    }
    
    private MyJProgressBar getProgressBar() {
        if (progressBar == null) {
            progressBar = new MyJProgressBar();
        }
        return progressBar;
    }
    
    

    /**
     * Checks the uuid, asks where to save uuid.zip, confirms any overwrite, then copies the
     * archive from the database URL on a background thread while the button turns into Interrupt
     * and the uuid row is hidden.
     */
    private void downloadAlldata(String uuid) {
        
        // check the uuid
        if(!Utils.isUUIDlookCorrect(uuid)) {
            JOptionPane.showMessageDialog(null, "Error in the uuid");
            return;
        }

        // The server archive is named after the uuid, and the same name is offered as the default
        // save file.
        final String filename = uuid + ".zip";
        final JFileChooser chooser = new JFileChooser();
        MyFileFilter filter = new MyFileFilter();
        filter.addExtension("zip");
        filter.setDescription("zip file");
        chooser.setFileFilter(filter);
        chooser.setSelectedFile(new File(filename));

        int returnVal = chooser.showSaveDialog(null);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            final File file = chooser.getSelectedFile();

            // The overwrite question is asked only for an existing file; the short-circuit ||
            // skips the dialog otherwise.
            if (!file.exists() || JOptionPane.showConfirmDialog(Global.mainFrame,
                    "File " + file.getName() + " already exists. Do you want to replace it?", "Save",
                    JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.YES_OPTION) {

                SwingWorker<Object, Void> worker = new SwingWorker<Object, Void>() {
                    @Override
                    protected Object doInBackground() throws Exception {
                        // created records that the output file was opened, so a later failure
                        // deletes the partial file; if the URL or the file cannot be opened, there
                        // is no partial file to remove.
                        boolean created = false;
                        try {
                            URL url = new URL(Global.BALTSEMdatabaseURL + "/" + filename);
                            try (BufferedInputStream input = new BufferedInputStream(url.openStream());
                                    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
                            created = true;
                            int count;
                            int buffLength = 1000;
                            byte data[] = new byte[buffLength];
                            isDownloading = true;
                            // Fixing the preferred size at the current size keeps the button from
                            // resizing when its text changes to Interrupt.
                            downloadButton.setPreferredSize(downloadButton.getSize());
                            getDownloadButton().setText("Interrupt");
                            getUuidField().setVisible(false);
                            getUuidLabel().setVisible(false);

                            // copy until finished or interrupted by the user
                            while (isDownloading && (count = input.read(data, 0, buffLength)) != -1) {
                                out.write(data, 0, count);
                            }
                            out.flush();
                            out.close();
                            // An interrupted copy leaves an incomplete archive, so it is deleted
                            // after the stream has been closed.
                            if (!isDownloading) {
                                file.delete();
                            }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (created) {
                                file.delete();
                            }
                            // Rethrowing makes get() in done() throw, which leads to the error
                            // dialog.
                            throw e;
                        }
                        return null;
                    }

                    @Override
                    protected void done() {
                        // done() runs on the event thread after success, failure or interrupt, and
                        // restores the flag, the button text and the uuid row.
                        getProgressBar().stop();
                        isDownloading = false;
                        getDownloadButton().setText("Download");
                        getUuidField().setVisible(true);
                        getUuidLabel().setVisible(true);
                        try {
                            get();
                        } catch (Exception e) {
                            // get() wraps the exception thrown in doInBackground in an
                            // ExecutionException, so getCause() reports the original error.
                            JOptionPane.showMessageDialog(Global.mainFrame, "Download failed: " + e.getCause(), "Download",
                                    JOptionPane.ERROR_MESSAGE);
                        }
                    }
                };
                worker.execute();
                // The progress bar starts once the worker is scheduled and is stopped in done().
                getProgressBar().start();
            }
        }
    }
    
    

    private void deleteResult(ModelRun run) {
        if(run != null) {
            // Runs marked official are refused with a message; other runs are deleted only after
            // confirmation.
            if(!run.isOfficial) {
                if (JOptionPane.showConfirmDialog(Global.mainFrame, "Are you sure you want to delete this result?", null,
                                            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {

                    String servletBaltsem = Global.BALTSEMserverURL + "/get?deleteuuid=" + run.uuid;
                    try {
                        URL url = new URL(servletBaltsem);
                        URLConnection con = url.openConnection();
                        // Opening the input stream is what sends the delete request; the response
                        // body is not read, and the list below is reloaded whether or not the
                        // request succeeded.
                        con.getInputStream();
                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(Global.mainFrame, e.getMessage() + "\n" + servletBaltsem,
                                "Server error", JOptionPane.ERROR_MESSAGE);
                        e.printStackTrace();
                    }

                    // update the list of model runs
                    setListOfModelRuns(getMetaData(getAccountField().getText()));
                }
            }
            else {
                JOptionPane.showMessageDialog(
                                Global.mainFrame, 
                                "\"Officially\" approved results cannot be deleted", 
                                "Error", 
                                JOptionPane.ERROR_MESSAGE);
            }
            
        }
    }
    
    
    // get metadata from server for the user
    private List<String> getMetaData(String username) {
        // The returned lines are what setListOfModelRuns turns into ModelRun entries.
        return Utilities.requestData(Global.BALTSEMserverURL + "/get?username=" + username,
                -1, -1);
    }
    
    
    // creates a window for a time series variable
    private void createDataPanel(String uuid, String basinName, String fileName, 
            List<TimeDepthMetadata> tbMetadata, boolean isTimeDepthFile) {
       
        // The title uses the basin name, or the file name when the basin name is null, followed by
        // the run description, or by the uuid when the run is not in the list.
        String title = String.format("%s (%s)",
                basinName != null ? basinName : fileName,
                getDescription(uuid));

        // The server returns the single stored entry named by entryname from the run identified by
        // uuid.
        String strURL = Global.BALTSEMserverURL + String.format("/get?uuid=%s&entryname=%s", uuid, fileName);

        JDialog dialog = null;
        // Time-depth files go to DialogTimeSeries together with the variable metadata; any other
        // file goes to DialogPlainData with only the URL.
        if (isTimeDepthFile) {
            dialog = new DialogTimeSeries();
            ((DialogTimeSeries) dialog).setDataURL(basinName, fileName, strURL, tbMetadata);
        } else {
            dialog = new DialogPlainData();
            ((DialogPlainData) dialog).setDataURL(strURL);
        }
        dialog.setTitle(title);

    }

    
    // opens a window for the annual integrals variable
    private void createIntegralsPanel(String uuid, String basinName, int shapeID) {
        
        String title = String.format("%s (%s)", basinName, getDescription(uuid));
        
        // %02d pads the shape id to two digits, so shape 3 requests the entry 03_AnnualIntegrals.
        String strURL = Global.BALTSEMserverURL + 
                String.format("/get?uuid=%s&entryname=%02d_AnnualIntegrals", uuid, shapeID);
        DialogIntegralsData dialog = new DialogIntegralsData();
        dialog.setDataURL(strURL);
        dialog.setTitle(title);
        dialog.setVisible(true);
    }
    


    public void consumeMapClick(String varType, int recNumber) {
        String uuid = getUuidField().getText();
        // recNumber is one-based: record 1 maps to Utils.shapeIDs[0]. The uuid comes from the uuid
        // field, and isCSVformat queries the server on every click.
        int shapeID = Utils.shapeIDs[recNumber - 1];
        String basinName = Utils.getBasinName(shapeID);
        
        boolean isCSV = isCSVformat(uuid);
        
        // CSV uploads use names built from the shape id, so shape 7 gives all07.csv; otherwise the
        // name comes from Utils.pelagicFileName indexed by the shape id. The other branches follow
        // the same pattern, and a varType matching no branch does nothing.
        if (varType.equalsIgnoreCase("Pelagic variables")) {
            // get pelagic file name
            String filename = (isCSV) ? 
                    String.format("all%02d.csv", shapeID) : Utils.pelagicFileName[shapeID];
            
            createDataPanel(uuid, basinName, filename, 
                    Utils.getPelagicVariables(), true);

        } else if (varType.equalsIgnoreCase("Pelagic fluxes")) {
            // get pelflux file name
            String filename = (isCSV) ? 
                    String.format("tdpf_def%02d.csv", shapeID) : Utils.pelagicFluxFileName[shapeID];
            createDataPanel(uuid, basinName, filename, 
                    Utils.getPelagicFluxes(), true);
            
        }else if(varType.equalsIgnoreCase("Benthic variables")) {
            
            // get benthic file name
            String filename = (isCSV) ? 
                    String.format("sed%02d.csv", shapeID) : Utils.benthicFileName[shapeID];
            createDataPanel(uuid, basinName, filename, 
                    Utils.getBenthicVariables(), true);
            
        }else if(varType.equalsIgnoreCase("Benthic fluxes")) {
            // get benthic flux file name
            String filename = (isCSV) ? 
                    String.format("tdsf_def%02d.csv", shapeID) : Utils.benthicFluxFileName[shapeID];
            createDataPanel(uuid, basinName, filename, 
                    Utils.getBenthicFluxes(), true);
            
        }else if(varType.equalsIgnoreCase("Annual integrals")) {
            // Annual integrals use a fixed entry name, so the CSV check has no effect on this
            // branch.
            createIntegralsPanel(uuid, basinName, shapeID);
        } 
        
        
    }

   
    
    
    /**
     * One run parsed from a comma-separated metadata line; the JList displays its description
     * through toString.
     */
    class ModelRun {
        String uuid;
        boolean isOfficial;
        String description;
        String timeStart;
        String timeEnd;
        String input;
        String username;
        ModelRun(String line) {
            // split on commas outside of quotes
            String[] token = line.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
            // The regex splits on a comma only when an even number of quote marks follows it, so
            // commas inside quoted fields stay; a,"b,c",d gives three tokens. Exactly seven tokens
            // are needed, and then quotes are stripped and each token is trimmed.
            if(token.length == 7){
                for(int j = 0; j < token.length; j++) {
                    token[j] = token[j].replace("\"", "").trim();
                }
                uuid = token[0];
                // Boolean.valueOf gives true only for the text true, ignoring case; any other text
                // marks the run as not official.
                isOfficial = Boolean.valueOf(token[1]);
                description = token[2];
                timeStart = token[3];
                timeEnd = token[4]; 
                input = token[5]; 
                username = token[6]; 
            }else if(Global.isTestMode){
                System.out.println(line);
            }
        }
        
        public String getInfo() { 
            // Multi-line text with tab-separated labels, shown in the run info dialog.
            return String.format(" %s%n username \t%s%n start \t%s%n end  \t%s%n", 
                    description, username, timeStart, timeEnd);
        }
        
        public String getInput() {
            return input;
        }           
        @Override
        public String toString() {
            return description;
        }
    }
    
    
    
}
