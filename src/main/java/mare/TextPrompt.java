package mare;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Grey hint text shown inside a text component while the component is empty. The prompt adds
 * itself to the component, so the caller need not keep the instance.
 */
public class TextPrompt extends JLabel implements DocumentListener {
    private JTextComponent component;

    public TextPrompt(String text, JTextComponent component) {
        super(text);
        this.component = component;
        setFont(component.getFont());
        setForeground(Color.GRAY);
        // BorderLayout places the label inside the field's own insets, where the text starts.
        component.setLayout(new BorderLayout());
        component.add(this);
        component.getDocument().addDocumentListener(this);
        checkForPrompt();
    }

    private void checkForPrompt() {
        setVisible(component.getDocument().getLength() == 0);
    }

    public void insertUpdate(DocumentEvent e) {
        checkForPrompt();
    }

    public void removeUpdate(DocumentEvent e) {
        checkForPrompt();
    }

    public void changedUpdate(DocumentEvent e) {
    }
}
