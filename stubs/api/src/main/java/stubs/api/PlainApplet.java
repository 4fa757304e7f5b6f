// Stand-in for the applets that the servers' pages name as applet_class (see README, stubs/api):
// it shows what it received from the bootstrap that built it.
package stubs.api;

import java.awt.BorderLayout;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class PlainApplet extends JApplet {
    private static final long serialVersionUID = 1L;

    /** The parameters it shows, when the bootstrap's page gives them. */
    private static final String[] PARAMETERS = {"id", "code", "applet_class", "codebase", "cache_archive",
        "fnd_cache_archive", "fnd_cache_version", "fnd_file_sizes", "locale"};

    private final JTextArea text = new JTextArea();
    private JApplet bootstrapApplet;

    public PlainApplet() {
        text.setEditable(false);
        getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
    }

    public void setBootstrapApplet(JApplet bootstrapApplet) {
        this.bootstrapApplet = bootstrapApplet;
        show("bootstrap: " + bootstrapApplet.getClass().getName());
        show("code base: " + bootstrapApplet.getCodeBase());
        for (String name : PARAMETERS) {
            String value = bootstrapApplet.getParameter(name);
            if (value != null) {
                show(name + " = " + value);
            }
        }
        show("loaded by: " + getClass().getClassLoader().getClass().getName());
    }

    @Override
    public void init() {
        show("init()");
    }

    @Override
    public void start() {
        show("start()");
    }

    @Override
    public void stop() {
        show("stop()");
    }

    @Override
    public void destroy() {
        show("destroy()");
    }

    /** The method the pages call on the applet: it shows the arguments it got, in a window of its own too. */
    public void showArguments(String first, String second) {
        String call = "showArguments(" + first + ", " + second + ")";
        show(call);
        JFrame frame = new JFrame("Applet method called");
        frame.getContentPane().add(new JLabel(call));
        frame.pack();
        frame.setVisible(true);
    }

    private void show(String line) {
        text.append(line + "\n");
    }
}
