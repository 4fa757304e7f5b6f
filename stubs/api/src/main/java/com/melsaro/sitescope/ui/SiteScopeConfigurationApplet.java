// Stand-in for the configuration applet that the configuration server ships; see README (stubs/api).
package com.melsaro.sitescope.ui;

import com.hp.acm.swing.container.ApplicationStateManager;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The configuration applet. It reads its parameters through the bootstrap applet, whose stub the
 * host sets, and registers itself on init. It shows the parameters it got and has a button for
 * each callback that its host answers.
 */
public class SiteScopeConfigurationApplet extends JApplet {
    private static final long serialVersionUID = 1L;

    /** The parameters it shows, when its host gives them. */
    private static final String[] PARAMETERS = {"fnd_cache_archive", "fnd_cache_version", "server_name", "baseUrl",
        "cookie", "locale", "apmData", "name"};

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

        JTextArea shown = new JTextArea();
        shown.setEditable(false);
        for (String name : PARAMETERS) {
            shown.append(name + " = " + getParameter(name) + "\n");
        }
        JComboBox<String> nodes = new JComboBox<>(new String[] {"monitors", "alerts", "reports"});
        nodes.addActionListener(e -> selectedNode = (String) nodes.getSelectedItem());
        selectedNode = (String) nodes.getSelectedItem();

        String other = UIGateway.getInstance().getBaseGatwayURL();
        // two rows of four, so that all show in the smaller view too
        JPanel buttons = new JPanel(new GridLayout(0, 4));
        buttons.add(nodes);
        buttons.add(button("Report", () -> openReportWindow(getParameter("baseUrl") + "/jsp/report.html")));
        buttons.add(button("New window", () -> openNewWindow(getParameter("baseUrl") + "/jsp/window.html", "window")));
        buttons.add(button("Refresh", this::refreshBrowser));
        buttons.add(button("Copy to other server", () -> copyToOtherSiteScope(other, "profile1", "group1")));
        buttons.add(button("Paste from other server", () -> pasteFromOtherSiteScope(other, "profile1", "group1")));
        buttons.add(button("Close view", this::closeSamGsarWindow));
        getContentPane().add(buttons, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(shown), BorderLayout.CENTER);
    }

    private static JButton button(String text, Runnable action) {
        JButton button = new JButton(text);
        button.addActionListener(e -> action.run());
        return button;
    }

    public String getSelectedNode() {
        return selectedNode;
    }

    public JApplet getApplet() {
        return this;
    }

    /** Callbacks that the host answers. */
    public void openReportWindow(String url) {
    }

    public void openNewWindow(String url, String windowNameStr) {
    }

    public void refreshBrowser() {
    }

    public void copyToOtherSiteScope(String otherSiteScopeUrl, String profileId, String groupId) {
    }

    public void pasteFromOtherSiteScope(String otherSiteScopeUrl, String profileId, String groupId) {
    }

    public void closeSamGsarWindow() {
    }
}
