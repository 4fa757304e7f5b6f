/*
 * Checks that DownloadManager turns two failed jar downloads into errors when their local files
 * are asked for. No network is used: each URL gets its own URLStreamHandler, whose connection
 * returns a fixed byte body or, when the body is null, throws SocketTimeoutException on every
 * read. The test creates a marker file for one jar, queues both downloads, and polls isComplete
 * until the background work ends. It then expects getLocalFileForURL to throw
 * IllegalStateException for each jar.
 */
package com.hp.acm.swing.container.bootstrap;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.junit.jupiter.api.Test;

class DownloadManagerTest {
    /** A link whose answer is this body, or a read that times out for null. */
    static URL link(String jar, byte[] body) throws IOException {
        return new URL(null, "http://127.0.0.1/jars/" + jar, new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) {
                return new URLConnection(u) {
                    @Override
                    public void connect() {
                    }

                    @Override
                    public InputStream getInputStream() throws IOException {
                        if (body == null) {
                            throw new SocketTimeoutException("Read timed out");
                        }
                        return new ByteArrayInputStream(body);
                    }
                };
            }
        });
    }

    @Test
    void aJarThatTimesOutOnEveryTryOrMeetsAnotherWritersMarkerIsAnError() throws Exception {
        DownloadManager dm = new DownloadManager(false);
        // A version built from System.nanoTime differs on each run, so the marker name below
        // cannot match a file left in the temporary folder by an earlier run.
        String version = "t" + System.nanoTime();
        // The marker is built from the jar name and the version in DownloadManager.TMP_DIR_PATH,
        // and it exists before marked.jar is queued.
        File marker = new File(DownloadManager.TMP_DIR_PATH, "_jars_marked.jar-" + version + ".write");
        marker.createNewFile();
        URL timedOut = link("slow.jar", null);
        URL marked = link("marked.jar", new byte[10]);
        try {
            dm.beginDownload(timedOut, version, "10");
            dm.beginDownload(marked, version, "10");
            while (!dm.isComplete()) {
                Thread.sleep(50);
            }
        } finally {
            // Cleanup runs in finally, so the marker is removed and the manager shut down even if
            // waiting throws.
            marker.delete();
            dm.shutdown();
        }
        assertThrows(IllegalStateException.class, () -> dm.getLocalFileForURL(timedOut));
        assertThrows(IllegalStateException.class, () -> dm.getLocalFileForURL(marked));
    }
}
