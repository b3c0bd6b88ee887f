/*
 * Keeps two lists of shape indices, selected and highlighted, and recolours the matching map
 * graphics by swapping their fill paint among three paints read lazily from the layer's drawing
 * attributes. A shape is found by a linear scan of the layer's graphic list for a matching
 * "SHAPE_INDEX_ATTRIBUTE" value. After each paint change the graphic is marked for regeneration
 * and the layer repaints. A click reports the index of the shape under the mouse to
 * property-change listeners as REQUEST_DATA_FOR_ESRI_RECORD, and other code can answer by calling
 * select or highlight.
 */
package mare.riverinedata;

import com.bbn.openmap.dataAccess.shape.EsriPolygon;
import com.bbn.openmap.dataAccess.shape.EsriPolygonList;
import com.bbn.openmap.event.MapMouseEvent;
import com.bbn.openmap.event.MapMouseListener;
import com.bbn.openmap.layer.shape.areas.AreaShapeLayer;
import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;

import java.awt.Graphics;
import java.awt.Paint;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import mare.Global;

public class RiverLoadsLayer extends AreaShapeLayer {
	/**
	 * Property name fired with the clicked shape's index as new value and null as old value; when
	 * the clicked graphic has no index both values are null, so no event is delivered.
	 */
	public static final String REQUEST_DATA_FOR_ESRI_RECORD = "RequestDataForESRIRecord";

	// //
	// PROTECTED MEMBERS
	// //

	protected ArrayList<Integer> selected = new ArrayList<Integer>();
	/**
	 * Indices are appended without a duplicate check, so a shape painted twice appears twice;
	 * clearing just repaints it twice.
	 */
	protected ArrayList<Integer> highlighted = new ArrayList<Integer>();

	/**
	 * Cached paints, filled on first use; highlighting uses the drawing attributes' matting paint
	 * and selection their select paint.
	 */
	protected Paint fillPaint = null;
	protected Paint selectPaint = null;
	protected Paint highlightPaint = null;

	Integer selectedShpID = -1;
	MyMapMouseListener myMapMouseListener = null;

	// //
	// PRIVATE METHODS
	// //
	private OMGraphic getOMGraphic(final int shpID) {
		OMGraphicList omgl = getList();
		OMGraphic omg;
		Integer omgShpID;
		EsriPolygonList lst;
		OMGraphic res = null;
		// The loop ends at the first graphic whose index matches, because res is then non-null.
		for (int i = 0; res == null && i < omgl.size(); i++) {
			omg = omgl.getOMGraphicAt(i);
			if (omg == null) {
				continue;
			}
			omgShpID = (Integer) omg
					.getAttribute("SHAPE_INDEX_ATTRIBUTE");
			// Graphics without an index, or with another index, are skipped; unboxing makes this a
			// numeric comparison.
			if (omgShpID == null || omgShpID != shpID) {
				continue;
			}
			// A lone polygon is wrapped in a new list so callers always get a list; a matching
			// graphic of any other type is skipped and the scan goes on.
			if (omg instanceof EsriPolygon) {
				lst = new EsriPolygonList();
				lst.addOMGraphic(omg);
				res = lst;
			} else if (omg instanceof EsriPolygonList) {
				res = omg;
			}
		}

		// Null when no polygon carries the index; every caller then leaves that shape untouched.
		return res;
	}

	// //
	// PUBLIC METHODS
	// //

	public void highlight(int shpID) {
		paintShape(shpID, getHighlightPaint(), highlighted);
	}

	public void select(int shpID) {
		paintShape(shpID, getSelectPaint(), selected);
	}

	public void clearHighlighted() {
		clearShapeList(highlighted, getFillPaint());
	}

	public void clearSelected() {
		// Selected shapes that are highlighted return to the highlight paint, so clearing a
		// selection leaves the highlighting underneath; the others return to the normal fill.
		OMGraphic obj;
		for (Integer n : selected) {
			if ((obj = getOMGraphic(n)) != null) {
				obj.setFillPaint(highlighted.contains(n) ? getHighlightPaint() : getFillPaint());
				obj.setNeedToRegenerate(true);
			}
		}
		selected.clear();
		repaint();
	}

	@Override
	public void paint(Graphics g) {
		// The list is null until shapes are loaded, and then nothing is drawn.
		if (getList() != null) {
			getList().render(g);
		}
	}

	private void paintShape(final int shpID, final Paint paint,
			final List<Integer> lst) {
		OMGraphic obj = getOMGraphic(shpID);
		if (obj == null) {
			return;
		}
		// An index is recorded only when its graphic exists, so the clear methods touch only
		// shapes that were painted.
		lst.add(shpID);
		obj.setFillPaint(paint);
		// Regeneration is requested so the new fill is used on the next render.
		obj.setNeedToRegenerate(true);
		repaint();
	}

	private void clearShapeList(final List<Integer> lst, final Paint paint) {
		OMGraphic obj = null;
		for (Integer n : lst) {
			if ((obj = getOMGraphic(n)) != null) {
				obj.setFillPaint(paint);
				obj.setNeedToRegenerate(true);
			}
		}
		lst.clear();
		repaint();
	}

	private Paint getFillPaint() {
		if (fillPaint == null) {
			fillPaint = getDrawingAttributes().getFillPaint();
		}
		return fillPaint;
	}

	private Paint getHighlightPaint() {
		if (highlightPaint == null) {
			highlightPaint = getDrawingAttributes().getMattingPaint();
		}
		return highlightPaint;
	}

	private Paint getSelectPaint() {
		if (selectPaint == null) {
			selectPaint = getDrawingAttributes().getSelectPaint();
		}
		return selectPaint;
	}

	// //
	// MapMouseListener INTERFACE
	// //

	@Override
	public synchronized MapMouseListener getMapMouseListener() {
		// Created once on first request; synchronized so concurrent callers share one listener.
		if (myMapMouseListener == null) {
			myMapMouseListener = new MyMapMouseListener();
		}
		return myMapMouseListener;
	}

	public class MyMapMouseListener implements MapMouseListener {

		@Override
		public boolean mouseClicked(MouseEvent e) {
			boolean isConsumed = false;
			Integer shpID;
			if (e instanceof MapMouseEvent && getList() != null) {
				// Takes the nearest graphic within 1 pixel of the click; clicks farther from any
				// shape report nothing.
				OMGraphic omg = getList().findClosest(e.getX(), e.getY(), 1);
				if (omg != null) {
					shpID = (Integer) omg
							.getAttribute("SHAPE_INDEX_ATTRIBUTE");
					if (Global.isTestMode) {
						System.out.printf("RiverLoadsLayer: shpID=%d%n", shpID);
					}
					firePropertyChange(REQUEST_DATA_FOR_ESRI_RECORD, null,
							shpID);
				}
			}

			// Always false, so clicks stay unconsumed and reach other listeners.
			return isConsumed;
		}

		@Override
		public boolean mousePressed(MouseEvent e) {
			// Presses, releases and drags return true and are consumed here.
			return true;
		}

		@Override
		public boolean mouseReleased(MouseEvent e) {
			return true;
		}

		@Override
		public void mouseEntered(MouseEvent e) {
		}

		@Override
		public void mouseExited(MouseEvent e) {
		}

		@Override
		public boolean mouseDragged(MouseEvent e) {
			return true;
		}

		@Override
		public boolean mouseMoved(MouseEvent e) {
			return false;
		}

		@Override
		public String[] getMouseModeServiceList() {
			// Mouse modes under which the map delivers events to this listener.
			return new String[] { "Gestures", "Pan" };
		}

		@Override
		public void mouseMoved() {
		}
	}

}
