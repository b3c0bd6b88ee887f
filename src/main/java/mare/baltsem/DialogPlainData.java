/*
 * Shows plain text fetched from a servlet, or passed to the constructor, in a scrollable text
 * area, and lets the user save that text to a .dat file. setDataURL fetches the text on a worker
 * thread and puts it into the text area on the event thread, with a progress bar running while it
 * waits. The Save button writes the current text area contents, so any edits the user made are
 * saved.
 */
package mare.baltsem;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Random;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

import mare.Global;
import mare.MyFileFilter;
import mare.MyJButton;
import mare.MyJProgressBar;
import mare.Utilities;

/**
 * Dialog to show ASCII data
 */
public class DialogPlainData extends JDialog {

  private JTextArea textArea=null;
  private MyJProgressBar progressBar=null;
  private MyJButton saveButton=null;
  
  public DialogPlainData() {
    super(Global.mainFrame,"");
    InitPanel();
  }

  public DialogPlainData(String strData) {
    this();
    setData(strData);
  }

  private void InitPanel() {
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    setModal(false);
    // The dialog is made visible before its components are added.
    setVisible(true);

    getContentPane().setLayout(new BorderLayout());
    // central Panel
    JPanel centerPanel = new JPanel(new BorderLayout(0, 0));
    centerPanel.add(new JScrollPane(getTextArea()), BorderLayout.CENTER);
    getContentPane().add(centerPanel, BorderLayout.CENTER);
    // bottom panel
    JPanel bottomPanel=new JPanel(new FlowLayout(FlowLayout.RIGHT));
    bottomPanel.add(getProgressBar());
    bottomPanel.add(getSaveButton());
    getContentPane().add(bottomPanel, BorderLayout.SOUTH);

    // The shift is 0 to 90 in steps of 10, so each new dialog opens somewhere between 75 and 165
    // pixels from the corner.
    Random generator = new Random(System.currentTimeMillis());
    int shift_x=10*generator.nextInt(10);
    int shift_y=10*generator.nextInt(10);
    int x=75+shift_x, y=75+shift_y;
    setBounds(x, y, 600, 300);
    
  }
  
  private MyJProgressBar getProgressBar() {
    if (progressBar==null) {
      progressBar=new MyJProgressBar();
    }
    return progressBar;
  }
  
  public void setData(String strData) {
    getTextArea().setText(strData);
  }
  
  private JTextArea getTextArea() {
    if (textArea==null) {
      textArea=new JTextArea();
    }
    return textArea;
  }
  
  private MyJButton getSaveButton() {
    if (saveButton==null) {
      saveButton=new MyJButton("Save");
      saveButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          saveData();
        }
      });
    }
    return saveButton;
  }

  private void saveData() {
    JFileChooser chooser = new JFileChooser();
    MyFileFilter filter=new MyFileFilter();
    filter.addExtension("dat");
    filter.setDescription("ASCII file");
    chooser.setFileFilter(filter);
    int ret=chooser.showSaveDialog(null);
    if (ret == JFileChooser.APPROVE_OPTION) {
      File file=chooser.getSelectedFile();
      // check file extension
      String ext=filter.getExtension(file);
      // A name whose extension is not dat, ignoring case, gets ".dat" appended. For example,
      // "out.txt" becomes "out.txt.dat", while "out.DAT" is kept as it is.
      if (ext==null || ext.compareToIgnoreCase("dat") != 0) {
        file=new File(file.getPath()+".dat");
      }
      // check if file already exists and should be replaced
      if (!file.exists() || JOptionPane.showConfirmDialog(Global.mainFrame,
          "File "+file.getName()+" already exists. Do you want to replace it?",
          "Save", JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE)==JOptionPane.YES_OPTION) {

        // try-with-resources closes the writer even when a write fails. FileWriter encodes the
        // text with the platform's default charset.
        try (FileWriter out=new FileWriter(file)) {
          out.write(getTextArea().getText());
        } catch (IOException e) {
          e.printStackTrace();
          JOptionPane.showMessageDialog(Global.mainFrame, "Error. File "+file.getName()+
              " was not saved completely", "Save", JOptionPane.ERROR_MESSAGE);
        }
      }
    }
  }
  
  public void setDataURL(String servletBaltsemURL) {
    SwingWorker worker=new SwingWorker<String,Void>(){
      @Override
      protected String doInBackground() throws Exception {
        // The text is fetched on a background thread so the dialog stays responsive while waiting.
        return Utilities.requestData(servletBaltsemURL);
      }
      @Override
      protected void done() {
        getProgressBar().stop();
        try {
          // The text is set on the event thread.
          setData(get());
        } catch (Exception e) {
          // A failed request only prints a stack trace, and the text area keeps its previous
          // contents.
          e.printStackTrace();
        }
      }
    };
    worker.execute();
    getProgressBar().start();
  }
  
}
