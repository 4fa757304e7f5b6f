package com.norberen.sitescope.java.ui;

import static com.mf.java.ui.diag.Windows.fx;
import static com.mf.java.ui.diag.Windows.text;
import static com.mf.java.ui.diag.Windows.waitFor;
import static com.norberen.sitescope.java.ui.ClientWindows.click;
import static com.norberen.sitescope.java.ui.ClientWindows.edt;
import static com.norberen.sitescope.java.ui.ClientWindows.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javafx.concurrent.Worker;
import javafx.scene.web.WebEvent;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import stubs.server.StandInServer;

/** The configuration client started without arguments from its run folder (target/). */
class SiteScopeClientLauncherTest {
    /** What typing an address into the box does, once a click has made it editable. */
    static void type(BrowserWindow browser, String address) throws Exception {
        edt(() -> {
            browser.txtURL.setEditable(true);
            browser.txtURL.setSelectedItem(address);
            return null;
        });
    }

    /** Submits the stand-in's sign-in form in the page. */
    static void signIn(BrowserWindow browser) {
        // Runs the script in the page on the FX thread; the element ids are those of the test
        // server's sign-in form.
        fx(() -> browser.executeScript(browser.webEngine, "document.getElementById('j_username').value = 'admin'; document.getElementById('j_password').value = 'admin';"
                + " document.getElementById('loginForm').submit()"));
    }

    @Test
    void signingInEmbedsTheClientUiWhoseCallbacksTheClientAnswers() throws Exception {
        StandInServer server = new StandInServer(0, StandInServer.defaultJarDir(), null);
        server.start();
        try {
            // Clears the jar folder and address history of earlier runs, so the downloads and the
            // single history line below come from this run.
            FileUtils.deleteDirectory(new File("sitescope-remote-127.0.0.1"));
            Files.deleteIfExists(Paths.get("conf/Client.hosts"));
            // No arguments: the client shows its own browser window with the address box.
            SiteScopeClientLauncher.main(new String[0]);
            BrowserWindow[] found = new BrowserWindow[1];
            // The window that ended the wait is kept in the array and used, rather than searching
            // again.
            waitFor(() -> (found[0] = window(BrowserWindow.class)) != null);
            BrowserWindow browser = found[0];
            assertEquals("Configuration Client - 1.0", browser.lblVersion.getText());
            assertEquals("-- Enter or select the server URL here --", edt(() -> browser.txtURL.getItemAt(0)));

            String base = "http://127.0.0.1:" + server.getPort() + "/SiteScope";
            // Typing waits until the window has its web engine.
            waitFor(() -> browser.webEngine != null);
            type(browser, base.substring("http://".length()));
            waitFor(() -> "Stand-in configuration server: sign in".equals(browser.getTitle()));
            signIn(browser);
            waitFor(() -> text(browser).contains("baseUrl = " + base));
            String shown = text(browser);
            assertTrue(shown.contains("fnd_cache_archive = lib/ss_stubs-api.jar,lib/bootstrap.jar.pack.gz,remote_client.jar"), shown);
            assertTrue(shown.contains("cookie = SiteScope="), shown);
            // an ss_ jar from the configuration lib, others from the common lib, a packed one also plain
            List<String> jars = server.getRequests().stream().filter(r -> r.contains(".jar")).map(r -> r.split(" ")[1])
                    .collect(Collectors.toList());
            // Sorted, as downloads may come in any order; bootstrap is fetched both packed and
            // plain.
            assertEquals(Arrays.asList("/SiteScope/jsp/applets/SiteScope/lib/ss_stubs-api.jar",
                    "/SiteScope/jsp/applets/common/lib/bootstrap.jar", "/SiteScope/jsp/applets/common/lib/bootstrap.jar.pack.gz"),
                    jars.stream().sorted().collect(Collectors.toList()));
            assertTrue(new File("sitescope-remote-127.0.0.1/ss_stubs-api.jar").isFile());
            // the address, with the protocol added, is in the history that the next start reads
            assertEquals(Arrays.asList(base), Files.readAllLines(Paths.get("conf/Client.hosts")));

            // Report must open a pop-up and a child pop-up titled by the report's page.
            click(browser, "Report");
            waitFor(() -> window(ChildPopUpWindow.class) != null && "Stand-in report".equals(window(ChildPopUpWindow.class).getTitle()));
            assertTrue(window(PopUpWindow.class) != null);
            // the report's page asking to show its window keeps it
            ChildPopUpWindow report = window(ChildPopUpWindow.class);
            fx(() -> {
                // Fires the visibility-changed handler directly with true, as the page's own
                // request would.
                report.getEngine().getOnVisibilityChanged().handle(new WebEvent<>(report.getEngine(), WebEvent.VISIBILITY_CHANGED, true));
                return null;
            });
            // The report window must still be displayable, not disposed.
            assertTrue(edt(report::isDisplayable));
            click(browser, "New window");
            waitFor(() -> Arrays.stream(java.awt.Frame.getFrames()).anyMatch(f -> f.isVisible() && "Stand-in window".equals(f.getTitle())));

            // a sign-in form on another host removes the client
            type(browser, "http://localhost:" + server.getPort() + "/SiteScope");
            waitFor(() -> !text(browser).contains("baseUrl ="));
            assertFalse(text(browser).contains("cookie ="));

            // the same address without its protocol again, now that the history holds it
            type(browser, base.substring("http://".length()));
            // the other host's sign-in page has the same title, so its address and a finished load tell them apart
            waitFor(() -> "Stand-in configuration server: sign in".equals(browser.getTitle()) && fx(() -> browser.webEngine.getLocation().startsWith(base)
                    && browser.webEngine.getLoadWorker().getState() == Worker.State.SUCCEEDED));
            signIn(browser);
            waitFor(() -> text(browser).contains("baseUrl = " + base));

            // a page without cookies loads without an error in the load listener
            List<Throwable> failures = new CopyOnWriteArrayList<>();
            fx(() -> {
                // Collects what the FX thread throws from here on, which would otherwise only be
                // printed; the handler stays set for the rest of the JVM.
                Thread.currentThread().setUncaughtExceptionHandler((thread, failure) -> failures.add(failure));
                return null;
            });
            // A local file page, which carries no cookies, written to the run folder.
            String page = Files.write(Paths.get("no-cookies.html").toAbsolutePath(), "<html><body>page</body></html>".getBytes()).toUri().toString();
            type(browser, page);
            waitFor(() -> fx(() -> browser.webEngine.getLocation().startsWith("file:") && browser.webEngine.getLoadWorker().getState() == Worker.State.SUCCEEDED));
            // Leaves time for listeners that run after the load succeeds.
            Thread.sleep(500);
            assertEquals(Arrays.asList(), failures);
        } finally {
            server.stop();
        }
    }
}
