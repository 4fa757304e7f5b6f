/*
 * Starts a server on the first free port from 35000 on and types its /profiler/ page into a fresh
 * client. It checks that the profiler UI opens exactly once, that no diagnostics UI opens, and
 * that the jar lands in a host-named folder deleted beforehand.
 */
package com.mf.java.ui.diag;

import static com.mf.java.ui.diag.ClientWindows.diagnosticsUi;
import static com.mf.java.ui.diag.Windows.frame;
import static com.mf.java.ui.diag.Windows.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import stubs.server.StandInServer;

/** A profiler: a server of its own on a port from 35000 on. */
class ProfilerTest {
    /**
     * Tries ports upward, treating an IOException from start as a taken port; it never returns
     * null and loops until some port is free.
     */
    static StandInServer profiler() throws Exception {
        for (int port = 35000; ; port++) {
            try {
                StandInServer server = new StandInServer(port, StandInServer.defaultJarDir(), null);
                server.start();
                return server;
            } catch (IOException taken) {
                // next port
            }
        }
    }

    @Test
    void aProfilerAddressOpensTheProfilerUiOnceWithItsOwnJarFolder() throws Exception {
        StandInServer server = profiler();
        try {
            FileUtils.deleteDirectory(new File("127.0.0.1_profiler_remote"));
            ClientWindows.launch();
            waitFor(ClientWindows::browserShowing);
            String page = "http://127.0.0.1:" + server.getPort() + "/profiler/";
            ClientWindows.enter(page);
            assertEquals(Arrays.asList(page + "profiler", "jnlp", "Basic null"), Arrays.asList(diagnosticsUi("Profiler UI").split("\n", -1)));
            // Waits so that a second, late profiler window would already be visible when the
            // frames are counted.
            Thread.sleep(2000);
            assertEquals(1, Arrays.stream(Frame.getFrames()).filter(f -> f.isVisible() && f.getTitle().equals("Profiler UI")).count());
            assertNull(frame("Diagnostics UI"));
            assertTrue(new File("127.0.0.1_profiler_remote", "stubs-api.jar").isFile());
        } finally {
            server.stop();
        }
    }
}
