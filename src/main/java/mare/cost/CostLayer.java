package mare.cost;

import com.bbn.openmap.Layer;
import com.bbn.openmap.event.ProjectionEvent;
import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;
import com.bbn.openmap.omGraphics.OMRaster;
import com.bbn.openmap.omGraphics.OMRect;
import com.bbn.openmap.proj.Projection;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.text.AttributedString;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import mare.Utilities;

/** Implements drawing related to cost information. Including pie, bar ... charts */
public class CostLayer extends Layer{

	OMGraphicList masterList = null;
	Projection projection; // for gluing together lat/lon and x-y screen
												 // coordinates
	OMGraphic lastSticker = null; // used when only 1 is allowed on the map

	public CostLayer(){
		masterList = new OMGraphicList();
		projection = super.getProjection();
	}

	public void clear(){
		masterList.clear();
		repaint();
	}

	/** This is costly regarding memory but easy. We use a rasterimage for the whole pie.
	 * Graphically, one has to take care of border colors. */
	public void drawPieChart(float lat, float lon, int radius, ArcPieData[] pieData){
		if(pieData!=null){

			BufferedImage pie = new BufferedImage(2*(radius+2), 2*(radius+2),BufferedImage.TYPE_INT_ARGB_PRE);
			Graphics2D g2 = pie.createGraphics();
			g2.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON));

			//Create a stroke for drawing the arc border
			g2.setStroke(new BasicStroke(1.0f));

			//Create a shape for drawing a pie slice
			Arc2D arc = new Arc2D.Float();

			int nPieces = pieData.length;
			for(int i=0; i<nPieces; i++){
				arc.setArcByCenter(radius+2, radius+2, radius, pieData[i].arcStart, pieData[i].arcSize, Arc2D.PIE);
				g2.setColor(pieData[i].fillColor);
				g2.fill(arc);
				g2.setColor(pieData[i].drawColor);
				g2.draw(arc);
			}

			OMRaster raster = new OMRaster(lat, lon, -(radius + 2), -(radius + 2), pie);
			raster.putAttribute("APP_OBJECT_KEY", pieData);

			masterList.add(raster);

			repaint();
		}
	}


	/** draw a bar */
	public void drawColumn(float lat, float lon, int x0, int y0, int x1, int y1, Color color){

		OMRect rect = new OMRect(lat, lon, x0, y0, x1, y1);
		rect.setFillPaint(color);
		rect.setLinePaint(color);

		masterList.add(rect);

	}

	/** Get called by the repaint() method. Draw all previously computed omgraphics. */
	public void paint(Graphics g){

		if (masterList != null) {
			masterList.project(projection,true);
			masterList.render(g);
		}

		fireStatusUpdate(8359);  // layer status code for the listeners
	}

	/** override the callback for projection changes */
	public void projectionChanged(ProjectionEvent e){
		projection=e.getProjection().makeClone();
		repaint();
	}

	/** We create all the text lines and return an image with borders */
	private BufferedImage getSticker(ArcPieData[][] pieces){
		// Font handling
		int borderSize = 3;
		Color drawColor = new Color(175, 30, 45);
		Color fillColor = new Color(255, 255, 225, 170);
		Color clearColor = new Color(0, 0, 0, 0);
		HashMap attributes = new HashMap();
		attributes.put(TextAttribute.FOREGROUND, drawColor);
		attributes.put(TextAttribute.BACKGROUND, clearColor);
		attributes.put(TextAttribute.FONT, new Font("Monospaced", Font.PLAIN, 12));
		attributes.put(TextAttribute.JUSTIFICATION, TextAttribute.JUSTIFICATION_NONE);

		// Text
		ArrayList lines;
		if(pieces.length==1){ // cost sticker
			lines = getCostLines(pieces[0], attributes);
		} else { // reduction sticker
			lines = getReductionLines(pieces, attributes);
		}

		// Prepare var and drawing context to compute the width and height
		FontRenderContext frc = new FontRenderContext(null, false, false);
		TextLayout layout = null;
		double width = 0;
		for(int i=0; i<lines.size(); i++){
			layout = new TextLayout(((AttributedString) lines.get(i)).getIterator(), frc);
			width = Math.max(width, layout.getBounds().getWidth());
		}
		width = 2*borderSize + width;
		int lineHeight = (int) layout.getBounds().getHeight();
		int descent = (int) layout.getDescent();

		int height = 2*borderSize + lines.size()*lineHeight;

		// prepare the image and the drawing context
		BufferedImage sticker = new BufferedImage((int) width, height, BufferedImage.TYPE_INT_ARGB_PRE);
		Graphics2D g = sticker.createGraphics();
		g.setPaint(fillColor);
		g.fill(new Rectangle(sticker.getWidth(), sticker.getHeight()));
		g.setPaint(pieces[0][0].drawColor);
		g.draw(new Rectangle(sticker.getWidth()-1, sticker.getHeight()-1));

		// Draw the text with color layers
			AttributedString str=null;
			int xPos = borderSize;
			for(int i=0; i<lines.size(); i++){
				str= (AttributedString) lines.get(i);
				g.setPaint((Color) str.getIterator().getAttribute(TextAttribute.BACKGROUND));
				g.fill(new Rectangle(borderSize, borderSize + i*lineHeight, (int) width-2*borderSize, lineHeight));
				str.addAttribute(TextAttribute.BACKGROUND, clearColor);
	
				layout = new TextLayout(str.getIterator(), frc);
				xPos = (i == 0) ? (int) (width-borderSize - layout.getBounds().getWidth()) : borderSize;  // the first line is right justified
				layout.draw(g, xPos, borderSize + (i+1)*lineHeight-descent);
			}

		return sticker;
	}

	/** Paint the reduction sticker */
	public void drawRegionSticker(ArcPieData[][] pieces, int x, int y){
		BufferedImage sticker = getSticker(pieces);
		paintSticker(sticker, x, y);
	}

	/** Paint the cost sticker for a country */
	public void drawCountrySticker(ArcPieData[] pieces, int x, int y){
		ArcPieData[][] piecesNew = new ArcPieData[1][];
		piecesNew[0]=pieces;
		BufferedImage sticker = getSticker(piecesNew);
		paintSticker(sticker, x, y);
	}

	/** Paint the image as OMRaster on this layer, replacing the previous sticker */
	private void paintSticker(BufferedImage sticker, int x, int y){
		if(lastSticker!=null){
			masterList.remove(lastSticker);
		}
		Point2D ll = projection.inverse(x, y);
		Dimension dimMap = getSize();
		int offset_x = ((x+sticker.getWidth()) > dimMap.width) ? -sticker.getWidth() : 0;
		int offset_y = ((y+sticker.getHeight()) > dimMap.height) ? -sticker.getHeight() : 0;
		OMRaster raster = new OMRaster(ll.getY(), ll.getX(), offset_x, offset_y, sticker);
		masterList.add(0, raster);  // added at the front of the list
		lastSticker = raster;
		repaint();
	}

	/** Get the text lines for the reduction box
	 * @return a list of lines. The first line is the header which has to be treated/formatted different from the other lines. */
	private ArrayList getReductionLines(ArcPieData[][] pieces, HashMap attributes){
		DecimalFormat dfInt = new DecimalFormat("0");
		DecimalFormat df = new DecimalFormat("0.0");
		ArrayList lines = new ArrayList();
		AttributedString str= new AttributedString(
				Utilities.rightFormat(pieces[0][0].units, 6) + 
				Utilities.rightFormat(pieces[1][0].units, 6),
				attributes);
		Font fontPlain = (Font) attributes.get(TextAttribute.FONT);
		Font fontBold = fontPlain.deriveFont(Font.BOLD);
		str.addAttribute(TextAttribute.FONT, fontBold);	
		str.addAttribute(TextAttribute.FOREGROUND, pieces[1][0].drawColor, 6, 12); // bold, second region is phosphorous
		lines.add(str);
		double[] sumValue = {0, 0};
		for(int i=0; i<pieces[0].length; i++){
			sumValue[0] += pieces[0][i].value;
			sumValue[1] += pieces[1][i].value;
			str= new AttributedString(
					Utilities.rightFormat(df.format(pieces[0][i].value), 6) + 
					Utilities.rightFormat(df.format(pieces[1][i].value), 6) +
					" " + pieces[0][i].text,
					attributes);
			str.addAttribute(TextAttribute.BACKGROUND, pieces[0][i].fillColor);
			str.addAttribute(TextAttribute.FOREGROUND, pieces[1][i].drawColor, 6, 12);
			lines.add(str);
		}

		// Header line
		double[] totalValue = {0, 0};
		totalValue[0] = pieces[0][0].totalValue;
		totalValue[1] = pieces[1][0].totalValue;
		str = new AttributedString(
				Utilities.rightFormat(dfInt.format(totalValue[0]>0 ? (sumValue[0]/totalValue[0]*100) : 0) + "% N", 6) +
				Utilities.rightFormat(dfInt.format(totalValue[1]>0 ? (sumValue[1]/totalValue[1]*100) : 0) + "% P", 6) +
				" reduction", 
				attributes);
		str.addAttribute(TextAttribute.FONT, fontBold);	
		str.addAttribute(TextAttribute.FOREGROUND, pieces[1][0].drawColor, 6, 12); // bold, second value is phosphorous and thus has phosphorous color
		lines.add(0, str);

		// Main Header
		str = new AttributedString(pieces[0][0].header, attributes);
		str.addAttribute(TextAttribute.FONT, fontBold);	
		lines.add(0, str);

		return lines;
	}

	/** Get the text lines for the cost box
	 * @return a list of lines. The first line is the header which has to be treated/formatted different from the other lines. */
	private ArrayList getCostLines(ArcPieData[] pieces, HashMap attributes){
		double zero = 0.0001;
		DecimalFormat dfInt = new DecimalFormat("0");
		DecimalFormat df = new DecimalFormat("0.0");
		ArrayList lines = new ArrayList();

		// Units
		AttributedString str = new AttributedString(Utilities.rightFormat(pieces[0].units, 6), attributes);
		Font fontPlain = (Font) attributes.get(TextAttribute.FONT);
		Font fontBold = fontPlain.deriveFont(Font.BOLD);
		str.addAttribute(TextAttribute.FONT, fontBold);	
		lines.add(str);

		// values
		double sumValue = 0;

		for(int i=0; i<pieces.length; i++){
			sumValue += pieces[i].value;
			if(pieces[i].value>zero){
				str= new AttributedString(
						Utilities.rightFormat(df.format(pieces[i].value), 6) + 
						" " + pieces[i].text,
						attributes);
				str.addAttribute(TextAttribute.BACKGROUND, pieces[i].fillColor);
				lines.add(str);
			}
		}

		// Header line
		str = new AttributedString(
				dfInt.format(pieces[0].totalValue>0 ? (sumValue/pieces[0].totalValue*100) : 0) + "% " + pieces[0].header, 
				attributes);
		str.addAttribute(TextAttribute.FONT, fontBold);
		if(sumValue<=zero) lines.clear();
		lines.add(0, str);
		return lines;
	}

} // End of Class
