// Stand-in for the diagnostics UI that the diagnostics server ships; see README (stubs/api).
package com.melsaro.diagnostics.client.product.impl.enterprise;

import javax.swing.JFrame;
import javax.swing.JTextArea;

/** The diagnostics UI: shows a window with the arguments it was started with. */
public class EnterpriseApp {
    public static void main(String[] args) {
        show("Diagnostics UI", args);
    }

    public static void show(String title, String[] args) {
        JTextArea text = new JTextArea(String.join("\n", args));
        text.setEditable(false);
        JFrame frame = new JFrame(title);
        frame.getContentPane().add(text);
        frame.setSize(600, 200);
        frame.setVisible(true);
    }
}
