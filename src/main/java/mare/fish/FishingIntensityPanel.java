/*
 * Empty Swing panel; its constructor calls an initializer that adds nothing.
 */
package mare.fish;

import javax.swing.JPanel;

public class FishingIntensityPanel extends JPanel {

    public FishingIntensityPanel() {
        initPanel();
    }

    private void initPanel() {
    }
}
