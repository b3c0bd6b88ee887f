/*
 * Keeps a name-keyed, insertion-ordered map of areas (polygons and circles) and draws it on an
 * OpenMap editor layer. prepare rebuilds the graphic list from the map on every doPrepare, so the
 * map decides what is shown, and each graphic carries its area name in the APP_OBJECT_KEY
 * attribute. The drawing tool reports finished shapes through drawingComplete, which adds, removes
 * or updates map entries and then fires ALL_AREAS_CHANGED with the map. select turns clicks into
 * MOUSE_CLICKED events or into editing mode. Areas are loaded from XML area files or station CSVs
 * and saved as XML.
 */
package mare.marinedata;

import com.bbn.openmap.layer.editor.EditorLayer;
import com.bbn.openmap.omGraphics.EditableOMCircle;
import com.bbn.openmap.omGraphics.EditableOMGraphic;
import com.bbn.openmap.omGraphics.EditableOMPoly;
import com.bbn.openmap.omGraphics.GraphicAttributes;
import com.bbn.openmap.omGraphics.OMAction;
import com.bbn.openmap.omGraphics.OMCircle;
import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;
import com.bbn.openmap.omGraphics.OMPoly;
import com.bbn.openmap.omGraphics.editable.PolyStateMachine;
import com.bbn.openmap.tools.drawing.OMDrawingTool;

import java.awt.Color;
import java.awt.Robot;
import java.awt.event.MouseEvent;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.JOptionPane;

import mare.Nest;
import mare.Utilities;

public class AreasLayer extends EditorLayer {

    // Events and properties
    public static final String MOUSE_CLICKED = "PolygonMouseClicked";
    /**
     * Value sent with MOUSE_CLICKED when a right click switches on editing; any other value of
     * that event is an area name.
     */
    public static final String START_EDITING = "StartEditing";
    public static final String ALL_AREAS_CHANGED = "AllAreasChanged"; // Event fired when the areas are changed
    // Properties
    private LinkedHashMap<String, NamedArea> allAreas = null;
    /**
     * Chooses between plain selection and editing in select; drawingComplete switches it off after
     * every finished drawing.
     */
    private boolean isEditingAllowed = false;
    /**
     * Built once in the constructor and shared by newly drawn shapes and by graphics rebuilt in
     * addArea, so both look alike.
     */
    private GraphicAttributes graphicAttributes = null;
    // what an area file may create and call
    private static final List<String> AREA_CLASSES = Arrays.asList("java.util.LinkedHashMap",
            "mare.marinedata.NamedArea", "com.bbn.openmap.proj.coords.LatLonPoint$Double");
    private static final List<String> AREA_NAMES = Arrays.asList("put", "add", "name", "polygon",
            "lastLayerBoundary", "latitude", "longitude");

    /**
     * Create new areas layer
     */
    public AreasLayer() {
        // Insertion order is kept, so areas are drawn and reported in the order they were added or
        // read.
        allAreas = new LinkedHashMap<String, NamedArea>();
        graphicAttributes = getGraphicAttributes();
    }

    /**
     * Reimplemented from EditorLayer. Adds, updates or removes the area
     * belonging to the OMGraphic.
     */
    @Override
    public void drawingComplete(OMGraphic omg, OMAction action) {
        super.drawingComplete(omg, action);
        // Editing ends with every completed drawing, so the next click is handled as a plain
        // selection again.
        setEditingAllowed(false);

        // Name stored on the graphic by addArea; a freshly drawn shape has none until the add
        // branch assigns one.
        String name = (String) omg.getAttribute("APP_OBJECT_KEY");
        NamedArea area = null;
        // Action value 0 or mask bit 64 is treated as a new shape, bit 4 as a deletion and bit 128
        // as an edit of an existing area; any other action only redraws and fires the event.
        if (action.getValue() == 0 || action.isMask(64)) {
            // area added
            // prevent too small polygon
            if ((omg instanceof OMPoly && ((OMPoly)omg).getLatLonArray().length < 8) || (omg instanceof OMCircle && ((OMCircle)omg).getRadius() < 8.999280057595392e-05)) {
                // A polygon whose lat/lon array has fewer than 8 entries, or a circle under the
                // radius limit, is dropped before anything is stored, so no redraw or event
                // follows.
                return;
            }
            // The area is stored under a placeholder key and the layer redrawn, so the new shape
            // stays visible while the name dialog is open.
            String dummyName = "dummy_name";
            area = new NamedArea(dummyName);
            area.setCoord(omg);
            allAreas.put(area.getName(), area);
            doPrepare();
            name = setAreaName();
            // The placeholder is removed whatever the answer; if the dialog was cancelled the area
            // is not put back, so the final doPrepare drops the shape from the map.
            allAreas.remove(dummyName);
            if (name != null) {
                area.setName(name);
                // The area is stored again under the chosen name, and the graphic gets the same
                // name so later edits and deletes can find it.
                allAreas.put(area.getName(), area);
                omg.putAttribute("APP_OBJECT_KEY", name);
            }
        } else if (action.isMask(4)) {
            // area deleted
            allAreas.remove(name);
        } else if (action.isMask(128)) {
            // area edited
            area = allAreas.get(name);
            // An edit for a name that is no longer in the map is ignored.
            if(area != null)
                area.setCoord(omg);
        }
        // Rebuilds all graphics from the map, so after every branch the layer matches allAreas.
        doPrepare();
        // Fire event to update the list of areas
        firePropertyChange(mare.marinedata.AreasLayer.ALL_AREAS_CHANGED, null, allAreas);
    }

    /**
     * Keeps asking until the name is non-blank and not already a key; cancel returns null.
     * Entering only spaces re-prompts with the empty-name message, and entering an existing name
     * re-prompts with that name quoted. The blank test trims, but the duplicate test compares the
     * name as typed.
     */
    private String setAreaName() {
        String name = null;
        String prefix = "";
        do {
            name = JOptionPane.showInputDialog(prefix + "Name of the area:");
            if (name == null) {
                return null;
            }
            prefix = "";
            if (name.trim().length() == 0) {
                prefix = "Name can not be empty \n";
            } else if(allAreas.containsKey(name)){
                prefix = "Area \"" + name + "\" already exists\n";
            }
        } while (prefix.trim().length() > 0);
        return name;
    }

    @Override
    public boolean isSelectable(OMGraphic omg) {
        // Every graphic on the layer can be selected, circles as well as polygons.
        return true;
    }

    /**
     * Show the selected polygon if omgl contains just one OMGraphic
     * @param omgl
     */
    @Override
    public void select(OMGraphicList omgl) {
        // In editing mode selection goes to EditorLayer, which hands the graphic to the drawing
        // tool.
        if (isEditingAllowed) {
            super.select(omgl);
            // Send an event that one area is selected with left mouse click and
            // to the listener send its name
        } else if (omgl != null && omgl.size() > 0) {
            // A list of more than one graphic is only logged, and a null or empty list does
            // nothing.
            if (omgl.size() == 1) {
                OMGraphic omg = omgl.getOMGraphicAt(0);
                String name = (String) omg.getAttribute("APP_OBJECT_KEY");
                // see if right mouse button is selected
                MouseEvent evt = getMouseEventInterpreter().getCurrentMouseEvent();
                // A right click selects for editing: editing is switched on first, so the
                // synthetic left click below reaches the editing branch above.
                if (evt.getButton() == MouseEvent.BUTTON3) {
                    // turn on editing
                    setEditingAllowed(true);
                    firePropertyChange(mare.marinedata.AreasLayer.MOUSE_CLICKED, null, mare.marinedata.AreasLayer.START_EDITING);

                    // generate a left mouse click so the area gets selected for editing
                    try {
                        // Robot presses and releases the left button at the current pointer
                        // position, so the same area is selected again, this time for editing; any
                        // failure is only printed.
                        Robot robot = new Robot();
                        robot.mousePress(MouseEvent.BUTTON1_DOWN_MASK);
                        robot.mouseRelease(MouseEvent.BUTTON1_DOWN_MASK);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                // left mouse click
                } else {
                    // A left click leaves editing off and sends the area name as the event value.
                    setEditingAllowed(false);
                    firePropertyChange(mare.marinedata.AreasLayer.MOUSE_CLICKED, null, name);
                }
            } else {
                System.out.println("PolygonLayer.select: OMGraphicList contains more then one OMGraphic");
            }
        }
    }

    /**
     * Switches the current polygon's editing state machine to adding nodes; the cast assumes the
     * drawing tool is editing a polygon, and with no tool, editable or state machine nothing
     * happens.
     */
    public void addNode() {
        OMDrawingTool dt = this.getDrawingTool();
        if (dt != null) {
            EditableOMPoly eomp = (EditableOMPoly) dt.getCurrentEditable();
            if (eomp != null) {
                PolyStateMachine psm = (PolyStateMachine) eomp.getStateMachine();
                if (psm != null) {
                    psm.setAddNode();
                }
            }
        }
    }

    /**
     * Same path as addNode, but sets the state machine to delete nodes.
     */
    public void deleteNode() {
        OMDrawingTool dt = this.getDrawingTool();
        if (dt != null) {
            EditableOMPoly eomp = (EditableOMPoly) dt.getCurrentEditable();
            if (eomp != null) {
                PolyStateMachine psm = (PolyStateMachine) eomp.getStateMachine();
                if (psm != null) {
                    psm.setDeleteNode();
                }
            }
        }
    }

    /**
     * Set the OMDrawing tool to add polygons.
     */
    public void startAddingPolygon() {
        OMDrawingTool dt = this.getDrawingTool();

        if (dt != null) {
            // The layer passes itself to edit, so the finished enclosed polygon comes back through
            // drawingComplete.
            EditableOMPoly eomp = new EditableOMPoly(graphicAttributes);
            eomp.setEnclosed(true);
            dt.setBehaviorMask(8);
            OMPoly poly = (OMPoly) dt.edit(eomp, this);
            if (poly != null) {
                // Marks the returned graphic as a closed polygon.
                poly.setIsPolygon(true);
            }
            else {System.out.println("AreasLayer: can't create OMPoly");}
        } else {System.out.println("AreasLayer: drawingTool is null!");}
    }

    /**
     * Set the OMDrawing tool to add circles.
     */
    public void startAddingCircle() {
        OMDrawingTool dt = this.getDrawingTool();

        if (dt != null) {
            EditableOMCircle eomp = new EditableOMCircle(graphicAttributes);
            dt.setBehaviorMask(8);
            OMCircle circle = (OMCircle) dt.edit(eomp, this);
            if (circle == null)
                System.out.println("AreasLayer: can't create OMCircle");
        } else {System.out.println("AreasLayer: drawingTool is null!");}
    }

    public void deleteSelectedArea() {
        OMDrawingTool dt = this.getDrawingTool();
        if (dt != null) {
            // An action with mask bit 4, which drawingComplete treats as a deletion, is sent for
            // the graphic being edited, so its area is removed from the map by name.
            OMAction action = new OMAction();
            action.setMask(4);
            EditableOMGraphic eomg = dt.getCurrentEditable();
            if (eomg != null) {
                OMGraphic g = eomg.getGraphic();
                if (g != null) {
                    dt.notifyListener(g, action);
                }
            }
            // The tool is cleared and deactivated even when nothing was being edited.
            dt.setCurrentEditable(null);
            dt.deactivate();
        }
    }

    public void deleteAllPolygons() {
        // Empties the map, redraws an empty layer and tells listeners the list is now empty.
        allAreas.clear();
        doPrepare();
        // Fire event to update the list of areas
        firePropertyChange(mare.marinedata.AreasLayer.ALL_AREAS_CHANGED, null, allAreas);
    }

    /**
     * Opaque line and select paint with a translucent fill, because the Color constructor takes
     * alpha from the top byte; lat/lon rendering with great-circle lines, and no line-type choice
     * in the editor.
     */
    protected GraphicAttributes getGraphicAttributes() {
        GraphicAttributes ga = new GraphicAttributes();
        ga.setLinePaint(new Color(0xff0000ff, true));
        ga.setFillPaint(new Color(0x330000ff, true));
        ga.setSelectPaint(new Color(0xff0000ff, true));
        ga.setRenderType(OMGraphic.RENDERTYPE_LATLON);
        ga.setLineType(OMGraphic.LINETYPE_GREATCIRCLE);
        ga.setEnableLineTypeChoice(false);
        return ga;
    }

    /**
     * Get LinkedHashMap of all areas
     * @return
     */
    public LinkedHashMap getAllAreas() {
        // Returns the live map, not a copy; changes a caller makes bypass doPrepare and the change
        // event.
        return allAreas;
    }

    /**
     * Save all areas to specifed file
     * @param file
     */
    public void saveAllAreas(File file) {
        // The whole map is written as one XMLEncoder object; any failure is printed and shown in
        // an error dialog, and the encoder is closed in finally if it was created.
        XMLEncoder encoder = null;
        try {
            FileOutputStream fos = new FileOutputStream(file);
            encoder = new XMLEncoder(new BufferedOutputStream(fos));
            encoder.writeObject(allAreas);
        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(null, "Could not save areas to " + file + "\n" + ex.getMessage(), "Save areas", JOptionPane.ERROR_MESSAGE);
        } finally {
            if (encoder != null) {
                encoder.close();
            }
        }
    }

    /**
     * Read the default marine stations from the properties location.
     */
    public void readDefaultAreas() {
        // Loads the bundled station CSV through readAllStations, which replaces every current
        // area; a missing resource gives a null stream and leaves the areas as they are.
        readAllStations(Nest.class.getResourceAsStream("/props/marineStations.csv"));
    }

    /**
     * Read all areas from specified file
     * @param file
     */
    public void readAllAreas(File file) {
        // A null file is ignored, and a file that cannot be opened is only printed.
        try {
            if (file != null) {
                readAllAreas(new FileInputStream(file));
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Read all areas from specified InputStream
     * @param stream
     */
    public void readAllAreas(InputStream stream) {
        if (stream != null) {
            try {
                // The stream is checked against AREA_CLASSES and AREA_NAMES before decoding; if
                // the check throws, an error dialog is shown and the current areas stay untouched.
                stream = Utilities.checkXMLBeans(stream, AREA_CLASSES, AREA_NAMES);
            } catch (Exception ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(null, "Could not read areas\n" + ex.getMessage(), "Read areas", JOptionPane.ERROR_MESSAGE);
                return;
            }
            XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(stream));
            // The decoded map replaces allAreas outright rather than merging with it.
            allAreas = (LinkedHashMap) decoder.readObject();
            decoder.close();
            // Fix areas if in polygon areas are saved as circles
            Collection<NamedArea> values = allAreas.values();
            for (NamedArea area : values) {
                // Areas with more than two entries are marked as polygons and the rest as circles,
                // whatever flag the file held; addArea draws each one, and doPrepare then rebuilds
                // the list from the map.
                area.setPolygon(area.size() > 2);
                addArea(area);
            }
            doPrepare();
            // Fire event to update the list of areas
            firePropertyChange(mare.marinedata.AreasLayer.ALL_AREAS_CHANGED, null, allAreas);
        }
    }

    /**
     * Read all marinestatios from specified InputStream
     * @param stream
     */
    void readAllStations(InputStream stream) {
        if (stream != null) {
            try {
                // Stations are parsed before the map is cleared, so a parse failure leaves the
                // current areas in place; a later station with an already used name replaces the
                // earlier one.
                ArrayList<NamedArea> areas = Utilities.readMarineStations(stream);
                allAreas.clear();
                for(NamedArea area : areas) {
                    allAreas.put(area.getName(), area);
                }
                doPrepare();
                // Fire event to update the list of areas
                firePropertyChange(mare.marinedata.AreasLayer.ALL_AREAS_CHANGED, null, allAreas);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Read all marine stations from specified file
     * @param file
     */
    void readAllStations(File file) {
        if (file != null) {
            try {
                readAllStations(new FileInputStream(file));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

/**
     * Generate the list of OMGraphics to be used for this Layer from the
     * known areas.
     */
    @Override
    public synchronized OMGraphicList prepare() {

        // Reuses the layer's list, creating and installing one on first use.
        OMGraphicList omgraphics = super.getList();
        if (omgraphics == null) {
            omgraphics = new OMGraphicList();
            super.setList(omgraphics);
        }

        // Rebuild the list from the areas
        if (allAreas != null) {
            // The list is cleared and refilled from the map in insertion order, so removed areas
            // disappear and edited ones show their stored coordinates.
            super.getList().clear();
            getList().setTraverseMode(0);

            // Get values of all areas and add it to omgraphic list
            Collection values = allAreas.values();
            Iterator iter = values.iterator();
            while (iter.hasNext()) {
                NamedArea area = (NamedArea) iter.next();
                addArea(area);
            }
        }
        // Run it through the Layer's current projection
        omgraphics.generate(getProjection());

        return omgraphics;
    }

    /**
     * Builds one graphic from an area: a closed polygon over its coordinate array with
     * great-circle lines, or a circle from its first three values, passed as latitude, longitude
     * and radius in OMCircle's constructor order. The name stored as APP_OBJECT_KEY is what
     * drawingComplete and select read back.
     */
    private void addArea(NamedArea area) {
        OMGraphic omg = null;
        if (area.isPolygon()) {
            omg = new OMPoly(area.getCoord(), 0, OMGraphic.LINETYPE_GREATCIRCLE);
            ((OMPoly) omg).setIsPolygon(true);
        } else {
            double[] llPoints = area.getCoord();
            omg = new OMCircle(llPoints[0], llPoints[1], llPoints[2]);
        }
        omg.setLinePaint(graphicAttributes.getLinePaint());
        omg.setFillPaint(graphicAttributes.getFillPaint());
        omg.setSelectPaint(graphicAttributes.getSelectPaint());
        omg.putAttribute("APP_OBJECT_KEY", area.getName());
        getList().add(omg);
    }

    public boolean isEditingAllowed() {
        return isEditingAllowed;
    }

    /**
     * Set by select on right and left clicks and cleared by drawingComplete.
     */
    public void setEditingAllowed(boolean isEditingAllowed) {
        this.isEditingAllowed = isEditingAllowed;
    }
}
