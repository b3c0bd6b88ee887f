/*
 * Shows time-depth data in a non-modal window with three tabs: two time-series panels and one
 * profile panel, all showing the variable picked in a combo box. setDataURL fetches and parses the
 * data on a SwingWorker thread while a progress bar runs, and done() passes the result to setData,
 * which fills the combo box and hands the data to every tab. Picking a variable or pressing Draw
 * calls setAndDrawVariable, which updates the tabs and the palette, depth and year options, then
 * redraws only the visible tab. One shared TimeSeriesOptions object drives all four graphs and
 * lives in a child dialog that the Options toggle shows and hides. Every component is built lazily
 * by its getter, so it is created exactly once.
 */
package mare.baltsem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingWorker;

import mare.Global;
import mare.MyJProgressBar;
import mare.MyJTabbedPane;
import mare.Utilities;

@SuppressWarnings("serial")
public class DialogTimeSeries extends JDialog
{
  private TimeDepthData             tdData = null;
  private TimeSeriesPanel             tabData = null;
  private TimeSeriesPanel             tabSeason = null;
  private ProfilePanel               tabProfile = null;
  
  private MyJProgressBar              progressBar = null;
  private TimeSeriesOptions             panelOptions = null;
  private JComboBox<TimeDepthMetadata>  cbVariables = null;
  private JButton                       buttonDraw = null;
  private JToggleButton                 buttonShowOptions = null;
  private JTabbedPane                   tabPane = null;
  
  private JDialog                       optionsDialog = null;

  public DialogTimeSeries()
  {
    // The main frame is the owner, and the empty title is replaced on the next line.
    super(Global.mainFrame, "");
    //Shape
    this.setTitle("Time-depth data");      
    this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    this.setModal(false);
    this.setVisible(true);

    Container content = this.getContentPane();
    content.setLayout(new BorderLayout());
    content.add(getTabPane(), BorderLayout.CENTER);
    JPanel pnVariables = new JPanel(new FlowLayout(FlowLayout.RIGHT));

    pnVariables.add(getProgressBar());
    pnVariables.add(getComboBoxVariables());
    pnVariables.add(getButtonShowOptions());
    pnVariables.add(getButtonDraw());
    content.add(pnVariables, BorderLayout.SOUTH);
     
    // nextInt(10) returns 0 to 9, so each shift is 0 to 90 and x and y fall between 75 and 165.
    // For example, a draw of 3 gives 105, so several dialogs usually open at different offsets.
    Random generator = new Random(System.currentTimeMillis());
    int shift_x = 10 * generator.nextInt(10);
    int shift_y = 10 * generator.nextInt(10);
    int x = 75 + shift_x;
    int y = 75 + shift_y;
    this.setBounds(x, y, 600, 300);    
  }
  
  /**
   * The tabs are built here rather than in their own getters so the same options object can be
   * attached to all four graphs before the tabs are added.
   */
  private JTabbedPane getTabPane()
  {
    if (tabPane == null)
    {
      tabPane = new MyJTabbedPane();
      tabData = new TimeSeriesPanel();
      tabSeason = new TimeSeriesPanel();
      tabProfile = new ProfilePanel();

      tabData.getTimeSeriesGraph().setTimeSeriesOptions(getPanelOptions());
      
      tabSeason.getTimeSeriesGraph().setTimeSeriesOptions(getPanelOptions());
      
      tabProfile.getGraphPanel().setTimeSeriesOptions(getPanelOptions());
      tabProfile.getGraphExpPanel().setTimeSeriesOptions(getPanelOptions());
      
      tabPane.addTab ("Data", null, tabData, Global.getTip("baltsem.tab.data"));
      tabPane.addTab ("Season", null, tabSeason, Global.getTip("baltsem.tab.season"));
      tabPane.addTab ("Profile", null, tabProfile, Global.getTip("baltsem.tab.profile"));
    }
    return tabPane;
  }
  
  private void setData(TimeDepthData tdData)
  {
    // The field is set before the loop because adding the first item to the empty combo selects
    // it, which fires the item listener and draws variable 0 from this field.
    this.tdData = tdData;
    
    if (tdData != null)
    {
      // Items are appended to whatever the combo already holds.
      for (TimeDepthMetadata td : tdData.tdMetadataList)
        cbVariables.addItem(td);
      cbVariables.setVisible(true);
      // The Data and Season tabs get the same panel type and differ only in the third argument, 0
      // versus 1.
      tabData.setData(tdData, getComboBoxVariables().getSelectedIndex(), 0);
      tabSeason.setData(tdData, getComboBoxVariables().getSelectedIndex(), 1);
      tabProfile.setData(tdData, getComboBoxVariables().getSelectedIndex());
    }    
  }  

  /**
   * The only use of the file name is the case-insensitive ".csv" test passed to the parser. The
   * basin name and metadata list are handed on unchanged.
   */
  public void setDataURL(final String basinName, final String fileName, final String servletBaltsemURL, 
      final List<TimeDepthMetadata> tbMetadataList)
  {
    SwingWorker<TimeDepthData, Void> worker = new SwingWorker<TimeDepthData, Void>()
    {
      @Override
      protected TimeDepthData doInBackground() throws Exception 
      {
        List<String> res = Utilities.requestData(servletBaltsemURL, -1, -1);
        
        return new TimeDepthData(basinName, res, fileName.toLowerCase().endsWith(".csv"), tbMetadataList);
      }
      
      @Override
      protected void done()
      {
        // done() runs whether the load succeeded or failed, so the progress bar stops in both
        // cases.
        getProgressBar().stop();
        // The combo box and the graphs are filled on the event thread.
        try
        {
          // get() rethrows any exception from doInBackground wrapped in an ExecutionException,
          // which the catch below reports.
          setData(get());
        }
        catch (Exception e)
        {
          e.printStackTrace();
          JOptionPane.showMessageDialog(DialogTimeSeries.this, "Could not load the time-depth data.",
              getTitle(), JOptionPane.ERROR_MESSAGE);
        }
      }
    };

    worker.execute();
    getProgressBar().start();
  }    

  /**
   * Every tab is given the new variable index, but only the one currently selected is redrawn at
   * the end.
   */
  private void setAndDrawVariable(int iVar)
  {
    tabData.setData(tdData, iVar, 0);
    tabSeason.setData(tdData, iVar, 1);
    tabProfile.setData(tdData, iVar);
    
    //Set min & max values for palette &  depth boundary
    if (tdData != null && tdData.minValue != null && tdData.maxValue != null)
    {
      if (getPanelOptions().useRealMinMaxPaletteValues())
      {
        double fmin = tdData.minValue[iVar];
        double fmax = tdData.maxValue[iVar];
        // The palette range is applied only when it is non-empty. For min 2 and max 12 the step is
        // (12 - 2) / 100 = 0.1, while equal values leave the earlier palette in place rather than
        // giving a zero step.
        if (fmin < fmax)
        {
          getPanelOptions().setMinPalette(fmin);
          getPanelOptions().setMaxPalette(fmax);
          double step = (fmax - fmin)/100;
          getPanelOptions().setStepPalette(step);
        }
      }
      if (getPanelOptions().useRealDepthBoundary())
      {
        getPanelOptions().setMinDepth(0.0);
        // The depth axis runs from the surface down to the middle of the last layer, not to its
        // bottom.
        getPanelOptions().setMaxDepth(tdData.middleOfLayer(tdData.lastLayer));
      }
      getPanelOptions().setMinMaxYears(tdData.getMinYear(), tdData.getMaxYear());
      getPanelOptions().setDateBegin(tdData.getFromYear());
      getPanelOptions().setDateEnd(tdData.getToYear());
    }
    
    // Hidden tabs hold the new data but are not redrawn here.
    Component selectedComponent = getTabPane().getSelectedComponent();
    if (selectedComponent instanceof TimeSeriesPanel)
    {
      TimeSeriesPanel panel = (TimeSeriesPanel) selectedComponent;
      panel.selectPlotTab();
      panel.getTimeSeriesGraph().redrawTSGraphic();
    }
    else if (selectedComponent instanceof ProfilePanel)
    {
      ProfilePanel panel = (ProfilePanel) selectedComponent;
      panel.GraphRefresh();
    }
  }
  
  private JComboBox<TimeDepthMetadata> getComboBoxVariables()
  {
    if (cbVariables == null)
    {
      cbVariables = new JComboBox<TimeDepthMetadata>();
      cbVariables.setVisible(false);
      cbVariables.addItemListener(new ItemListener()
      {
        @Override
        public void itemStateChanged(ItemEvent e)
        {
          // Only selections count, because a change fires a DESELECTED event too. A disabled combo
          // triggers no redraw.
          if (cbVariables.isEnabled() && 
              e.getStateChange() == ItemEvent.SELECTED)
            setAndDrawVariable(cbVariables.getSelectedIndex());
        }
      });
    }
    return cbVariables;
  }
  
  private JButton getButtonDraw()
  {
    if (buttonDraw == null)
    {
      buttonDraw = new JButton("Draw");
      buttonDraw.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          // This redraws the current variable even when the selection has not changed, for example
          // after the options were edited.
          setAndDrawVariable(cbVariables.getSelectedIndex());          
        }
      });
    }
    return buttonDraw;
  }
  
  private JToggleButton getButtonShowOptions()
  {
    if (buttonShowOptions == null)
    {
      buttonShowOptions = new JToggleButton("Options");
      buttonShowOptions.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          // The toggle's state decides whether the options dialog is visible.
          getOptionsDialog().setVisible(getButtonShowOptions().isSelected());
        }
      });
    }
    return buttonShowOptions;
  }
  
  private JDialog getOptionsDialog()
  {
    if (optionsDialog == null)
    {
      optionsDialog = new JDialog(this, "Options...");
      optionsDialog.setModal(false);
      optionsDialog.setVisible(false);
      optionsDialog.setLayout(new BorderLayout());
      optionsDialog.getContentPane().add(getPanelOptions(), BorderLayout.CENTER);
      optionsDialog.pack();
      optionsDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
      optionsDialog.addComponentListener(new ComponentAdapter()
      {
        @Override
        public void componentHidden(ComponentEvent e)
        {
          // This keeps the toggle in step when the user closes the options window itself, since
          // HIDE_ON_CLOSE fires componentHidden.
          getButtonShowOptions().setSelected(false);
        }
      });
    }
    // The dialog is repositioned on every call: its right edge lines up with the parent's right
    // edge and its top sits at the parent's bottom. For a parent at (100,100) of size 600x300 and
    // a dialog 400 wide, it goes to (300,400).
    Point parentLocation = optionsDialog.getParent().getLocationOnScreen();
    Dimension parentDimension = optionsDialog.getParent().getSize();
    Dimension dialogDimension = optionsDialog.getSize();
    optionsDialog.setLocation(parentLocation.x + (parentDimension.width - dialogDimension.width),
        parentLocation.y + parentDimension.height);
    return optionsDialog;
  }
  
  private MyJProgressBar getProgressBar()
  {
    if (progressBar == null)
    {
      progressBar = new MyJProgressBar();
    }
    return progressBar;
  }
  
  private TimeSeriesOptions getPanelOptions()
  {
    if (panelOptions == null)
    {
      panelOptions = new TimeSeriesOptions();
      panelOptions.addPropertyChangeListener(new PropertyChangeListener()
      {
        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
          final String propName = evt.getPropertyName();
          // Only "dates_changed" is handled. The data is recomputed for the new date range and
          // averaging period under a wait cursor, and no redraw happens until the next Draw or
          // selection.
          if (propName.equals("dates_changed") && tdData != null)
          {
            Utilities.setWaitCursor();
            tdData.calculate(getPanelOptions().getDateBegin(), getPanelOptions().getDateEnd(), getPanelOptions().getAveragingPeriod());
            Utilities.setDefaultCursor();
          }
        }
      });
      // The defaults are applied once, when the options object is first created.
      setParameters(0.0, 0.5D, 20.0D, 0.0D, 150.0D, 90);
    }
    return panelOptions;
  }

  private void setParameters(double palMin, double palStep, double palMax, double minDepth, double maxDepth, int maxGap)
  {
    // The palette step never drops below 0.01, so 0.005 becomes 0.01 while 0.5 is kept.
    panelOptions.setStepPalette(palStep > 0.01 ? palStep : 0.01);
    // These flags act as in setAndDrawVariable: ranges are applied only when the matching option
    // is on.
    if (panelOptions.useRealMinMaxPaletteValues())
    {
      panelOptions.setMinPalette(palMin);
      panelOptions.setMaxPalette(palMax);
    }
    if (panelOptions.useRealDepthBoundary())
    {
      panelOptions.setMinDepth(minDepth);
      panelOptions.setMaxDepth(maxDepth);
    }
  }  
}
