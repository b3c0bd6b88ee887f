/*
 * Lets the user pick a results directory, checks that it holds a fixed set of required files, zips
 * it and posts the zip to the server with an account and a description. Choosing a directory runs
 * GetListOfMissedFiles and fills both fields only when nothing is missing. The Upload button
 * checks the inputs, disables itself and starts a SwingWorker that calls zipResults and then
 * upload off the event thread. done() stops the progress bar and either clears the fields or
 * re-enables the button and reports the error. On an OK response, upload also disposes the window
 * that holds the panel.
 */
package mare.baltsem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

import mare.Global;
import mare.MyJProgressBar;

public class ResultUploadPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The account is fixed at construction; it is checked before each upload and sent as a request
	 * header.
	 */
	private String account = null;
	private JTextField textFieldDescription;
	private JTextField textFieldDirectory;
	private MyJProgressBar progressBar = null;
	/**
	 * Create the panel.
	 */
	public ResultUploadPanel(String userAccount) {
		account = userAccount;
		
		setLayout(new BorderLayout(0, 0));

		// panelDirectory
		JPanel panelDirectory = new JPanel();
		panelDirectory.setLayout(new BoxLayout(panelDirectory, BoxLayout.X_AXIS));
		panelDirectory.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		JLabel lblDirectory = new JLabel("Directory: ");
		panelDirectory.add(lblDirectory);

		textFieldDirectory = new JTextField();
		textFieldDirectory.setEditable(false);
		panelDirectory.add(textFieldDirectory);
		JButton btnSelectDirectory = new JButton("...");
		btnSelectDirectory.setMargin(new Insets(0, 3, 0, 3));
		btnSelectDirectory.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				JFileChooser chooser = new JFileChooser();
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				chooser.setApproveButtonText("Select");

				chooser.setAcceptAllFileFilterUsed(false);
				chooser.setDialogTitle("Select directory");
				FileNameExtensionFilter filter = new FileNameExtensionFilter(
						"Directories", " ");
				chooser.addChoosableFileFilter(filter);

				if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
					// A directory is taken only if every required name is present; the description
					// then defaults to the directory name and can still be edited.
					List missedFiles = GetListOfMissedFiles(chooser.getSelectedFile());
					if (missedFiles.size() == 0){
						textFieldDescription.setText(chooser.getSelectedFile()
								.getName());
						textFieldDirectory.setText(chooser.getSelectedFile()
								.getAbsolutePath());
					} else {
						// Only the count is shown here; GetListOfMissedFiles prints the missing
						// names to standard output.
						JOptionPane.showMessageDialog(Global.mainFrame,
								String.format("There are %d missed files", missedFiles.size()), "Error", JOptionPane.ERROR_MESSAGE);
					}
				}

			}
		});
		panelDirectory.add(btnSelectDirectory);
	    Dimension dim = panelDirectory.getPreferredSize();
	    // The height is capped at the preferred height while the width is unbounded, so the
	    // vertical BoxLayout of the centre panel does not stretch this row to fill spare height.
	    panelDirectory.setMaximumSize(new Dimension(Integer.MAX_VALUE, dim.height));
		
	    // panelDescription
	    JPanel panelDescription = new JPanel();
	    JLabel labelDescription = new JLabel("Description: ");
	    panelDescription.setLayout(new BoxLayout(panelDescription, BoxLayout.X_AXIS));
	    panelDescription.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	    panelDescription.add(labelDescription);
	    textFieldDescription = new JTextField();
	    panelDescription.add(textFieldDescription);
	    Dimension dimDesc = panelDescription.getPreferredSize();
	    panelDescription.setMaximumSize(new Dimension(Integer.MAX_VALUE, dimDesc.height));
		
	    // panelUpload
	    JPanel panelUpload = new JPanel();
	    panelUpload.setLayout(new BoxLayout(panelUpload, BoxLayout.X_AXIS));
	    panelUpload.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	    
	    JButton btnUpload = new JButton("Upload");
	    btnUpload.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				String description = getDescription();
				String directoryName = getDirectory();
				
				// The checks run in the order account, directory, description; the first one that
				// fails shows its message and returns before any worker starts.
				if (account == null || account.isEmpty()){
					JOptionPane.showMessageDialog(Global.mainFrame, "Account shouldn't be empty", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				else if (directoryName == null || directoryName.isEmpty()){
					JOptionPane.showMessageDialog(Global.mainFrame, "Directory name shouldn't be empty", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				else if (description == null || description.isEmpty()){
					JOptionPane.showMessageDialog(Global.mainFrame, "Description shouldn't be empty", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}

				try {
					// Disabled before the worker starts so a second click cannot start another
					// upload; done() enables it again only after a failure.
					btnUpload.setEnabled(false);
					SwingWorker<Object, Void> worker = new SwingWorker<Object, Void>() {

						@Override
						protected Object doInBackground() throws Exception {
							// The zip sits beside the directory as a sibling; for example
							// "/data/run1" gives "/data/run1.zip". The field text is read when the
							// worker runs, not when the button is clicked.
							File zipFile = new File(getDirectory() + ".zip");
							zipResults(new File(getDirectory()), zipFile);
							upload(Global.BALTSEMserverURL + "/uploadResults_old", zipFile, account, getDescription());
							// Reached only if upload returns normally; after an upload exception
							// the zip is not deleted. The fields are cleared in done().
							zipFile.delete();
							return null;
						}
					
						@Override
						protected void done() {
							getProgressBar().stop();
							try {
								get();
								// After a success the button stays disabled; upload also disposes
								// the window on an OK response.
								textFieldDirectory.setText("");
								textFieldDescription.setText("");
							} catch (Exception ex) {
								btnUpload.setEnabled(true);
								JOptionPane.showMessageDialog(Global.mainFrame, "Upload failed: " + (ex.getCause() != null ? ex.getCause() : ex), "Error", JOptionPane.ERROR_MESSAGE);
							}
						}
					};
					worker.execute();
					// done() runs on the event thread, which is busy with this handler, so start()
					// here always runs before the stop() in done(), even if the worker finishes at
					// once.
					getProgressBar().start();

				} catch (Exception e) {
					
					e.printStackTrace();
				}
			}
		});
	    panelUpload.add(Box.createHorizontalGlue());
	    JPanel pnProgressBar = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 5));
	    pnProgressBar.add(getProgressBar());
	    panelUpload.add(pnProgressBar);
	    panelUpload.add(Box.createHorizontalStrut(5));
	    panelUpload.add(btnUpload);
	    
	    
	    // initialize central panel and add all the sub-panels
		JPanel panelCenter = new JPanel();
		panelCenter.setLayout(new BoxLayout(panelCenter, BoxLayout.Y_AXIS));
		
		panelCenter.add(Box.createVerticalStrut(5)); // vertical space on top

		panelCenter.add(panelDirectory);
		panelCenter.add(panelDescription);

		panelCenter.add(Box.createVerticalGlue()); // vertical space at the bottom

		panelCenter.add(Box.createVerticalStrut(5)); // vertical space at the bottom
		
		add(panelCenter, BorderLayout.CENTER);
		add(panelUpload, BorderLayout.SOUTH);
		
		this.setPreferredSize(new Dimension(450,100));
	}
	
	/**
	 * Builds the required names from four Utils name arrays, starting at index 1 so each array's
	 * first entry is skipped, plus 13 numbered files for each of 5 prefixes (65 names). Returns
	 * the required names that are absent. Names must match exactly, since they are looked up as
	 * HashMap keys.
	 */
	private List GetListOfMissedFiles(File dir){
		List<String> missedNames = new ArrayList<String>();
		List<String> requiredNames = new ArrayList<String>();
		Map<String, File> allFiles = new HashMap<String, File>(); 
		
		File [] files = dir.listFiles();
		long totalLength = 0;
		long requiredLength = 0;
		for (File file : files) {
			// The total covers every entry in the directory, required or not; it is only printed.
			totalLength += file.length();
			allFiles.put(file.getName(), file);
		}

		// generate list of pelagic and benthic files which are required
		for (int i=1; i<Utils.benthicFileName.length; i++){
			requiredNames.add(Utils.benthicFileName[i]);
		}
		for (int i=1; i<Utils.benthicFluxFileName.length; i++){
			requiredNames.add(Utils.benthicFluxFileName[i]);
		}
		for (int i=1; i<Utils.pelagicFileName.length; i++){
			requiredNames.add(Utils.pelagicFileName[i]);
		}
		for (int i=1; i<Utils.pelagicFluxFileName.length; i++){
			requiredNames.add(Utils.pelagicFluxFileName[i]);
		}
		
		// generate list of integral files which are required 
		String[] annualIntegrals = new String[]{"pfa","sts","sfa","land","atmo"};
		for (int i=0; i<annualIntegrals.length; i++){
			for (int j=1; j<14; j++){
				// j runs from 1 to 13 and %02d pads it, so the first prefix gives "pfa01.dat"
				// through "pfa13.dat".
				requiredNames.add(String.format("%s%02d.dat", annualIntegrals[i],j));
			}
		}
		
		// checkout if missed any names
		for (String name : requiredNames){
			if (!allFiles.containsKey(name)){
				missedNames.add(name);
			}else{
				// Only the required files that are present count here; both sums are printed and
				// change nothing else.
				requiredLength += allFiles.get(name).length();
			}
		}

		// print missed names
		for (String missed : missedNames){
			System.out.println(missed);
		}
		
		System.out.printf("Total: %d, required: %d \n", totalLength, requiredLength);
		
		
		return missedNames;
	}
	
	public MyJProgressBar getProgressBar() {
		if (progressBar == null) {
			progressBar = new MyJProgressBar();
		}
		return progressBar;
	}
	
	public String getDescription(){
		return textFieldDescription.getText();
	}

	public String getDirectory(){
		return textFieldDirectory.getText();
	}
	
	/**
	 * Sends the file bytes as the raw POST body; file name, account and description travel as
	 * request headers. A non-200 code is thrown as an exception, so the caller does not carry on
	 * as after success.
	 */
	private void upload(String uploadURL, File uploadFile, String account, String description) throws Exception{
			
			
			final int BUFFER_SIZE = 4096;
			URL url = new URL(uploadURL);
	        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
	        httpConn.setUseCaches(false);
	        // A connect timeout of 0 means the connection attempt waits with no limit.
	        httpConn.setConnectTimeout(0);
	        //infinite timeout
	        httpConn.setDoOutput(true);
	        httpConn.setRequestMethod("POST");
	
	        // pass fileName, account and description
	        httpConn.setRequestProperty("fileName", uploadFile.getName());
	        httpConn.setRequestProperty("account", account);
	        httpConn.setRequestProperty("description", description);
	        
	        // The file is opened before connecting, and the finally block closes it even if
	        // connect or a write throws.
	        FileInputStream inputStream = new FileInputStream(uploadFile);
	        try {
	
	        httpConn.connect();
	        OutputStream outputStream = httpConn.getOutputStream();
	
	        byte[] buffer = new byte[BUFFER_SIZE];
	        int bytesRead = -1;
	        int i = 0;
	        // Copies in 4096-byte chunks with a shorter last one; for example, a 10000-byte zip
	        // goes as 4096, 4096 and 1808 bytes.
	        while ((bytesRead = inputStream.read(buffer)) != -1) {
	            outputStream.write(buffer, 0, bytesRead);
	            System.out.printf("buffer=%d size=%d\n", i++, bytesRead);
	        }
	        System.out.printf("done?\n");
	
	        // The body is closed before the response code is read, which ends the request and lets
	        // the server reply.
	        outputStream.close();
	        } finally {
	        inputStream.close();
	        }
	
	        int responseCode = httpConn.getResponseCode();
	        
	        // always check HTTP response code from server
	        if (responseCode == HttpURLConnection.HTTP_OK) {
	            // The body of an OK response is only echoed to standard output line by line.
	            BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
	            String response = "";
	            while ((response = reader.readLine()) != null){
	                System.out.println(response);	            	
	            }
	            
	        } else {
	            throw new Exception("Server returned non-OK code: " + responseCode);
	        }

	        // Runs only for an OK response; an exception leaves the window open.
	        SwingUtilities.invokeLater(new Runnable() {
	            public void run() {
	                SwingUtilities.getWindowAncestor(ResultUploadPanel.this).dispose();
	            }
	        });
	}
	
	/**
	 * Writes every entry of resultsDir into a flat zip, each under its own file name. Exceptions
	 * are printed, the partial zip is deleted and the error is rethrown, so no upload follows.
	 */
	private void zipResults(File resultsDir, File zipFile){
		try {
		    // The zip file is created or overwritten at once, so after a failure the catch block
		    // has a partial file to delete.
		    ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
		    try {

		    //****** add results files to the zip stream ********
		  
		    //generate an array of files	
		    String[] files = resultsDir.list();
		  	    
		    BufferedInputStream in = null;
		    byte[] data    = new byte[1000];
		    int count;
		  	    	
		    // Entries are named by file name alone, so the zip is flat and holds no folder path.
		    for (int i=0; i<files.length;i++)
		    {
		    	in = new BufferedInputStream(new FileInputStream(resultsDir.getPath()+"/"+files[i]), 1000);
		       	out.putNextEntry(new ZipEntry(files[i]));
		      	while((count = in.read(data,0,1000)) != -1)
		      	{
		 	   	out.write(data, 0, count);
		       	}
		      	// Each input stream is closed before its entry is closed, so a directory with many
		      	// files does not leave many handles open.
		      	in.close();
		     	out.closeEntry();    		
		    }
		        
		    out.flush();
		    } finally {
		    // Closing in finally releases the zip file, so the delete in the catch block can
		    // remove it.
		    out.close();
		    }
		} catch (Exception e) {
			e.printStackTrace();
			zipFile.delete();
			// Wrapping in a RuntimeException lets the error reach doInBackground without a
			// declared checked exception, which stops the upload.
			throw new RuntimeException(e);
		}
	}
	

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					UIManager.setLookAndFeel(UIManager
							.getCrossPlatformLookAndFeelClassName());
					JDialog.setDefaultLookAndFeelDecorated(true);
					// The option array is empty, so the dialog has no buttons; it closes after a
					// successful upload or when the user closes it.
					JOptionPane.showOptionDialog(Global.mainFrame, new ResultUploadPanel("user@mail.example"), "Upload modelling results", JOptionPane.DEFAULT_OPTION,
							JOptionPane.PLAIN_MESSAGE, null, new Object[] {},
							null);

				} catch (Exception e) { e.printStackTrace();
				}
			}
		});
	}

}
