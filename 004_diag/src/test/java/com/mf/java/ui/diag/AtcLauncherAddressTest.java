package com.mf.java.ui.diag;

import static com.mf.java.ui.diag.Windows.waitFor;

import org.junit.jupiter.api.Test;

import stubs.server.StandInServer;

/** The diagnostics client started with an address (a client of its own: JavaFX starts once per JVM). */
class AtcLauncherAddressTest {
    @Test
    void theAddressGivenAtTheStartIsLoaded() throws Exception {
        StandInServer server = ClientWindows.server();
        try {
            ClientWindows.launch("http://127.0.0.1:" + server.getPort() + "/topaz/");
            // The space after "/topaz/" matches that exact path, not a longer one; the test passes
            // once the server saw it.
            waitFor(() -> server.getRequests().stream().anyMatch(r -> r.startsWith("GET /topaz/ ")));
        } finally {
            server.stop();
        }
    }
}
