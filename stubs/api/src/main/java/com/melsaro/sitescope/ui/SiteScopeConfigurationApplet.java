// Stand-in for the configuration applet that the configuration server ships; see README (stubs/api).
package com.melsaro.sitescope.ui;

import com.hp.acm.swing.container.ApplicationStateManager;

import javax.swing.JApplet;

/**
 * The configuration applet. It reads its parameters through the bootstrap applet, whose stub the
 * host sets, and registers itself on init.
 */
public class SiteScopeConfigurationApplet extends JApplet {
    private static final long serialVersionUID = 1L;

    private JApplet bootstrapApplet;
    private String selectedNode;

    public void setBootstrapApplet(JApplet bootstrapApplet) {
        this.bootstrapApplet = bootstrapApplet;
    }

    @Override
    public String getParameter(String name) {
        return bootstrapApplet == null ? null : bootstrapApplet.getParameter(name);
    }

    @Override
    public void init() {
        SiteScopeUIManager.getInstance().setSsConfigApplet(this);
        ApplicationStateManager.register(this);
    }

    public String getSelectedNode() {
        return selectedNode;
    }

    public JApplet getApplet() {
        return this;
    }
}
