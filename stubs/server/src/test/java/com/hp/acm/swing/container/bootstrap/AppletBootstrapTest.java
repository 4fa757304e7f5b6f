package com.hp.acm.swing.container.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ResourceBundle;
import java.util.function.Predicate;
import java.util.jar.JarFile;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.server.AppletViewer;
import stubs.server.StandInServer;

/** AppletBootstrap in the stand-in viewer, downloading from the stand-in server (needs a display). */
class AppletBootstrapTest {
    static StandInServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new StandInServer(0, StandInServer.defaultJarDir(), null);
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static JFrame view(String... parameters) throws Exception {
        String[] args = new String[parameters.length + 1];
        args[0] = "http://127.0.0.1:" + server.getPort() + "/jars/";
        System.arraycopy(parameters, 0, args, 1, parameters.length);
        return AppletViewer.show(new AppletViewer(args));
    }

    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            T found = search(root, type, test);
            if (found != null) {
                return found;
            }
            Thread.sleep(100);
        }
        return null;
    }

    static <T extends Component> T search(Container root, Class<T> type, Predicate<T> test) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            T found = c instanceof Container ? search((Container) c, type, test) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    void downloadsUnpacksBuildsAndSwapsInTheImplementationKeepingStandardOutput() throws Exception {
        String version = "t" + System.nanoTime();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        JFrame frame = view("applet_class=stubs.api.PlainApplet", "fnd_cache_archive=bootstrap.jar,stubs-api.jar.pack.gz",
                "fnd_cache_version=" + version + "," + version, "fnd_file_sizes=1000,2000", "bootstrap_debug_mode=true");
        try {
            AppletBootstrap bootstrap = search(frame.getContentPane(), AppletBootstrap.class, b -> true);
            JTextComponent shown = find(frame.getContentPane(), JTextComponent.class, t -> t.getText().contains("start()"));
            assertTrue(shown.getText().contains("fnd_cache_archive = bootstrap.jar,stubs-api.jar.pack.gz"), shown.getText());
            assertEquals("stubs.api.PlainApplet", bootstrap.getImpl().getClass().getName());
            assertNotEquals(getClass().getClassLoader(), bootstrap.getImpl().getClass().getClassLoader());
            // the downloaded classes' loader sits beside the bootstrap's, under the same parent
            assertSame(AppletBootstrap.class.getClassLoader().getParent(), bootstrap.getImpl().getClass().getClassLoader().getParent());
            assertSame(bootstrap.getImpl().getRootPane(), bootstrap.getRootPane());

            File unpacked = new File(DownloadManager.TMP_DIR_PATH, "_jars_stubs-api.jar-" + version);
            try (JarFile jar = new JarFile(unpacked)) {
                assertTrue(jar.getEntry("stubs/api/PlainApplet.class") != null);
            }
            // the debug lines after the unpack still reach standard output
            assertTrue(printed.toString().contains("Finished jar download: /jars/stubs-api.jar.pack.gz"), printed.toString());
        } finally {
            System.setOut(out);
            frame.dispose();
        }
    }

    @Test
    void showsTheErrorStateWhenFileSizesAreMissing() throws Exception {
        JFrame frame = view("applet_class=stubs.api.PlainApplet", "fnd_cache_archive=bootstrap.jar", "fnd_cache_version=1");
        try {
            String error = ResourceBundle.getBundle("com.hp.acm.swing.container.bootstrap.resources.applet-bootstrap")
                    .getString("applet.bootstrap.error.see.details");
            assertTrue(find(frame.getRootPane(), JLabel.class, l -> error.equals(l.getText())) != null);
            assertNull(search(frame.getContentPane(), AppletBootstrap.class, b -> true).getImpl());
        } finally {
            frame.dispose();
        }
    }
}
