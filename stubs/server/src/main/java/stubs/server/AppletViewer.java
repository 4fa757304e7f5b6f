// Stand-in for a browser's applet plug-in (see README, stubs/server): it hosts the applet bootstrap
// in a window, with the code base and parameters given on the command line.
package stubs.server;

import com.hp.acm.swing.container.bootstrap.AppletBootstrap;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Container;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.OverlayLayout;

public class AppletViewer implements AppletStub {
    private final URL codeBase;
    private final Map<String, String> parameters = new HashMap<>();

    /** @param args the code base URL, then name=value for each applet parameter */
    public AppletViewer(String... args) throws Exception {
        codeBase = new URL(args[0]);
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: AppletViewer <code base URL> [name=value ...]");
            System.exit(2);
        }
        show(new AppletViewer(args)).setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }

    /** Puts a new bootstrap applet in a window, then calls its init() and start(). */
    public static JFrame show(AppletViewer stub) {
        AppletBootstrap applet = new AppletBootstrap();
        applet.setStub(stub);
        JFrame frame = new JFrame("Applet viewer: " + stub.codeBase);
        Container page = frame.getContentPane();
        // Like a page's applet area: each applet added fills it, and an added one is shown at once.
        page.setLayout(new OverlayLayout(page));
        page.addContainerListener(new ContainerAdapter() {
            @Override
            public void componentAdded(ContainerEvent e) {
                page.validate();
                page.repaint();
            }
        });
        page.add(applet);
        frame.setSize(640, 480);
        frame.setVisible(true);
        applet.init();
        applet.start();
        return frame;
    }

    /**
     * Always true, unlike a plug-in, whose applet is active only between start() and stop().
     */
    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return codeBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    /**
     * Null, unlike a plug-in, which gives the applet a context.
     */
    public AppletContext getAppletContext() {
        return null;
    }

    public void appletResize(int width, int height) {
    }
}
