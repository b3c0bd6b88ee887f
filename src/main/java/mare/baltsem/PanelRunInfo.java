/*
 * Shows a read-only, unfocusable plain-text header above a scrollable, read-only HTML pane, in a
 * panel whose size and preferred size are both 300 by 200.
 */
package mare.baltsem;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;

public class PanelRunInfo extends JPanel {
    public PanelRunInfo(String header, String input) {
        super();
        this.setLayout(new BorderLayout());
        this.setSize(300,200);
        
        JTextArea taHeader = new JTextArea();
        // The header takes the panel background so it reads as a label rather than an input field.
        taHeader.setBackground(getBackground());
        taHeader.setEditable(false);
        taHeader.setFocusable(false);        
        taHeader.setText(header);
        this.add(taHeader, BorderLayout.NORTH);

        JTextPane tpInput = new JTextPane();
        tpInput.setEditable(false);
        tpInput.setFocusable(false);
        // The content type is set before setText so the input string is rendered as HTML rather
        // than shown as raw markup.
        tpInput.setContentType("text/html");        
        tpInput.setText(input);

        JScrollPane jScrollPane = new JScrollPane();
        jScrollPane.setViewportView(tpInput);
        jScrollPane.setVisible(true);
        
        this.add(jScrollPane, BorderLayout.CENTER);
        
        this.setPreferredSize(new Dimension(300, 200));
    }
}
