/*
 * Paints a 255 by 255 colour field and lets the user pick its second and third colour components
 * by clicking or dragging on it. Mouse input goes through image_proceedMouseEvent, which sets
 * colorComponents, moves the ring marker via drawComponentsMark and fires a "monochrome" property
 * change; setColorComponents moves the marker without firing. Both paths share mouseBackground,
 * the saved pixels under the current marker.
 */
package mare;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.text.DecimalFormat;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

class MonochromePanel extends JPanel {
  private double[] defaultColorComponents = {50, 0, 0};
  private double[] colorComponents = new double[3];

  BufferedImage img = null;
  JLabel lbImage = new JLabel();

  DecimalFormat df = new DecimalFormat("0.0");
  JTextField tf_a = new JTextField(4);
  JTextField tf_b = new JTextField(4);

  public MonochromePanel() {
    tf_a.setEditable(false);
    tf_a.setHorizontalAlignment(SwingConstants.RIGHT);
    tf_b.setEditable(false);
    tf_b.setHorizontalAlignment(SwingConstants.RIGHT);

    if (img == null) {
      img = new BufferedImage(255, 255, BufferedImage.TYPE_INT_ARGB_PRE);
      drawImage();
    }
    lbImage.setIcon(new ImageIcon(img));
    lbImage.addMouseMotionListener(new MouseMotionListener() {
      public void mouseDragged(MouseEvent e) {
        image_proceedMouseEvent(e);
      }

      public void mouseMoved(MouseEvent e) {
      }
    });
    lbImage.addMouseListener(new MouseListener() {
      public void mouseClicked(MouseEvent e) {
        image_proceedMouseEvent(e);
      }

      public void mousePressed(MouseEvent e) {
      }

      public void mouseReleased(MouseEvent e) {
      }

      public void mouseEntered(MouseEvent e) {
      }

      public void mouseExited(MouseEvent e) {
      }
    });
    JPanel pn_a = new JPanel();
    pn_a.add(new JLabel("a=", SwingConstants.RIGHT));
    pn_a.add(tf_a);

    JPanel pn_b = new JPanel();
    pn_b.add(new JLabel("b=", SwingConstants.RIGHT));
    pn_b.add(tf_b);

    Box eastBox = Box.createVerticalBox();
    eastBox.add(pn_a);
    eastBox.add(pn_b);

    setLayout(new FlowLayout(FlowLayout.LEFT));
    add(lbImage);
    add(eastBox);
  }

  Raster mouseBackground = null;

  public void setColorComponents(double[] newColorComponents) {
    // The array must hold at most three values. A first component above 1 is copied as is;
    // otherwise the defaults {50, 0, 0} are used.
    if (newColorComponents[0] > 1) {
      System.arraycopy(newColorComponents, 0, colorComponents, 0, newColorComponents.length);
    }
    else {
      System.arraycopy(defaultColorComponents, 0, colorComponents, 0, defaultColorComponents.length);
    }
    drawComponentsMark();
    tf_a.setText(df.format(colorComponents[1]));
    tf_b.setText(df.format(colorComponents[2]));
  }

  private void drawImage() {
    Graphics2D g = (Graphics2D) img.getGraphics();
    double[] lab = new double[3];
    lab[0] = 50;
    // a maps left to right and b bottom to top, so a=-127, b=127 is pixel (0,0) and a=127, b=-127
    // is pixel (254,254).
    for (int a = -127; a < 128; a++) {
      lab[1] = a;
      for (int b = -127; b < 128; b++) {
        lab[2] = b;
        g.setColor(Utilities.LabColor(lab));
        g.fillRect(a + 127, 127 - b, 1, 1);
      }
    }
    lbImage.repaint();
  }

  void drawComponentsMark() {
    // Restore before saving, because the other order would copy the old ring into the new
    // background.
    if (mouseBackground != null) {
      img.setData(mouseBackground);
    }
    int x = (int) Math.round(colorComponents[1] + 127);
    int y = (int) Math.round(127 - colorComponents[2]);

    int xMax = img.getWidth();
    int yMax = img.getHeight();

    // The saved 10 by 10 block is pushed inside the image at the edges; for example x=254 gives
    // 249, which is clamped to 245, so the block spans 245 to 254.
    int xr = x - 5;
    xr = (xr < 0) ? 0 : (xr + 10 >= xMax) ? xMax - 10 : xr;
    int yr = y - 5;
    yr = (yr < 0) ? 0 : (yr + 10 >= yMax) ? yMax - 10 : yr;

    Rectangle rec = new Rectangle(xr, yr, 10, 10);
    mouseBackground = img.getData(rec);

    Graphics2D g = (Graphics2D) img.getGraphics();
    g.setColor(Color.BLACK);
    g.drawOval(x - 4, y - 4, 8, 8);
    lbImage.repaint();
  }

  void image_proceedMouseEvent(MouseEvent e) {
    int x = e.getX();
    int y = e.getY();

    int xMax = img.getWidth();
    int yMax = img.getHeight();
    // Drags can leave the label, so points outside the image are dropped.
    if (x < 0 || x >= xMax || y < 0 || y >= yMax) return;

    // This is the inverse of the drawImage mapping: a click at (137,107) gives a=10, b=20, and the
    // first component is kept.
    colorComponents[1] = e.getX() - 127;
    colorComponents[2] = 127 - e.getY();
    drawComponentsMark();
    tf_a.setText(df.format(colorComponents[1]));
    tf_b.setText(df.format(colorComponents[2]));

    firePropertyChanged();
  }

  public void firePropertyChanged() {
    // Sends the panel's own array, and with a null old value the event is never suppressed as
    // unchanged.
    firePropertyChange("monochrome", null, colorComponents);
  }
}
