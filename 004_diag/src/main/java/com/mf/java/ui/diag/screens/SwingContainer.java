/*
 * Lazily builds one shared Swing frame on the first call to its getter and returns that same frame
 * on every later call; the frame has a fixed size of 1360 by 768 pixels, is centred on screen and
 * uses an icon loaded from the classpath.
 */
package com.mf.java.ui.diag.screens;

import java.awt.Dimension;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;

public class SwingContainer
{
	private static HashMap<String, JComponent> appToRootPane = new HashMap<String, JComponent>();

  private static JFrame atcRootFrame = null;

  public static JFrame getAtcRootFrame()
  {
    if (atcRootFrame == null) {
      initAtcRootFrame();
    }
    return atcRootFrame;
  }

  private static void initAtcRootFrame() {
    atcRootFrame = new JFrame();
    atcRootFrame.setResizable(false);
    atcRootFrame.setSize(new Dimension(1360, 768));
    atcRootFrame.setLocationRelativeTo(null);
    ImageIcon img = new ImageIcon(SwingContainer.class.getResource("/images/opsbridge_logo.png"));
    atcRootFrame.setIconImage(img.getImage());
  }
}
