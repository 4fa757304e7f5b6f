/*
 * AppletStub handed to the loaded applet. It answers parameter lookups from the client parameter
 * map and builds the code base URL from a path string. It always reports itself active and offers
 * no document base or applet context.
 */
package com.mf.java.ui.wrappers;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class ApmAppletStub implements AppletStub {

    private static final String PARAM_BROWSER_MODE = "runninginbrowsermode";
    private String appletCodeBasePath;
    private Map<String, String> clientParams;

    public ApmAppletStub(String appletCodeBasePath, Map<String, String> clientParams) {
        this.appletCodeBasePath = appletCodeBasePath;
        this.clientParams = clientParams;

    }

    public boolean isActive() {
        return true;
    }

    public String getParameter(String name) {
        name = name == null ? "" : name.trim();
        // The name is trimmed and null is treated as empty. The browser-mode parameter answers
        // "false" in any letter case; other names come from the map, giving null when absent.
        return PARAM_BROWSER_MODE.equalsIgnoreCase(name) ? "false" : this.clientParams.get(name);

    }

    public URL getDocumentBase() {
        return null;
    }

    public URL getCodeBase() {
        try {
            return new URL(appletCodeBasePath);
        } catch (MalformedURLException e) {
            // A path that is not a valid URL yields null instead of an exception.
            return null;
        }
    }

    public AppletContext getAppletContext() {
        return null;
    }

    public void appletResize(int width, int height) {
    }
}
