// Replacement for OpenMap's InformationDelegator, written from this project's callers; not OpenMap's code.
package com.bbn.openmap;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** A status line that shows what setLabel gets; follows the mouse over the MapBean it finds. */
public class InformationDelegator extends JPanel implements MouseMotionListener, MapHandlerChild {

    private static final long serialVersionUID = 1L;

    protected JComponent infoLineHolder;
    protected MapBean map;
    private final JLabel infoLine = new JLabel(" ");

    public InformationDelegator() {
        super(new BorderLayout());
        infoLineHolder = new JPanel(new BorderLayout());
        infoLineHolder.add(infoLine, BorderLayout.CENTER);
        super.add(infoLineHolder, BorderLayout.CENTER);
    }

    public void setLabel(String text) {
        infoLine.setText(text);
    }

    @Override
    public void findAndInit(Object obj) {
        if (obj instanceof MapBean && map == null) {
            map = (MapBean) obj;
            map.addMouseMotionListener(this);
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }

    @Override
    public void mouseDragged(MouseEvent e) {
    }
}
