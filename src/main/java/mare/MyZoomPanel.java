package mare;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;

import com.bbn.openmap.event.ZoomEvent;
import com.bbn.openmap.event.ZoomListener;

/**
 * Zoom-in and zoom-out buttons for the map of the module on show. Each click sends a relative
 * zoom event (scale halved or doubled) to the registered listeners, i.e. map beans.
 */
public class MyZoomPanel extends JPanel {
    private static final float ZOOM_FACTOR = 2f;
    private List<ZoomListener> listeners = new CopyOnWriteArrayList<ZoomListener>();

    public MyZoomPanel() {
        super(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        JButton btZoomIn = new MyJButton("+");
        btZoomIn.setToolTipText("Zoom in");
        btZoomIn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                fireZoom(1f / ZOOM_FACTOR);
            }
        });
        JButton btZoomOut = new MyJButton("-");
        btZoomOut.setToolTipText("Zoom out");
        btZoomOut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                fireZoom(ZOOM_FACTOR);
            }
        });
        add(btZoomIn);
        add(btZoomOut);
    }

    /**
     * Adds the listener unless it is registered already.
     */
    public void addZoomListener(ZoomListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeZoomListener(ZoomListener listener) {
        listeners.remove(listener);
    }

    private void fireZoom(float amount) {
        ZoomEvent event = new ZoomEvent(this, ZoomEvent.RELATIVE, amount);
        for (ZoomListener listener : listeners) {
            listener.zoom(event);
        }
    }
}
