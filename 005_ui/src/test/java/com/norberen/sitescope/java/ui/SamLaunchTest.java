/*
 * Starts the configuration client twice through its launcher against a StandInServer: once with a
 * tabs page URL and once with an invalidate-and-login URL, each with source=apm. For each start it
 * finds the browser window by the text shown inside it, checks its fixed size and hidden address
 * box, and checks the rewritten request the server got. The first client's buttons are clicked and
 * the resulting requests awaited, including after a refresh that replaces the embedded client. The
 * second client must keep its place when its window is resized.
 */
package com.norberen.sitescope.java.ui;

import static com.mf.java.ui.diag.Windows.text;
import static com.mf.java.ui.diag.Windows.waitFor;
import static com.norberen.sitescope.java.ui.ClientWindows.button;
import static com.norberen.sitescope.java.ui.ClientWindows.click;
import static com.norberen.sitescope.java.ui.ClientWindows.edt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.util.Arrays;
import java.util.Optional;

import javax.swing.AbstractButton;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import stubs.server.StandInServer;

/** The configuration client started with URL, data and cookies, as the web client starts it. */
class SamLaunchTest {
    /**
     * Third launch argument; the client UI must show it whole after "apmData = ", and the click
     * requests must carry two of its cookies.
     */
    static final String APM_DATA = "ha_app_id=SamAdmin;LWSSO_COOKIE_KEY=abc; JSESSIONID=x";

    /**
     * Waits up to 30 s for a visible BrowserWindow whose shown text contains the given text, then
     * looks it up again to return it.
     */
    static BrowserWindow browserShowing(String text) throws InterruptedException {
        waitFor(() -> browser(text).isPresent());
        return browser(text).get();
    }

    static Optional<BrowserWindow> browser(String text) {
        return Arrays.stream(Frame.getFrames()).filter(f -> f.isVisible() && f instanceof BrowserWindow)
                .map(f -> (BrowserWindow) f).filter(b -> text(b).contains(text)).findFirst();
    }

    /** The client UI (the applet's root pane) that holds the button. */
    static Component client(Frame window, String text) {
        return SwingUtilities.getAncestorOfClass(JRootPane.class, button(window, text));
    }

    /** Whether a click at the button's centre reaches the button, not a component over it. */
    static boolean shows(Frame window, String text) {
        AbstractButton button = button(window, text);
        if (button == null || !button.isShowing()) {
            return false;
        }
        // The centre is converted to window coordinates because getDeepestComponentAt searches
        // from the window.
        Point centre = SwingUtilities.convertPoint(button, button.getWidth() / 2, button.getHeight() / 2, window);
        return SwingUtilities.getDeepestComponentAt(window, centre.x, centre.y) == button;
    }

    @Test
    void theRewrittenUrlOpensInAFixedViewAndTheClientGetsTheApmData() throws Exception {
        StandInServer server = new StandInServer(0, StandInServer.defaultJarDir(), null);
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getPort() + "/SiteScope/";
            SiteScopeClientLauncher.main(new String[] {base + "jsp/tabs.jsp?source=apm", "view=a b", APM_DATA});
            BrowserWindow sam = browserShowing("apmData = " + APM_DATA);
            assertEquals(new Dimension(1500, 750), sam.getSize());
            assertFalse(sam.txtURL.isVisible());
            // The tabs page path becomes servlet/Main with source=apm kept and the second argument
            // URL-encoded as data, so "view=a b" goes out as view%3Da+b.
            assertTrue(server.getRequests().get(0).startsWith("GET /SiteScope/servlet/Main?source=apm&data=view%3Da+b "));

            click(sam, "Copy to other server");
            click(sam, "Paste from other server");
            for (String action : new String[] {"/samadmin/CopyAction.do?siteScopeProfileId=profile1&copyObjectId=group1 ",
                "/samadmin/PasteAction.do?targetProfileId=profile1&targetObjectId=group1 "}) {
                waitFor(() -> server.getRequests().stream().anyMatch(r -> r.startsWith("GET " + action)
                        && r.contains("LWSSO_COOKIE_KEY=abc") && r.contains("ha_app_id=SamAdmin")));
            }
            // The client root pane before the refresh; the later identity comparison shows that a
            // new client was built.
            Component before = client(sam, "Copy to other server");
            click(sam, "Refresh");
            waitFor(() -> server.getRequests().stream().anyMatch(r -> r.startsWith("GET /SiteScope/servlet/Main?node=monitors ")));
            // the client built after the refresh replaces the earlier one: a click reaches its buttons
            waitFor(() -> client(sam, "Copy to other server") != before && shows(sam, "Copy to other server") && shows(sam, "New window"));
            click(sam, "Copy to other server");
            // A second copy request shows that the click reached the rebuilt client's button.
            waitFor(() -> server.getRequests().stream().filter(r -> r.startsWith("GET /samadmin/CopyAction.do?")).count() == 2);
            click(sam, "New window");
            waitFor(() -> Arrays.stream(Frame.getFrames()).anyMatch(f -> f.isVisible() && "Stand-in window".equals(f.getTitle())));

            SiteScopeClientLauncher.main(new String[] {base + "jsp/invalidateSessionAndLogin.jsp?source=apm", "view", APM_DATA});
            BrowserWindow gsar = browserShowing("name = samgsar");
            assertEquals(new Dimension(850, 700), gsar.getSize());
            assertFalse(gsar.txtURL.isShowing() || gsar.lblVersion.isShowing());
            // the client fills the view, with its buttons on top at once
            waitFor(() -> shows(gsar, "Report") && shows(gsar, "Close view"));
            // and keeps filling it when the window is resized
            int top = edt(() -> SwingUtilities.convertPoint(client(gsar, "Report"), 0, 0, gsar.getContentPane()).y);
            edt(() -> {
                gsar.setSize(900, 740);
                return null;
            });
            // Gives the layout time to settle after the resize before the offset is read again.
            Thread.sleep(1000);
            assertEquals(top, (int) edt(() -> SwingUtilities.convertPoint(client(gsar, "Report"), 0, 0, gsar.getContentPane()).y));
            // The invalidate-and-login path is rewritten to servlet/SamGsar, with data=view.
            assertTrue(server.getRequests().stream().anyMatch(r -> r.startsWith("GET /SiteScope/servlet/SamGsar?source=apm&data=view ")));
        } finally {
            server.stop();
        }
    }
}
