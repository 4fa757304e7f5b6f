/*
 * Covers an applet's root pane with a translucent white layer that shows a progress bar and a
 * message and blocks input to the components beneath. setVisible(true) installs the pane as the
 * root pane's glass pane, remembers the previous glass pane and focus owner, and starts a 50 ms
 * timer. The timer's handler then actually shows the pane with its label and progress bar.
 * setVisible(false) stops any pending timer, hides the pane, restores the previous glass pane and
 * its visibility, and hands focus back later on the event thread.
 */
package com.hp.acm.swing.container.bootstrap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionAdapter;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * This class implements the Wait Glass Pane displayed before the Applet is
 * displayed
 */
public class WaitGlassPane extends JPanel {

  /**
   * Wait Glass Pane Timer.
   */
  private Timer timer;  
  /**
   * Current transparency level.
   */
  private float alpha = 0.0f;
  /**
   * Message label of the Wait glass pane.
   */
  private JLabel label;
  /**
   * Applet Root Pane.
   */
  private JRootPane rootPane;
  /**
   * Old Glass Pane to set in case we override this Glass Pane.
   */
  private Component oldGlassPane;
  /*
   * Progress Bar and progress bar parent.
   */
  private JComponent progressContainer;
  private JProgressBar progressBar;
  private boolean oldVisibility;
  /**
   * True only while rootPane.setGlassPane runs. JRootPane calls setVisible on the new glass pane
   * to copy the old one's visibility, and this flag sends that call straight to JPanel instead of
   * through the show and hide logic.
   */
  private boolean inUpdate;
  /**
   * A 1x1 focusable label that takes focus while the pane is shown, so key events go to it instead
   * of to the covered components.
   */
  private JLabel focusLabel;
  private Component oldFocusHolder;

  /**
   * Constructor.
   * 
   * @param rootPane the applet's root pane
   */
  public WaitGlassPane(JRootPane rootPane) {
	  
	this.setLayout(new BorderLayout());
    this.rootPane = rootPane;
    // The handler stops the timer on its first tick, so each show request makes the pane appear
    // once, about 50 ms later.
    timer = new Timer(50, new WaitGlassPaneHandler());
    
    label = new JLabel();
    label.setHorizontalAlignment(JLabel.CENTER);
    label.setVerticalAlignment(JLabel.CENTER);
    label.setHorizontalTextPosition(JLabel.CENTER);
    label.setVerticalTextPosition(JLabel.BOTTOM);
    
    progressContainer = createProgressBarPanel();
    this.add(progressContainer);
    setBackground(new Color(1.0F, 1.0F, 1.0F, 0.7F));
    // The empty listeners make the pane consume mouse and key events, so they do not reach the
    // components under the glass pane.
    addMouseListener(new MouseAdapter() {
    });
    addMouseMotionListener(new MouseMotionAdapter() {
    });
    addKeyListener(new KeyAdapter() {
    });
    // Non-opaque, so Swing paints what lies beneath and the translucent fill in paintComponent
    // sits over it.
    setOpaque(false);
    setVisible(false);
    focusLabel = new JLabel(" ");
    focusLabel.setFocusable(true);
    focusLabel.setPreferredSize(new Dimension(1,1));
    add(focusLabel,BorderLayout.SOUTH);
  }

  public void setProgressVisible(boolean visible) {
	  progressBar.setVisible(visible);
  }
  
  private JPanel createProgressBarPanel(){
	  progressBar = new JProgressBar();
	  progressBar.setIndeterminate(true);
	  progressBar.setMaximumSize(progressBar.getPreferredSize());
	  progressBar.setAlignmentX(0.5f);
	  JPanel panel = new JPanel();
	  panel.setOpaque(false);

      panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
      panel.add(Box.createVerticalGlue());
      panel.add(progressBar);
      panel.add(Box.createRigidArea(new Dimension(5,5)));
      label.setAlignmentX(0.5f);
      panel.add(label);
      panel.add(Box.createVerticalGlue());
      return panel;
  }
  
  public void setStateMessage(String text){
	  label.setText(text);
  }
  
  @Override
  protected void paintComponent(Graphics g) {
    Rectangle rect = g.getClipBounds();
    g.setColor(getBackground());
    // Fills only the clip area with the background colour and its alpha, which is 0 right after a
    // visibility change and 0.7 once the timer has shown the pane.
    g.fillRect(rect.x, rect.y, rect.width, rect.height);
  }

public void setProgress(int minimum,int maximum,int value){
	// Zero for both bounds switches to an indeterminate bar; for example, setProgress(0, 500, 125)
	// shows a quarter-filled bar.
	if (minimum+maximum == 0) {
		progressBar.setIndeterminate(true);
	} else {
		progressBar.setIndeterminate(false);
		progressBar.setMinimum(minimum);
	    progressBar.setMaximum(maximum);
	    progressBar.setValue(value);
	}
}

  /**
   * Set Wait Glass Pane visibility.
   * 
   * @param aFlag
   *            true visible; false invisible.
   */
@Override
  public void setVisible(boolean aFlag) {
	  if (inUpdate) { 
		  super.setVisible(aFlag);
		  return; 
	  }
	  // hide progress and label together with the pane
	  if (progressContainer != null && progressContainer.isVisible()) {
		  progressContainer.setVisible(aFlag);
	  }
	  if (label.isVisible()) {
		  label.setVisible(aFlag);
	  }
	  // Only a real change of visibility touches the glass pane. While a show waits for the timer,
	  // isVisible is still false, so a repeated show passes here again, but the check below keeps
	  // the glass pane saved the first time.
	  if (aFlag != isVisible()) {
		  label.setText("acm.executor.label.please.wait");
		  setBackground(new Color(1F, 1F, 1F, 0F));
		  alpha = 0.0f;
		  if (aFlag) {
			  if (this.rootPane.getGlassPane() != this) {
				  oldGlassPane = this.rootPane.getGlassPane();
				  oldVisibility = oldGlassPane.isVisible();
				  inUpdate = true;
				  this.rootPane.setGlassPane(this);
				  inUpdate = false;
			  }
			  alpha = 0.7f;
			  timer.start();
		  }else {
			  if (oldGlassPane != null) {
				  this.rootPane.setGlassPane(oldGlassPane);
				  oldGlassPane.setVisible(oldVisibility);
			  }
		  }
	  }

	  // Showing is done later by the timer
	  if (!aFlag) {
		  timer.stop(); // a show still waiting for the timer is called off
		  super.setVisible(aFlag);
	  }
	  
	  if (aFlag) {
		  // The focus owner is saved only when it is not already focusLabel, so a repeated show
		  // does not overwrite it with the label.
		  if (FocusManager.getCurrentManager().getFocusOwner() != focusLabel) {
			  oldFocusHolder = FocusManager.getCurrentManager().getFocusOwner();
		  }
		  focusLabel.grabFocus();
	  } else { // return the focus to last holder
		  if (oldFocusHolder instanceof JComponent){
			  
			  // Focus is restored on a later event-thread pass, after the glass pane swap above
			  // has taken effect; only a JComponent owner is given focus back.
			  SwingUtilities.invokeLater(new Runnable(){
				@Override
				public void run() {
					((JComponent)oldFocusHolder).grabFocus();
				}  
			  });			  
		  }
		  
	  }
  }

  /**
   * Inner Class. Handle Wait Glass Pane actions.
   */
  private class WaitGlassPaneHandler implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      // Calls JPanel's setVisible directly, bypassing the override so that showing does not
      // restart the timer.
      WaitGlassPane.super.setVisible(true);
      timer.stop();
      setBackground(new Color(1.0F, 1.0F, 1.0F, 0.7F));
      if (!label.isVisible()) {
    	  label.setVisible(true);
      }
      if (progressContainer != null && !progressContainer.isVisible()) {
    	  progressContainer.setVisible(true);
      }
    }
  }
}
