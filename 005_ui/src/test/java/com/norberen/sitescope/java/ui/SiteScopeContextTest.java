package com.norberen.sitescope.java.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import stubs.server.StandInServer;

class SiteScopeContextTest {
    @Test
    void theTabsPageGivesItsParametersOnlyForTheSessionCookie() throws Exception {
        // Port 0 lets the system pick a free port, read back by getPort; null credentials leave
        // the remoteProxy endpoint open.
        StandInServer server = new StandInServer(0, StandInServer.defaultJarDir(), null);
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getPort() + "/SiteScope";
            SiteScopeContext signedIn = new SiteScopeContext(base, "SiteScope=abc");
            signedIn.initContext();
            Map<String, String> expected = new HashMap<>();
            expected.put("fnd_cache_archive", "lib/ss_stubs-api.jar,lib/bootstrap.jar.pack.gz,remote_client.jar");
            expected.put("fnd_cache_version", "1,1,1");
            expected.put("server_name", "stand-in");
            assertEquals(expected, signedIn.getClientParams());

            SiteScopeContext signedOut = new SiteScopeContext(base, "");
            signedOut.initContext();
            assertEquals(new HashMap<>(), signedOut.getClientParams());
        } finally {
            server.stop();
        }
    }

    @Test
    void aServerAddressWithoutPathGetsTheApplicationRoot() throws Exception {
        // checkForRoot is private and static, hence setAccessible and a null receiver for invoke.
        Method checkForRoot = SiteScopeClientLauncher.class.getDeclaredMethod("checkForRoot", String.class);
        checkForRoot.setAccessible(true);
        assertEquals("http://h:1/SiteScope", checkForRoot.invoke(null, "http://h:1"));
        assertEquals("http://h:1/SiteScope", checkForRoot.invoke(null, "http://h:1/"));
        assertEquals("http://h:1/other", checkForRoot.invoke(null, "http://h:1/other"));
        assertEquals("no address", checkForRoot.invoke(null, "no address"));
    }
}
