package com.mf.java.ui.diag;

import static com.mf.java.ui.diag.Windows.frame;
import static com.mf.java.ui.diag.Windows.fx;
import static com.mf.java.ui.diag.Windows.text;
import static com.mf.java.ui.diag.Windows.waitFor;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import stubs.server.StandInServer;

/** What the tests of the diagnostics client share: its server, its start and its windows. */
class ClientWindows {
    /** A server on a free port; ports from 35 on are passed over, as the client takes an address with ":35" for the profiler's. */
    static StandInServer server() throws Exception {
        // Port 0 lets the system pick a port; a server whose port starts with 35 is stopped and a
        // new one asked for.
        while (true) {
            StandInServer server = new StandInServer(0, StandInServer.defaultJarDir(), null);
            server.start();
            if (!String.valueOf(server.getPort()).startsWith("35")) {
                return server;
            }
            server.stop();
        }
    }

    static void launch(String... args) throws InterruptedException {
        // Keeps the FX runtime alive when the last window closes, so later steps can still run on
        // the FX thread.
        Platform.setImplicitExit(false);
        Thread app = new Thread(() -> AtcLauncher.main(args));
        // As a daemon, the launcher thread does not keep the JVM from exiting once the tests end.
        app.setDaemon(true);
        app.start();
    }

    static Node node(String id) {
        return AtcApp.browserStage.getScene().lookup(id);
    }

    static boolean browserShowing() {
        // The stage is checked for null off the FX thread; the scene lookup runs on it.
        return AtcApp.browserStage != null && fx(() -> AtcApp.browserStage.isShowing() && node("#myCombobox") != null);
    }

    /** Types an address and presses Enter, without waiting: a dialog may hold the FX thread. */
    static void enter(String url) {
        // Queued rather than waited on, so the caller is free to answer a dialog the Enter key
        // opens.
        Platform.runLater(() -> {
            ComboBox<?> combo = (ComboBox<?>) node("#myCombobox");
            combo.getEditor().setText(url);
            combo.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
        });
    }

    /** The text of the stand-in diagnostics UI's window, once it shows. */
    static String diagnosticsUi(String title) throws InterruptedException {
        waitFor(() -> frame(title) != null);
        return text(frame(title));
    }
}
