// Stand-in for the configuration applet's UI manager that the configuration server ships; see README (stubs/api).
package com.melsaro.sitescope.ui;

/**
 * Gives the configuration applet that registered last.
 */
public class SiteScopeUIManager {

    private static final SiteScopeUIManager instance = new SiteScopeUIManager();

    private volatile SiteScopeConfigurationApplet ssConfigApplet;

    public static SiteScopeUIManager getInstance() {
        return instance;
    }

    public SiteScopeConfigurationApplet getSsConfigApplet() {
        return ssConfigApplet;
    }

    void setSsConfigApplet(SiteScopeConfigurationApplet applet) {
        this.ssConfigApplet = applet;
    }
}
