/*
 * Debug frame that shows a PalettePanel above three sliders for L, a and b. Each slider change
 * writes one component of colorComponents and converts the triple with Utilities.LabColor. The
 * resulting colour is painted into a 100x100 image shown in a label, and the Color's text is
 * printed underneath.
 */
package mare;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Класс, который предназначен для отладки отдельно взятой палитры
 * 
 */

public class TestPaletteEditor extends JFrame
{

	/**
	 * These starting values differ from the slider starts (50, 0, 0), and each component keeps its
	 * value until its own slider moves. For example, moving L to 60 first converts {60, 12, 21}.
	 */
	double[] colorComponents = {55.0, 12.0, 21.0};
	JSlider slider_L = new JSlider(0, 100, 50);
	JSlider slider_a = new JSlider(-127, 127, 0);
	JSlider slider_b = new JSlider(-127, 127, 0);

	BufferedImage img;
	JLabel lbImage = new JLabel();

	JLabel lb_L = new JLabel("L=");
	JLabel lb_a = new JLabel("a=");
	JLabel lb_b = new JLabel("b=");

	/**
	 * Each field stays empty until its slider first changes.
	 */
	JTextField tf_L = new JTextField(3);
	JTextField tf_a = new JTextField(3);
	JTextField tf_b = new JTextField(3);

	JLabel lbBottom = new JLabel(" ");
	
    PalettePanel palettePanel = new PalettePanel(false);

	TestPaletteEditor()
	{
		this.palettePanel.setMinPalette(1D);
		this.palettePanel.setStepPalette(0.5D);
		this.palettePanel.setMaxPalette(15D);
		this.palettePanel.setPalette(new Palette(0D, 0.7D, 0.9D));
		
		// The label's ImageIcon wraps this same image, so drawing into img and repainting lbImage
		// updates the swatch without creating a new icon.
		img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB_PRE);
		lbImage.setIcon(new ImageIcon(img));
		JPanel pnColor = new JPanel(new BorderLayout());
		pnColor.add(lbImage, BorderLayout.WEST);

		ChangeListener changeListener = new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				slider_stateChanged(e);
			}
		};
		
		// slider_stateChanged uses these names, compared without regard to case, to pick the
		// component to update.
		slider_L.setName("L");
		slider_a.setName("a");
		slider_b.setName("b");
		
		slider_L.addChangeListener(changeListener);
		slider_a.addChangeListener(changeListener);
		slider_b.addChangeListener(changeListener);
				
		Box box = Box.createVerticalBox();
		
		tf_L.setEditable(false);
		tf_a.setEditable(false);
		tf_b.setEditable(false);
		
		JPanel pn_L = new JPanel();
		pn_L.add(slider_L);
		pn_L.add(lb_L);
		pn_L.add(tf_L);
		box.add(pn_L);
		JPanel pn_a = new JPanel();
		pn_a.add(slider_a);
		pn_a.add(lb_a);
		pn_a.add(tf_a);
		box.add(pn_a);
		JPanel pn_b = new JPanel();
		pn_b.add(slider_b);
		pn_b.add(lb_b);
		pn_b.add(tf_b);
		box.add(pn_b);
		
		pnColor.add(box, BorderLayout.CENTER);

		JPanel pnBottom = new JPanel(new BorderLayout());
		pnBottom.add(lbBottom, BorderLayout.WEST);
		
		getContentPane().add(this.palettePanel, BorderLayout.NORTH);
		getContentPane().add(pnColor, BorderLayout.CENTER);
		getContentPane().add(pnBottom, BorderLayout.SOUTH);
	}
	
	public static void main(String[] args)
	{
		JFrame main = new TestPaletteEditor();
		
		main.pack();
		main.setVisible(true);
		main.setDefaultCloseOperation(EXIT_ON_CLOSE);	
	}
	
	public void slider_stateChanged (ChangeEvent e)
	{
		int val = ((JSlider)e.getSource()).getValue();
		String name = ((JSlider)e.getSource()).getName();
		// Any name other than L or a falls through to component 2.
		if (name.equalsIgnoreCase("L"))
		{
			colorComponents[0] = val;
			// The text comes from the double, so a value of 60 shows as "60.0".
			tf_L.setText((colorComponents[0]) + "");
		}
		else if (name.equalsIgnoreCase("a"))
		{
			colorComponents[1] = val;
			tf_a.setText((colorComponents[1]) + "");
		}
		else
		{
			colorComponents[2] = val;
			tf_b.setText((colorComponents[2]) + "");
		}
		// Every change refills the whole image, and the graphics context is disposed once the fill
		// is done.
		Graphics2D g = (Graphics2D)img.getGraphics();

		Color color = Utilities.LabColor(colorComponents);

		lbBottom.setText(color.toString());

		g.setPaint(color);

		g.fillRect(0,0,100,100);
		g.dispose();
		lbImage.repaint();
	}
}
