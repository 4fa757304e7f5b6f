package com.mf.java.ui.diag;

import org.junit.jupiter.api.Test;

/** The right pair at the maintenance page's first prompt (a client of its own: JavaFX starts once per JVM). */
class MaintenanceFirstPromptTest {
    @Test
    void theRightPairAtTheFirstPromptStartsTheUiWithIt() throws Exception {
        // One password, the right one, so only one prompt is answered.
        MaintenanceLoginTest.signInAndFindTheUi("admin");
    }
}
