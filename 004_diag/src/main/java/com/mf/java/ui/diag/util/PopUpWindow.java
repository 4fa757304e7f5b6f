/*
 * Swing frame that shows web pages in a JavaFX WebView embedded through a JFXPanel, with a status
 * label below it. The constructor creates the view on the JavaFX thread and waits for it, then
 * queues a JavaFX task that attaches the engine listeners and afterwards puts the scene into the
 * panel. Engine events are passed back to the Swing thread: the page title, and after each
 * successful load the page location, become the frame title; status text fills the label; failed
 * loads show an error dialog; a hide request disposes the frame.
 */
package com.mf.java.ui.diag.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.util.Optional;

import com.sun.javafx.application.PlatformImpl;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebView;
import javafx.util.Callback;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class PopUpWindow extends JFrame {

	/**
     * Creates new custom browser frame
     */
    public PopUpWindow() {
        super();
        initComponents();
    }

    /**
     * Panel which main consists of webview
     */
    private final JFXPanel jfxPanel = new JFXPanel();
    
    /**
     * Webengine which takes care of laoding pages in webview
     */
    private WebEngine engine;
    private BorderPane root;
    /**
     * Assigned in initComponents after createScene has queued its task; that task reads this field
     * when it runs, not when it is queued.
     */
    private Scene scene;
   

    /**
     * Save path for downloading
     */
    private String fileSavePath = null;

    /**
     * Main panel
     */
    private final JPanel panel = new JPanel(new BorderLayout());

    /**
     * Status bar label
     */
    private final JLabel lblStatus = new JLabel();
    boolean isDownloadRequest = false;
    String[] downloadableExtensions = {".csv", ".xls", ".xml"};
    String titleNewValue;
    String locationNewValue;
    WebEvent<String> event;

    /**
     * initializes all components
     */
    private void initComponents() {
    root = new BorderPane();
    // the web view and its engine can only be made on the JavaFX thread
    WebView[] popUpView = new WebView[1];
    // runAndWait blocks until the view exists; the one-slot array carries it out of the lambda,
    // which may only capture effectively final locals.
    PlatformImpl.runAndWait(() -> popUpView[0] = new WebView());
    popUpView[0].setPrefSize(120, 80);
    root.setCenter(popUpView[0]);
        // Must be set before createScene, since the queued listener setup reads this field.
        engine = popUpView[0].getEngine();
        createScene();
        JPanel statusBar = new JPanel(new BorderLayout(5, 0));
        statusBar.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
        statusBar.add(lblStatus, BorderLayout.CENTER);
        panel.add(jfxPanel, BorderLayout.CENTER);
        panel.add(statusBar, BorderLayout.SOUTH);
        getContentPane().add(panel);
        scene = new Scene(root);
        // pack uses this 800 by 600 preferred size for the frame rather than the small size set on
        // the web view.
        setPreferredSize(new Dimension(800, 600));
      Image image = Toolkit.getDefaultToolkit().getImage(getClass().getResource(
			"/images/opsbridge_logo.png"));
		setIconImage(image); 
		
        pack();
    }

    /**
     * Non-null once the constructor returns, but the listeners and confirm handler may not be
     * attached yet, since that setup waits its turn on the JavaFX thread.
     */
    public WebEngine getEngine() {
    	return engine;
    }

    /**
     * creates scene with added listeners and handlers on the webengine:
     * title, visibility, status, load errors, load state and confirm &lt;br>
     * once completed sets the scene on the panel
     */
    private void createScene() {

        Platform.runLater(new Runnable() {
                public void run() {

                    engine.titleProperty().addListener(new ChangeListener<String>() {
                            @Override
                            public void changed(ObservableValue<? extends String> observable, String oldValue, final String titleNewValue) {
                            	// Listeners fire on the JavaFX thread, so the Swing frame calls go
                            	// to the event dispatch thread.
                            	SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run()
									{
									
										setTitle(titleNewValue);
										LogManager.logMessage("titleNewValue::" + titleNewValue, LogManager.LogLevel.INFO);
										
										// Any title containing this text locks the frame size;
										// nothing here makes it resizable again, so later pages
										// keep it fixed.
										if(titleNewValue != null && titleNewValue.indexOf("About SiteScope") !=-1){									  
											setResizable(false);
										}
										
									
									}
								});
                        }
                    });
                    
                    // The frame is disposed when the page asks to hide it.
                    engine.setOnVisibilityChanged(new EventHandler<WebEvent<Boolean>>() {
                		@Override
                		public void handle(WebEvent<Boolean> event) {
                			if (!event.getData()) {
                				dispose();
                			}
    					}
    				});

                    engine.setOnStatusChanged(new EventHandler<WebEvent<String>>() {
                            @Override public void handle(final WebEvent<String> event) {
                            	
                            	// event is final so this Swing task can read it; a null status
                            	// text empties the label.
                            	SwingUtilities.invokeLater(new Runnable() {
									@Override public void run() {
                                lblStatus.setText(event.getData());
									}
								});
                            
                        }
                    });

                    engine.getLoadWorker().exceptionProperty().addListener(new ChangeListener<Throwable>() {

                            public void changed(ObservableValue<? extends Throwable> o, Throwable old, final Throwable value) {

                                // The dialog appears only while the load worker is FAILED; for
                                // example, a failure with no exception shows the location followed
                                // by "Unexpected error." under the title "Loading error...".
                                if (engine.getLoadWorker().getState() == Worker.State.FAILED) {
                                    SwingUtilities.invokeLater(new Runnable() {
                                            @Override
                                            public void run() {

                                                JOptionPane.showMessageDialog(
                                                    panel, (value != null)
                                                    ? engine.getLocation() + "\n" + value.getMessage()
                                                    : engine.getLocation() + "\n" + "Unexpected error.",
                                                                              "Loading error...", JOptionPane.ERROR_MESSAGE);

                                            }
                                        });

                                }

                            }
                        });

                    engine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
                            public void changed(ObservableValue<? extends Worker.State> ov, Worker.State oldState, Worker.State newState) {
                                // Each successful load sets the frame title to the page location,
                                // which can overwrite the page title set by the title listener;
                                // whichever Swing task runs last wins.
                                if (engine.getLoadWorker().getState() == Worker.State.SUCCEEDED) {
                                    String location = engine.getLocation();
                                    SwingUtilities.invokeLater(() -> setTitle(location));
                                }
                            }

                        });
           
                    // Field initialisers run before the constructor body, so popupConfirmHandler
                    // is already set when this queued task runs.
                    engine.setConfirmHandler(popupConfirmHandler); 
                    
                    jfxPanel.setScene(scene);
                    }

                
            });
    
    
    }
    
    /**
     * Answers page confirm prompts: true only when OK is chosen, false for Cancel or any other way
     * the dialog ends.
     */
    protected Callback<String, Boolean> popupConfirmHandler = new Callback<String, Boolean>(){ 
		@Override
		public Boolean call(String msg)
		{
			Dialog<ButtonType> confirm = new Dialog<ButtonType>();
			confirm.getDialogPane().setContentText(msg);
			confirm.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
			
			Optional<ButtonType> result = confirm.showAndWait(); 
			
			return result.isPresent() && result.get() == ButtonType.OK;
		}
	};
	
	/**
	 * Any exception from the script or the engine is caught and turned into null, so a null return
	 * cannot tell a failure from a script that yields no value.
	 */
	protected Object executeScript(WebEngine webEngine, String script) 
	{
		Object scriptReturn = null; 
		try
		{
			scriptReturn = webEngine.executeScript(script);
		}
		catch (Exception e)
		{
			scriptReturn = null; 
		}
		return scriptReturn;
	}
	

}
