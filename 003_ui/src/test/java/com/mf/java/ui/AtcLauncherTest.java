/*
 * Drives the whole web client through ordered JUnit steps that share one JavaFX window. launch
 * starts a StandInServer and writes its /topaz/ address into conf/Client.hosts. It then removes
 * the jar folder and runs AtcLauncher.main on a daemon thread, and waits until the browser stage
 * shows with its address history loaded. Helpers act on the stage through Platform.runLater or fx
 * and read the page with JavaScript. Later steps rely on state left by earlier ones, such as the
 * loaded landing page. Several steps also read the server's request log, counting its size first
 * so they look only at the requests they caused.
 */
package com.mf.java.ui;

import static com.mf.java.ui.diag.Windows.frame;
import static com.mf.java.ui.diag.Windows.fx;
import static com.mf.java.ui.diag.Windows.text;
import static com.mf.java.ui.diag.Windows.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mf.java.ui.apm.ApmClientConstants;
import com.mf.java.ui.helpers.ConfigHelper;
import com.mf.java.ui.helpers.HistoryUtils;
import com.mf.java.ui.helpers.SwingLoader;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;


import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.server.StandInServer;

/**
 * The web client started by AtcLauncher from its run folder (target/), against the stand-in
 * server. JavaFX starts once per JVM, so the jobs run in order in one window.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AtcLauncherTest {
    /**
     * Shared by all steps; started once in launch and stopped in stop.
     */
    static StandInServer server;
    static String topaz;

    @BeforeAll
    static void launch() throws Exception {
        server = new StandInServer(0, StandInServer.defaultJarDir(), null);
        server.start();
        topaz = "http://127.0.0.1:" + server.getPort() + "/topaz/";
        // The history file holds only this server's address, which the first step expects among
        // the combo box items.
        Files.write(Paths.get("conf/Client.hosts"), (topaz + "\n").getBytes());
        // Removing the jar folder left by an earlier run makes the client fetch its jars from the
        // server again.
        FileUtils.deleteDirectory(new File("null127.0.0.1_remote"));
        // main runs on its own daemon thread, so the test thread goes on to wait and this thread
        // does not keep the JVM alive after the tests.
        Thread app = new Thread(() -> AtcLauncher.main(new String[0]));
        app.setDaemon(true);
        app.start();
        // browserStage is checked for null outside the FX thread first, and only then is it
        // queried through fx, because the stage appears some time after main starts.
        waitFor(() -> AtcApp.browserStage != null && fx(() -> AtcApp.browserStage.isShowing() && !combo().getItems().isEmpty()));
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static Node node(String id) {
        return AtcApp.browserStage.getScene().lookup(id);
    }

    static ComboBox<?> combo() {
        return (ComboBox<?>) node("#myCombobox");
    }

    /**
     * WebEngine may only be used on the FX thread, so scripts go through fx, which returns the
     * script's result to the caller.
     */
    static Object js(String script) {
        return fx(() -> ((WebView) node("#webView")).getEngine().executeScript(script));
    }

    /** Types an address and presses Enter, without waiting: a dialog may hold the FX thread. */
    static void enter(String url) {
        Platform.runLater(() -> {
            combo().getEditor().setText(url);
            combo().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
        });
    }

    /**
     * Like enter, this clicks through the page's DOM without waiting, and it needs an element with
     * this id in the loaded page.
     */
    static void click(String id) {
        Platform.runLater(() -> ((WebView) node("#webView")).getEngine()
                .executeScript("document.getElementById('" + id + "').click()"));
    }

    /** Waits for a dialog with this text, answers it with the button and returns. */
    static void answerDialog(String text, ButtonType button) throws InterruptedException {
        // Waits in three stages: for the dialog to show, for the button to be fired on the FX
        // thread, and for the dialog to close, so the next action starts with no dialog open.
        waitFor(() -> fx(() -> dialog(text) != null));
        fx(() -> {
            ((javafx.scene.control.Button) dialog(text).lookupButton(button)).fire();
            return null;
        });
        waitFor(() -> fx(() -> dialog(text) == null));
    }

    static DialogPane dialog(String text) {
        // Matches a showing window whose scene root is a DialogPane with exactly this content
        // text; returns null when no such dialog is open.
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane
                    && text.equals(((DialogPane) w.getScene().getRoot()).getContentText())) {
                return (DialogPane) w.getScene().getRoot();
            }
        }
        return null;
    }

    static void loadLanding(String url) throws InterruptedException {
        enter(url);
        // The page counts as loaded only when the address matches exactly, the document is
        // complete and the page holds the apmLocalClientBridge object, so the scripts called next
        // find the bridge.
        waitFor(() -> url.equals(js("location.href")) && "complete".equals(js("document.readyState"))
                && js("typeof apmLocalClientBridge").equals("object"));
    }

    static void close(Frame frame) {
        // WINDOW_CLOSING runs the frame's close listeners as a user's close would, and dispose
        // then releases the frame.
        frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
        frame.dispose();
    }

    @Test
    @Order(1)
    void windowOpensWithTheAddressBarHistoryAndTheSplashImage() {
        assertTrue(fx(() -> combo().isEditable() && combo().getItems().stream().anyMatch(i -> i.toString().equals(topaz))));
        assertTrue(fx(() -> node("#apmImage").isVisible() && !node("#webViewPane").isVisible()));
    }

    @Test
    @Order(2)
    void badAddressesShowErrorsAndTheStandInLoadsAndIsRemembered() throws Exception {
        // An address that is not a URL and one without topaz in it are each refused with a dialog;
        // each dialog is answered so the FX thread is free for the next entry.
        enter("no address");
        answerDialog("Please enter valid URL", ButtonType.OK);
        enter("http://127.0.0.1:" + server.getPort() + "/other/");
        answerDialog("URL should contain topaz", ButtonType.OK);

        // The first valid load shows the web view and adds the full page address to the history
        // file.
        loadLanding(topaz + "index.html");
        assertTrue(fx(() -> node("#webViewPane").isVisible()));
        assertTrue(Files.readAllLines(Paths.get("conf/Client.hosts")).contains(topaz + "index.html"));
    }

    @Test
    @Order(3)
    void aMenuEntryShowsThePagesAppletInTheSwingFrameUntilItIsClosed() throws Exception {
        // The request count taken before the click lets the step read only the requests the click
        // caused.
        int requests = server.getRequests().size();
        click("appletPage");
        waitFor(() -> frame("Dashboards") != null && text(frame("Dashboards")).contains("start()"));
        String shown = text(frame("Dashboards"));
        assertTrue(shown.contains("applet_class = stubs.api.PlainApplet"), shown);
        assertTrue(shown.contains("id = dashboardApplet"), shown);
        assertTrue(shown.contains("loaded by: com.mf.java.ui.diag.helpers.AtcClassLoader"), shown);
        // Request lines that contain '.jar ' (a jar path followed by a space) are the jar fetches;
        // exactly two are expected, and each must carry the LWSSO_COOKIE_KEY cookie.
        List<String> jars = server.getRequests().subList(requests, server.getRequests().size()).stream()
                .filter(r -> r.contains(".jar ")).collect(Collectors.toList());
        assertEquals(2, jars.size(), jars.toString());
        assertTrue(jars.stream().allMatch(r -> r.contains("LWSSO_COOKIE_KEY=")), jars.toString());
        // The overlay pane shows while the applet frame is open and hides again once the frame is
        // closed.
        assertTrue(fx(() -> node("#overlayPane").isVisible()));

        close(frame("Dashboards"));
        waitFor(() -> fx(() -> !node("#overlayPane").isVisible()));

        // a page with two applets loads none until asked
        int before = server.getRequests().size();
        click("twoAppletsPage");
        waitFor(() -> server.getRequests().subList(before, server.getRequests().size()).stream().anyMatch(r -> r.contains("two-applets.html")));
        // The fixed one-second wait gives the two-applet page time to start a load before the
        // check that none started.
        Thread.sleep(1000);
        assertFalse(fx(() -> node("#contentScreenLoadingAnimation").isVisible()));
        assertEquals(null, frame("Admin"));
    }

    @Test
    @Order(4)
    void pagesLaunchTheDashboardAndCallTheAppletsMethod() throws Exception {
        // staticFrame() is a function of the loaded page; setting its src to applet.html puts
        // exactly one applet tag in that frame.
        js("staticFrame().src = 'applet.html'");
        waitFor(() -> Boolean.TRUE.equals(js("staticFrame().contentDocument.getElementsByTagName('applet').length == 1")));
        click("launchApplet");
        waitFor(() -> frame("Dashboard") != null && text(frame("Dashboard")).contains("start()"));
        click("invoke");
        waitFor(() -> frame("Applet method called") != null);
        // The expected text is the applet method's name with the two arguments the page passed to
        // it.
        assertEquals("showArguments(shown, invokeAppletMethod)", text(frame("Applet method called")));
        close(frame("Applet method called"));
        close(frame("Dashboard"));

        click("twoAppletsPage");
        Thread.sleep(1000);
        click("loadAndCall");
        waitFor(() -> frame("Applet method called") != null);
        assertEquals("showArguments(second, loadAppletAndCallMethod)", text(frame("Applet method called")));
        close(frame("Applet method called"));
    }

    /** Points a launcher's package-visible java path at a script that records its arguments. */
    static Path recordLaunches(Class<?> launcher) throws Exception {
        // The script writes each argument it receives on its own line into a file named after the
        // script with '.args' added; the old file is deleted so that waiting sees only the new
        // launch.
        Path script = Paths.get(launcher.getSimpleName() + ".sh").toAbsolutePath();
        Files.write(script, "#!/bin/sh\nprintf '%s\\n' \"$@\" > \"$0.args\"\n".getBytes());
        script.toFile().setExecutable(true);
        Files.deleteIfExists(Paths.get(script + ".args"));
        // javaPath is static, so it is set with a null target, and the launcher then runs the
        // script in place of the program it would normally start.
        Field javaPath = launcher.getDeclaredField("javaPath");
        javaPath.setAccessible(true);
        javaPath.set(null, script.toString());
        return Paths.get(script + ".args");
    }

    static List<String> launched(Path args) throws Exception {
        // Waits for a non-empty file and then 200 ms more, so the script has written every line
        // before the file is read; the file is deleted so the next launch is read on its own.
        waitFor(() -> Files.exists(args) && args.toFile().length() > 0);
        Thread.sleep(200);
        List<String> lines = Files.readAllLines(args);
        Files.delete(args);
        return lines;
    }

    static String cookie(String name) {
        String cookies = (String) js("document.cookie");
        // document.cookie separates its pairs with '; ', so the split allows whitespace; the whole
        // 'name=value' pair is returned, or the empty string when the name is missing.
        return Arrays.stream(cookies.split(";\\s*")).filter(c -> c.startsWith(name + "=")).findFirst().orElse("");
    }

    @Test
    @Order(5)
    void diagnosticsAndConfigurationEntriesStartTheOtherClients() throws Exception {
        Path diag = recordLaunches(com.mf.java.ui.diag.DiagIntegration.class);
        String host = "http://127.0.0.1:" + server.getPort();
        click("opal");
        List<String> opal = launched(diag);
        // The first four arguments are the classpath option, a lib wildcard under the working
        // folder joined with a backslash, the main class, and the page address with its query.
        assertEquals(Arrays.asList("-cp", System.getProperty("user.dir") + "\\lib\\*", "com.mf.java.ui.diag.AtcLauncher",
                host + "/topaz/appmon/tcAPI?action=showTxBd&appMonFlavor=BAC&appMonFlavor=TP"), opal.subList(0, 4));
        // the value of jsessionid2 alone, without the cookies after it
        assertEquals(cookie("jsessionid2"), "jsessionid2=" + opal.get(4));
        assertEquals("", opal.get(5));

        click("opalAdmin");
        List<String> admin = launched(diag);
        assertEquals(host + "/opal/admin/action/login.do", admin.get(3));
        assertTrue(admin.get(4).contains(cookie("jsessionid2")), admin.get(4));
        // The admin entry's sixth argument starts with 'action::showTxBd,', unlike the first
        // entry, whose sixth argument is empty.
        assertTrue(admin.get(5).startsWith("action::showTxBd,"), admin.get(5));

        Path sitescope = recordLaunches(com.norberen.sitescope.java.ui.ApmSiteScopeIntegration.class);
        click("sitescope");
        List<String> sis = launched(sitescope);
        assertEquals(Arrays.asList("-cp", System.getProperty("user.dir") + "\\lib\\*",
                "com.norberen.sitescope.java.ui.SiteScopeClientLauncher", host + "/SiteScope/jsp/tabs.jsp?source=apm", "view=monitors"),
                sis.subList(0, 5));
        // The sixth argument is a cookie string that starts with the ha_app_id pair and contains
        // the page's LWSSO_COOKIE_KEY pair.
        assertTrue(sis.get(5).startsWith("ha_app_id=SamAdmin;") && sis.get(5).contains(cookie("LWSSO_COOKIE_KEY")), sis.get(5));
        // the child runs in this run folder and loads its UI and the bootstrap from lib/sitescope-remote-common
        Set<String> common = new HashSet<>();
        // Entry names from all jars in the shared library folder are pooled, so the check passes
        // no matter which jar holds each class.
        for (File jar : new File("lib/sitescope-remote-common").listFiles()) {
            try (JarFile classes = new JarFile(jar)) {
                classes.stream().forEach(entry -> common.add(entry.getName()));
            }
        }
        assertTrue(common.containsAll(Arrays.asList("com/norberen/sitescope/java/ui/SiteScopeClient.class",
                "com/hp/acm/swing/container/bootstrap/AppletBootstrap.class")), common.toString());
        assertFalse(new File("lib/config-client-ui-1.0-SNAPSHOT.jar").exists());
    }

    @Test
    @Order(6)
    void popupsDialogsAndAFailedLoad() throws Exception {
        // Loads the landing page again, because its buttons drive the popup and dialog checks.
        loadLanding(topaz);
        click("open");
        // A popup counts as open only once its own engine has the bridge object, not merely when
        // its window shows.
        waitFor(() -> fx(() -> popup() != null && "object".equals(popup().getEngine().executeScript("typeof apmLocalClientBridge"))));
        fx(() -> popup().getEngine().executeScript("window.close()"));
        waitFor(() -> fx(() -> popup() == null));

        click("alert");
        answerDialog("An alert from the page", ButtonType.OK);
        click("confirm");
        // Answering YES must reach the page as a true confirm result, which the page writes into
        // the answer element.
        answerDialog("Confirm this?", ButtonType.YES);
        assertEquals("confirmed: true", js("document.getElementById('answer').textContent"));

        click("broken");
        waitFor(() -> String.valueOf(js("document.body && document.body.textContent")).contains("The page could not be loaded."));
    }

    static WebView popup() {
        for (Window w : Window.getWindows()) {
            // A popup is any other showing window whose scene root has exactly one child, and that
            // child is a WebView.
            if (w != AtcApp.browserStage && w.isShowing() && w.getScene().getRoot().getChildrenUnmodifiable().size() == 1
                    && w.getScene().getRoot().getChildrenUnmodifiable().get(0) instanceof WebView) {
                return (WebView) w.getScene().getRoot().getChildrenUnmodifiable().get(0);
            }
        }
        return null;
    }

    @Test
    @Order(7)
    void eachCacheArchiveEntryBecomesAJarUrlUnderTheBaseUrl() throws Exception {
        // These properties play the part of an applet tag: codebase is the base path, and
        // fnd_cache_archive lists a plain jar, a path with ../ segments, a .pack.gz name and a
        // full URL on another host.
        Map<String, String> props = new HashMap<>();
        props.put("id", "rules");
        props.put("codebase", "/topaz/applets/lib");
        props.put("fnd_cache_archive", "a.jar,../../app/x/lib/e.jar,b.jar.pack.gz,http://server.example/topaz/other/lib/f.jar");
        props.put("cache_archive", "c.jar");
        int requests = server.getRequests().size();
        new SwingLoader(topaz.substring(0, topaz.length() - 1), cookie("LWSSO_COOKIE_KEY"), props,
                fx(ProgressBar::new), fx(Label::new), null).loadApplet();
        List<String> asked = server.getRequests().subList(requests, server.getRequests().size()).stream()
                .map(r -> r.split(" ")[1]).collect(Collectors.toList());
        // For example, '../../app/x/lib/e.jar' under /topaz/applets/lib resolves to
        // /topaz/app/x/lib/e.jar, 'b.jar.pack.gz' is requested as b.jar, and the full URL keeps
        // only its path but is fetched from this server.
        assertTrue(asked.containsAll(Arrays.asList("/topaz/applets/lib/a.jar", "/topaz/app/x/lib/e.jar",
                "/topaz/applets/lib/b.jar", "/topaz/other/lib/f.jar", "/topaz/applets/lib/c.jar")), asked.toString());

        // without reuse, a new download replaces the jar kept from before
        Path kept = Paths.get("null127.0.0.1_remote", "bootstrap.jar");
        // The jar folder gets a bootstrap.jar holding the three bytes 'old'; after a load with
        // REUSE_JARS set to false, the file must be larger, which shows it was downloaded again.
        Files.createDirectories(kept.getParent());
        Files.write(kept, "old".getBytes());
        props.put("fnd_cache_archive", "bootstrap.jar");
        loadLanding(topaz);
        // REUSE_JARS is a shared setting, so it is set back to true in finally for any later step.
        ConfigHelper.setProp(ApmClientConstants.REUSE_JARS, "false");
        try {
            new SwingLoader(topaz.substring(0, topaz.length() - 1), cookie("LWSSO_COOKIE_KEY"), props,
                    fx(ProgressBar::new), fx(Label::new), null).loadApplet();
        } finally {
            ConfigHelper.setProp(ApmClientConstants.REUSE_JARS, "true");
        }
        assertTrue(Files.size(kept) > 3);
    }

    @Test
    @Order(8)
    void visitedHostsAreStoredOnceEachInTheOrderFirstVisited() throws Exception {
        HistoryUtils.storeVisitedHost("http://one.example/topaz");
        HistoryUtils.storeVisitedHost("http://two.example/topaz");
        // Storing a host that is already listed returns null and adds no line.
        assertEquals(null, HistoryUtils.storeVisitedHost("http://one.example/topaz"));
        List<String> lines = Files.readAllLines(Paths.get("conf/Client.hosts"));
        // The two hosts are the last two lines, in the order they were first stored, with no
        // second copy of one.example.
        assertEquals(Arrays.asList("http://one.example/topaz", "http://two.example/topaz"), lines.subList(lines.size() - 2, lines.size()));
        // fetchVisitedHosts must offer every line that is in the file.
        assertTrue(Arrays.stream(HistoryUtils.fetchVisitedHosts()).map(Object::toString).collect(Collectors.toList())
                .containsAll(lines));
    }
}
