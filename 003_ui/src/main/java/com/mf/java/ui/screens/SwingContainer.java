/*
 * Lazily creates one shared Swing frame, 1360 by 768, resizable and centered on screen, with a
 * classpath icon. getAtcRootFrame returns that same frame on every later call.
 */
package com.mf.java.ui.screens;

import java.awt.Dimension;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;

public class SwingContainer {
	private static HashMap<String, JComponent> appToRootPane = new HashMap<>();
	private static JFrame atcRootFrame = null;
	
	public static JFrame getAtcRootFrame() {

		if (atcRootFrame == null) {
			initAtcRootFrame();
		} 
		
		return atcRootFrame;
	}

	private static void initAtcRootFrame() {
		atcRootFrame = new JFrame();
		atcRootFrame.setResizable(true);
		atcRootFrame.setSize(new Dimension(1360, 768));
		atcRootFrame.setLocationRelativeTo(null);

		ImageIcon img = new ImageIcon(SwingContainer.class.getResource("/images/32x32_mflogo.png"));
		atcRootFrame.setIconImage(img.getImage());

	}

	

}
