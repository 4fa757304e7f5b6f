/*
 * Tests SwingLoader in two ways. Its private methods, called by reflection, must reduce the jar
 * lists in the three archive properties to bare names. Its loadApplet, run against a
 * StandInServer, must request a jar it cannot fetch several times and then show an error text in
 * the UI's place.
 */
package com.mf.java.ui.diag.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mf.java.ui.diag.DiagIntegration;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

import stubs.server.StandInServer;

class SwingLoaderTest {
    /**
     * Builds the applet properties holding the three jar lists, in the order fnd, cache, mercury.
     */
    static Map<String, String> tag(String fnd, String cacheEx, String mercuryEx) {
        Map<String, String> props = new HashMap<>();
        props.put("fnd_cache_archive", fnd);
        props.put("cache_archive_ex", cacheEx);
        props.put("mercury_cache_archive_ex", mercuryEx);
        return props;
    }

    static Object call(Object target, String name) throws Exception {
        Method m = SwingLoader.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(target);
    }

    @Test
    void jarNamesLoseTheirFoldersAndOptionsAndTheIgnoredOnesAreLeftOut() throws Exception {
        SwingLoader loader = new SwingLoader("http://h/", "c", tag("a.jar, lib/b.jar", " x/y/c.jar;preload ",
                "xercesImpl.jar,lib/xml-apis.jar,d.jar"), null, null);
        // The two setup calls run before the names are asked for; the expected set shows folders,
        // the ;preload option and surrounding spaces stripped, and xercesImpl.jar and xml-apis.jar
        // left out.
        call(loader, "initIgnoreList");
        call(loader, "retrieveClientParams");
        assertEquals(new HashSet<>(Arrays.asList("a.jar", "b.jar", "c.jar", "d.jar")), call(loader, "getJarNamesFromAppletTag"));
    }

    @Test
    void aUiThatCannotLoadIsTriedAgainThenReportedInItsPlace() throws Exception {
        StandInServer server = new StandInServer(0, StandInServer.defaultJarDir(), null);
        server.start();
        try {
            DiagIntegration.isApmInvoke = true;
            Map<String, String> props = tag("missing.jar", "", "");
            JComponent shown = new SwingLoader("http://127.0.0.1:" + server.getPort() + "/", "jsessionid2=a", props, null, null)
                    .loadApplet();
            assertTrue(((JTextArea) shown.getComponent(0)).getText().startsWith("Applet was not loaded!"));
            // Three requests for the missing jar under /profiler/ show that it was tried again
            // before the error text was shown.
            assertEquals(3, server.getRequests().stream().filter(r -> r.contains("/profiler/missing.jar")).count());
        } finally {
            server.stop();
        }
    }
}
