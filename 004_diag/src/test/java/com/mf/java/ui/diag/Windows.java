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

import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

/** What the client tests share (from this module's test jar): waiting, the FX thread and Swing windows. */
public class Windows {
    /** Runs the call on the FX thread and returns its result. */
    public static <T> T fx(Callable<T> call) {
        // Must not be called on the FX thread: the wait would block the thread meant to run the
        // call.
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            // A timeout after 20 s, or a failure in the call, becomes an AssertionError that
            // carries the cause.
            return result.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Polls every 100 ms, up to 300 times after the first check: about 30 s.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // the answer that ends the wait is the one asserted: asking again may find a later state
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 300 && !met; i++) {
            Thread.sleep(100);
            met = condition.getAsBoolean();
        }
        assertTrue(met, "condition not met in 30 s");
    }

    /** The visible frame of that title, or null. */
    public static Frame frame(String title) {
        // Only visible frames count; the first with that exact title is returned.
        for (Frame f : Frame.getFrames()) {
            if (f.isVisible() && title.equals(f.getTitle())) {
                return f;
            }
        }
        return null;
    }

    /** The texts of the text components and labels inside. */
    public static String text(Container root) {
        // Depth-first in component order, with no separators; text components and labels are not
        // searched inside.
        StringBuilder sb = new StringBuilder();
        for (Component c : root.getComponents()) {
            if (c instanceof JTextComponent) {
                sb.append(((JTextComponent) c).getText());
            } else if (c instanceof JLabel) {
                sb.append(((JLabel) c).getText());
            } else if (c instanceof Container) {
                sb.append(text((Container) c));
            }
        }
        return sb.toString();
    }
}
