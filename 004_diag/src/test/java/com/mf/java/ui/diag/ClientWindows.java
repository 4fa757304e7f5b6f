package com.mf.java.ui.diag;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import javax.swing.text.JTextComponent;

import stubs.server.StandInServer;

/** What the tests of the diagnostics client share: its server, its windows and the FX thread. */
class ClientWindows {
    static StandInServer server() throws Exception {
        StandInServer server = new StandInServer(0, StandInServer.defaultJarDir(), null);
        server.start();
        return server;
    }

    static void launch(String... args) throws InterruptedException {
        Platform.setImplicitExit(false);
        Thread app = new Thread(() -> AtcLauncher.main(args));
        app.setDaemon(true);
        app.start();
    }

    static <T> T fx(Callable<T> call) {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            return result.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "condition not met in 30 s");
    }

    static Node node(String id) {
        return AtcApp.browserStage.getScene().lookup(id);
    }

    static boolean browserShowing() {
        return AtcApp.browserStage != null && fx(() -> AtcApp.browserStage.isShowing() && node("#myCombobox") != null);
    }

    /** Types an address and presses Enter, without waiting: a dialog may hold the FX thread. */
    static void enter(String url) {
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

    static Frame frame(String title) {
        for (Frame f : Frame.getFrames()) {
            if (f.isVisible() && title.equals(f.getTitle())) {
                return f;
            }
        }
        return null;
    }

    static String text(Container root) {
        StringBuilder sb = new StringBuilder();
        for (Component c : root.getComponents()) {
            if (c instanceof JTextComponent) {
                sb.append(((JTextComponent) c).getText());
            } else if (c instanceof Container) {
                sb.append(text((Container) c));
            }
        }
        return sb.toString();
    }
}
