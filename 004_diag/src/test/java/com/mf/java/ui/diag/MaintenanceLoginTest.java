package com.mf.java.ui.diag;

import static com.mf.java.ui.diag.ClientWindows.diagnosticsUi;
import static com.mf.java.ui.diag.Windows.fx;
import static com.mf.java.ui.diag.Windows.waitFor;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.web.WebView;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import stubs.server.StandInServer;

/** The maintenance pages ask for Basic credentials through the client's login dialog. */
class MaintenanceLoginTest {
    /**
     * The showing window that has a user-name field, or null; call it on the FX thread.
     */
    static Window loginDialog() {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w.getScene().lookup("#tfuserName") != null) {
                return w;
            }
        }
        return null;
    }

    static void logIn(String user, String password) throws InterruptedException {
        waitFor(() -> fx(() -> loginDialog() != null));
        // Both fields and the first button matched by .button are handled in one FX call, so the
        // dialog cannot close halfway.
        fx(() -> {
            ((TextField) loginDialog().getScene().lookup("#tfuserName")).setText(user);
            ((TextField) loginDialog().getScene().lookup("#passwordfield")).setText(password);
            ((Button) loginDialog().getScene().lookup(".button")).fire();
            return null;
        });
        // Waiting for the dialog to close keeps the next prompt from being taken for this one.
        waitFor(() -> fx(() -> loginDialog() == null));
    }

    /** Types the maintenance address into a new client and answers its prompts with these passwords of admin. */
    static void signInAndFindTheUi(String... passwords) throws Exception {
        StandInServer server = ClientWindows.server();
        try {
            // No arguments: the client opens its own browser window, and the address is typed into
            // it.
            ClientWindows.launch();
            waitFor(ClientWindows::browserShowing);
            ClientWindows.enter("http://127.0.0.1:" + server.getPort() + "/diagnostics/maintenance/");
            // Each password answers one prompt, in order; a wrong pair must bring the dialog back.
            for (String password : passwords) {
                logIn("admin", password);
            }
            // the maintenance page's applet starts with the credentials that let the page load
            String basic = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
            assertTrue(diagnosticsUi("Diagnostics UI").endsWith(basic));
            // an address typed next gets no credentials of this sign-in
            ClientWindows.enter("http://127.0.0.1:" + server.getPort() + "/");
            waitFor(() -> fx(() -> !((WebView) ClientWindows.node("#webView")).getEngine().getUserAgent().contains("Authorization")));
        } finally {
            server.stop();
        }
    }

    @Test
    void theDialogsCredentialsGoOutAsBasicAuthorizationAndAWrongPairAsksAgain() throws Exception {
        signInAndFindTheUi("wrong", "admin");
    }
}
