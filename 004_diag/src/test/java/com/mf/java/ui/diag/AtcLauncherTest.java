/*
 * End-to-end test of the diagnostics client started without arguments. It clears the jar folder
 * and the host history, launches the client against a StandInServer, and uses ClientWindows to
 * type first an unrelated address and then the diagnostics page. It then reads the window the
 * downloaded UI opened, waits for the browser to close, and checks the saved history. Finally it
 * checks which jars were stored and that each request for one of them carried the page's session
 * cookie.
 */
package com.mf.java.ui.diag;

import static com.mf.java.ui.diag.ClientWindows.browserShowing;
import static com.mf.java.ui.diag.ClientWindows.diagnosticsUi;
import static com.mf.java.ui.diag.ClientWindows.enter;
import static com.mf.java.ui.diag.Windows.fx;
import static com.mf.java.ui.diag.ClientWindows.node;
import static com.mf.java.ui.diag.Windows.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javafx.concurrent.Worker;
import javafx.scene.control.ComboBox;
import javafx.scene.web.WebView;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import stubs.server.StandInServer;

/** The diagnostics client started without arguments from its run folder (target/). */
class AtcLauncherTest {
    @Test
    void theBrowserLoadsTheDiagnosticsPageTypedAfterAnotherAndStartsTheDownloadedUi() throws Exception {
        StandInServer server = ClientWindows.server();
        try {
            // Starting without the jar folder and the history file means the folder listing and
            // the history check below depend only on this run.
            FileUtils.deleteDirectory(new File("127.0.0.1_remote"));
            Files.deleteIfExists(Paths.get("conf/Client.hosts"));
            ClientWindows.launch();
            waitFor(ClientWindows::browserShowing);
            assertEquals("-- Enter or select Diagnostics URL Here --", fx(() -> ((ComboBox<?>) node("#myCombobox")).getValue()));
            assertTrue(fx(() -> node("#apmImage").isVisible()));

            // another page first: the diagnostics page's session must still be found after it
            String other = "http://127.0.0.1:" + server.getPort() + "/";
            enter(other);
            // Waiting for SUCCEEDED at exactly this address makes sure the first page has finished
            // loading before the diagnostics page is typed.
            waitFor(() -> fx(() -> ((WebView) node("#webView")).getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED
                    && other.equals(((WebView) node("#webView")).getEngine().getLocation())));
            String page = other + "diagnostics/";
            enter(page);
            // The downloaded UI's window text has three lines: the profiler address under the
            // typed page, an empty line, and 'Basic null'; splitting with -1 keeps empty pieces
            // that would otherwise be dropped.
            assertEquals(Arrays.asList(page + "profiler", "", "Basic null"), Arrays.asList(diagnosticsUi("Diagnostics UI").split("\n", -1)));
            waitFor(() -> !browserShowing());
            // The typed diagnostics address must be saved in the history file, which the test
            // deleted at the start.
            assertTrue(Files.readAllLines(Paths.get("conf/Client.hosts")).contains(page));
            // the jars the applet tag names, sanitized and without the ignored ones, fetched with the page's session
            assertEquals(Arrays.asList("bootstrap.jar", "stubs-api.jar"), Arrays.asList(new File("127.0.0.1_remote").list()).stream().sorted().toList());
            assertTrue(server.getRequests().stream().filter(r -> r.contains("/profiler/stubs-api.jar")).allMatch(r -> r.contains("jsessionid2=")));
        } finally {
            server.stop();
        }
    }
}
