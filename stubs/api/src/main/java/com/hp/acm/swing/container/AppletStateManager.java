// Stand-in for the applet container's page bridge holder that the server ships; see README (stubs/api).
package com.hp.acm.swing.container;

import netscape.javascript.JSObject;

/**
 * Holds the page window object that the hosted applets call back into.
 */
public class AppletStateManager {

    private static volatile JSObject jsObject;

    public static void setJsObject(JSObject window) {
        jsObject = window;
    }
}
