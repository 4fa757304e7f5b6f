/*
 * Checks that a WaitGlassPane that is shown and hidden again within one event-thread task is still
 * hidden 300 ms later, after its timer would have run.
 */
package com.hp.acm.swing.container.bootstrap;

import static org.junit.jupiter.api.Assertions.assertFalse;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The bootstrap's wait pane (needs a display). */
class WaitingUiTest {
    @Test
    void aPaneHiddenBeforeItsTimerStaysHidden() throws Exception {
        WaitGlassPane[] pane = new WaitGlassPane[1];
        SwingUtilities.invokeAndWait(() -> {
            pane[0] = new WaitGlassPane(new JFrame().getRootPane());
            pane[0].setVisible(true);
            pane[0].setVisible(false);
        });
        Thread.sleep(300);
        SwingUtilities.invokeAndWait(() -> assertFalse(pane[0].isVisible()));
    }
}
