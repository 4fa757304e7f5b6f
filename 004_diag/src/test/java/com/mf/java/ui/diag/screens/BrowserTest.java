/*
 * Tests three parts of Browser's page handling. parseAppletProps must turn param elements into a
 * map, and fixParamTags must rewrite the noembed markup of an applet page into parseable XML.
 * shouldOverrideUrlLoading is checked against a StandInServer page without an applet and against a
 * socket that never answers. The last test starts the JavaFX platform and gives Browser a WebView
 * through its private field, built on the FX thread.
 */
package com.mf.java.ui.diag.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.mf.java.ui.diag.Windows;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.web.WebView;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

import stubs.server.StandInServer;

class BrowserTest {
    /**
     * Parses the XML string and hands its param elements to parseAppletProps.
     */
    static Map<String, String> params(String xml) throws Exception {
        return Browser.parseAppletProps(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getElementsByTagName("param"));
    }

    @Test
    void paramsBecomePropertiesAndTheFirstAlsoGivesItsAttributeNames() throws Exception {
        // Each param name maps to its value, a repeated name keeps the last value (b.jar), and the
        // first param's own attributes also appear, as name=CODE and value=x.App.
        Map<String, String> expected = new HashMap<>();
        expected.put("name", "CODE");
        expected.put("value", "x.App");
        expected.put("CODE", "x.App");
        expected.put("cache_archive_ex", "b.jar");
        assertEquals(expected, params("<applet><param name=\"CODE\" value=\"x.App\"/><param name=\"cache_archive_ex\" value=\"a.jar\"/>"
                + "<param name=\"cache_archive_ex\" value=\"b.jar\"/></applet>"));
        // No param elements give an empty map.
        assertEquals(new HashMap<>(), params("<applet/>"));
    }

    @Test
    void noembedMarkupOfAPageBecomesXml() throws Exception {
        Method fix = Browser.class.getDeclaredMethod("fixParamTags", String.class);
        fix.setAccessible(true);
        // The input wraps the applet tag in xmp, leaves the param tags unclosed and pads with
        // blank lines; the expected output drops noembed, xmp and the newlines, closes each param
        // and adds the closing applet tag.
        String noembed = "<noembed><xmp>\n\n<applet width=\"100%\"></xmp><param name=\"CODEBASE\" value=\"profiler\">"
                + "<param name=\"fnd_cache_archive\" value=\"a.jar\">\n\n\n</noembed>";
        String xml = (String) fix.invoke(new Browser(), noembed);
        assertEquals("<applet width=\"100%\"><param name=\"CODEBASE\" value=\"profiler\"/><param name=\"fnd_cache_archive\" "
                + "value=\"a.jar\"/></applet>", xml);
        assertEquals("a.jar", params(xml).get("fnd_cache_archive"));
    }

    @Test
    void theAuthenticationRecheckReturnsForAPageWithoutAppletAndForAServerThatDoesNotAnswer() throws Exception {
        Platform.startup(() -> { });
        Browser browser = new Browser();
        Field webView = Browser.class.getDeclaredField("webView");
        webView.setAccessible(true);
        StandInServer server = new StandInServer(0, StandInServer.defaultJarDir(), null);
        server.start();
        String page = "http://127.0.0.1:" + server.getPort() + "/";
        webView.set(browser, Windows.fx(() -> {
            WebView view = new WebView();
            view.getEngine().load(page);
            return view;
        }));
        // The test never reads from this socket, so a request to it gets no answer; the preemptive
        // 20 s timeout fails the test if the recheck waits for an answer instead of returning.
        try (ServerSocket silent = new ServerSocket(0)) {
            assertFalse(browser.shouldOverrideUrlLoading(page, "x"));
            assertTimeoutPreemptively(Duration.ofSeconds(20),
                    () -> assertFalse(browser.shouldOverrideUrlLoading("http://127.0.0.1:" + silent.getLocalPort() + "/", "x")));
        } finally {
            server.stop();
        }
    }
}
