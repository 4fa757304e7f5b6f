// Stand-in for the applet container's state manager that the server ships; see README (stubs/api).
package com.hp.acm.swing.container;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JApplet;

/**
 * Keeps the applets that are running in this JVM.
 */
public class ApplicationStateManager {

    private static final CopyOnWriteArrayList<JApplet> applets = new CopyOnWriteArrayList<JApplet>();

    public static void register(JApplet applet) {
        applets.addIfAbsent(applet);
    }

    public static void unregister(JApplet applet) {
        applets.remove(applet);
    }
}
