/*
 * Helpers for Swing window tests. edt runs a call on the event dispatch thread and waits for its
 * result, and window finds a visible frame by its class. button searches a component tree
 * depth-first for a button with the given text, and click presses that button on the event thread.
 */
package com.norberen.sitescope.java.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** What the tests of the configuration client share: its windows and the Swing thread. */
class ClientWindows {
    static <T> T edt(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        // Waits at most 20 seconds; a timeout, or an exception thrown by the call, reaches the
        // caller through get, the latter wrapped in ExecutionException.
        return result.get(20, TimeUnit.SECONDS);
    }

    static <T extends Frame> T window(Class<T> type) {
        for (Frame f : Frame.getFrames()) {
            if (f.isVisible() && type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    static void click(Container root, String text) throws Exception {
        AbstractButton button = button(root, text);
        edt(() -> {
            button.doClick();
            return null;
        });
    }

    static AbstractButton button(Container root, String text) {
        for (Component c : root.getComponents()) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
                return (AbstractButton) c;
            }
            // Descends into a container before trying the next sibling, so the first match in
            // depth-first order wins; null when none matches.
            AbstractButton found = c instanceof Container ? button((Container) c, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
