/*
 * Builds a two-row panel in which saturation and brightness sliders (0 to 100) edit components 1
 * and 2 of a three-element colour array. The same values appear as 0.00 to 1.00 in read-only
 * fields. Callers push a colour in with setColorComponents. The slider moves this causes, like
 * moves made by the user, update the array and fire a "rainbow" property change that carries the
 * live array, but only while both sliders are above zero. The sliders never change component 0.
 */
package mare;

import java.awt.FlowLayout;
import java.text.DecimalFormat;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class RainbowPanel extends JPanel
{
	/**
	 * Loaded by setColorComponents in place of the caller's values when the incoming component 0
	 * is 1 or more.
	 */
	private double[] defaultColorComponents = {0.0, 0.7, 0.9};
	private double[] colorComponents = new double[3];

	JLabel lbSaturation = new JLabel("Saturation");
	JLabel lbBrightness = new JLabel("Brightness");

	DecimalFormat df = new DecimalFormat("0.00");

	/**
	 * colorComponents is still all zeros at this point, so both sliders start at 0 and both fields
	 * show "0.00" until setColorComponents runs.
	 */
	JSlider sliderSaturation = new JSlider(0, 100, (int)Math.round(100D*colorComponents[1]));
	JSlider sliderBrightness = new JSlider(0, 100, (int)Math.round(100D*colorComponents[2]));

	JTextField tfSaturation = new JTextField(df.format(colorComponents[1]), 4);
	JTextField tfBrightness = new JTextField(df.format(colorComponents[2]), 4);

	public RainbowPanel() 
	{
		tfSaturation.setEditable(false);
		tfBrightness.setEditable(false);
		tfSaturation.setHorizontalAlignment(SwingConstants.RIGHT);
		tfBrightness.setHorizontalAlignment(SwingConstants.RIGHT);

		sliderSaturation.setName("saturation");
		sliderBrightness.setName("brightness");

		// changeListener is declared further down, but every instance field initializer runs
		// before this constructor body, so the listener is already set here.
		sliderSaturation.addChangeListener(changeListener);
		sliderBrightness.addChangeListener(changeListener);

		sliderSaturation.putClientProperty("JSlider.isFilled", Boolean.TRUE);
		sliderBrightness.putClientProperty("JSlider.isFilled", Boolean.TRUE);

		FlowLayout rightFlowLaoyut = new FlowLayout(FlowLayout.RIGHT);
		JPanel pnSaturation = new JPanel(rightFlowLaoyut);
		JPanel pnBrightness = new JPanel(rightFlowLaoyut);

		pnSaturation.add(lbSaturation);
		pnSaturation.add(sliderSaturation);
		pnSaturation.add(tfSaturation);
		pnBrightness.add(lbBrightness);
		pnBrightness.add(sliderBrightness);
		pnBrightness.add(tfBrightness);

		Box boxMain = Box.createVerticalBox();
		boxMain.add(pnSaturation);
		boxMain.add(pnBrightness);
		add(boxMain);
	}

	public void setColorComponents(double[] newColorComponents)
	{
		// The incoming array's length is what gets copied. For example, {0.3, 0.5, 0.8} is taken
		// as is, while {1.0, 0.5, 0.8} loads the defaults instead.
		if (newColorComponents[0] < 1D) System.arraycopy(newColorComponents, 0, colorComponents, 0, newColorComponents.length);
		else System.arraycopy(defaultColorComponents, 0, colorComponents, 0, defaultColorComponents.length);
		// A slider notifies its listeners only when its value actually changes. When it does,
		// sbSliders_stateChanged refreshes the field and may fire the event.
		sliderSaturation.setValue((int)Math.round(100D*colorComponents[1]));
		sliderBrightness.setValue((int)Math.round(100D*colorComponents[2]));
	}

	//Slider listener
	ChangeListener changeListener = new ChangeListener()
	{
		public void stateChanged(ChangeEvent e)
		{
			sbSliders_stateChanged(e);
		}
	};

	void sbSliders_stateChanged(ChangeEvent e)
	{
		int val = ((JSlider)e.getSource()).getValue();
		String name = ((JSlider)e.getSource()).getName();
		if (name.equalsIgnoreCase("saturation"))
		{
			// This is float division, so 70 gives 0.7f, stored as about 0.69999999 and shown as
			// "0.70".
			colorComponents[1] = val/100f;
			tfSaturation.setText(df.format(colorComponents[1]));
		}
		else
			if (name.equalsIgnoreCase("brightness"))
			{
				colorComponents[2] = val/100f;
				tfBrightness.setText(df.format(colorComponents[2]));
			}

		// No event is fired while either slider is at 0.
		if (sliderSaturation.getValue() > 0 && sliderBrightness.getValue() > 0)
		{
			firePropertyChanged();
		}
	}

	public void firePropertyChanged()
	{
		// Because the old value is null, the change is never dropped as unchanged. Receivers get
		// the internal array itself, which later slider moves keep mutating.
		firePropertyChange("rainbow", null, colorComponents);
	}
}
