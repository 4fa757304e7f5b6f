/*
 * Tests how the diagnostics launcher checks its arguments, in two ways. First, setupEnv is reached
 * by reflection, fed one missing value at a time until each is refused, then fed accepted values
 * to see how it stores the cookie. Second, AtcLauncher.main runs against a StandInServer: a
 * refused start must send no request, and an accepted start must open the UI window with the
 * expected address, view and cookie. The first UI window is disposed before the second start, so
 * frame lookup finds the new window.
 */
package com.mf.java.ui.diag;

import static com.mf.java.ui.diag.ClientWindows.diagnosticsUi;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import stubs.server.StandInServer;

/** The diagnostics client started with URL, cookie and arguments, as the web client starts it. */
class DiagIntegrationTest {
    /**
     * View arguments passed as the third launch argument; they must come out unchanged as the UI
     * window's second line.
     */
    static final String SYSTEM_HEALTH = "action::showTxBd,customer_name::Mercury System,group_by::Mercury System,"
            + "view::system_health_screen,hide_sidebar";

    /**
     * Runs the launcher with System.err captured and returns what it printed; the finally restores
     * the stream even when main throws, so later output is not lost.
     */
    static String refusal(String url, String cookie, String args) {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            AtcLauncher.main(new String[] {url, cookie, args});
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }

    @Test
    void setupChecksItsArgumentsAndNamesTheCookie() throws Exception {
        Method setupEnv = DiagIntegration.class.getDeclaredMethod("setupEnv", String.class, String.class, String.class);
        setupEnv.setAccessible(true);
        DiagIntegration diag = new DiagIntegration();
        // Each row leaves one argument null or the cookie empty, so each refusal can be tied to a
        // single input.
        String[][] refused = {{null, "c", ""}, {"u", null, ""}, {"u", "", ""}, {"u", "c", null}};
        for (String[] args : refused) {
            assertTrue(assertThrowsOn(setupEnv, diag, args).startsWith("Unable to setup environment with"));
        }
        // A bare cookie value gains the jsessionid2= name, and afterwards isApmInvoke is true; a
        // cookie that already carries the name is kept whole, extra pairs included.
        setupEnv.invoke(diag, "http://h/topaz/appmon/tcAPI?appMonFlavor=TP", "abc", "x");
        assertEquals("jsessionid2=abc", diag.getApmDiagCookie());
        assertTrue(DiagIntegration.isApmInvoke);
        setupEnv.invoke(diag, "http://h/", "jsessionid2=abc; other=1", "x");
        assertEquals("jsessionid2=abc; other=1", diag.getApmDiagCookie());
    }

    /**
     * Returns the message of the exception the reflected call threw, unwrapped from
     * InvocationTargetException; a call that returns normally fails the test.
     */
    static String assertThrowsOn(Method method, Object target, Object... args) throws Exception {
        try {
            method.invoke(target, args);
        } catch (InvocationTargetException e) {
            return e.getCause().getMessage();
        }
        throw new AssertionError("no refusal for " + Arrays.toString(args));
    }

    @Test
    void theTransactionPageAndTheSystemHealthLoginStartTheUiWithTheCookie() throws Exception {
        StandInServer server = ClientWindows.server();
        try {
            String host = "http://127.0.0.1:" + server.getPort() + "/";
            assertTrue(refusal(host + "topaz/appmon/tcAPI?action=showTxBd&appMonFlavor=TP", "", "")
                    .contains("Unable to setup environment with integration cookie as null or empty"));
            // The refused start must not have reached the server at all.
            assertEquals(0, server.getRequests().size());

            AtcLauncher.main(new String[] {host + "topaz/appmon/tcAPI?action=showTxBd&appMonFlavor=BAC&appMonFlavor=TP", "abc"});
            // Three lines are expected: the profiler address built from the host, an empty view
            // line because only two arguments were given, and the named cookie; split with -1
            // keeps the empty middle line.
            assertEquals(Arrays.asList(host + "profiler", "", "jsessionid2=abc"), Arrays.asList(diagnosticsUi("Diagnostics UI").split("\n", -1)));
            assertTrue(server.getRequests().get(0).startsWith("GET /topaz/appmon/tcAPI?") && server.getRequests().get(0).endsWith("Cookie: jsessionid2=abc"));
            Windows.frame("Diagnostics UI").dispose();

            ClientWindows.launch(host + "opal/admin/action/login.do", "jsessionid2=def", SYSTEM_HEALTH);
            assertEquals(Arrays.asList(host + "profiler", SYSTEM_HEALTH, "jsessionid2=def"), Arrays.asList(diagnosticsUi("Diagnostics UI").split("\n", -1)));
            assertTrue(server.getRequests().stream().anyMatch(r -> r.startsWith("GET /opal/admin/action/login.do Cookie: jsessionid2=def")));
        } finally {
            server.stop();
        }
    }
}
