/*
 * Builds a PopUpWindow off the FX thread and checks that it has an engine.
 */
package com.mf.java.ui.diag.util;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

class PopUpWindowTest {
    @Test
    void aPopUpMadeOffTheFxThreadHasItsEngine() {
        assertNotNull(new PopUpWindow().getEngine());
    }
}
