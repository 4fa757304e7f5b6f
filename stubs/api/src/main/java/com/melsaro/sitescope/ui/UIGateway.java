// Stand-in for the configuration applet's gateway lookup that the configuration server ships; see README (stubs/api).
package com.melsaro.sitescope.ui;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Gives the protocol, host and port of the server that the registered applet came from.
 */
public class UIGateway {

    private static final UIGateway instance = new UIGateway();

    public static UIGateway getInstance() {
        return instance;
    }

    public String getBaseGatwayURL() {
        SiteScopeConfigurationApplet applet = SiteScopeUIManager.getInstance().getSsConfigApplet();
        String baseUrl = applet == null ? null : applet.getParameter("baseUrl");
        try {
            URL url = new URL(baseUrl);
            return url.getProtocol() + "://" + url.getAuthority();
        } catch (MalformedURLException e) {
            return "";
        }
    }
}
