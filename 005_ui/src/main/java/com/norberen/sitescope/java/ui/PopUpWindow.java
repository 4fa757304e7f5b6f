/*
 * A Swing frame that hosts a JavaFX WebView inside a JFXPanel, with a status label below it. The
 * constructor builds the Swing layout and the WebView, then registers a handler that sends
 * page-requested pop-ups to a new ChildPopUpWindow. Engine listeners are attached by a task queued
 * on the JavaFX thread, and that task also installs the scene into the panel. Each listener passes
 * its Swing work (title, status text, error dialog) back through SwingUtilities.invokeLater, and
 * the frame disposes itself when the page hides its window.
 */
package com.norberen.sitescope.java.ui;

import com.mf.java.ui.diag.util.LogManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.util.Optional;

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
import javafx.scene.web.PopupFeatures;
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

/**
 * This class is a container for the PopWindow.
 * It creates the JFXPanel
 * Adds Listeners to the web browser.
 */
public class PopUpWindow extends JFrame{

    /**
     * creates new popupwindow.
     */
    public PopUpWindow(){
        // initComponents must run first, because it creates the WebView and assigns the engine
        // field that setListeners registers on.
        initComponents();
        setListeners(engine);
    }

    /**
     * Field initializers run before the constructor body, so jfxPanel, panel and lblStatus already
     * exist when initComponents uses them.
     */
    private final JFXPanel jfxPanel = new JFXPanel();
    private WebEngine engine;

    private BorderPane root;
    private Scene scene;

    private String fileSavePath = null;

    private final JPanel panel = new JPanel(new BorderLayout());
    private final JLabel lblStatus = new JLabel();

    boolean isDownloadRequest = false;
    String[] downloadableExtensions = new String[]{ ".csv",".xls", ".xml"};

    String titleNewValue;
    String locationNewValue;
    WebEvent<String> event;


    private void initComponents() {

        this.root = new BorderPane();
        WebView popUpView = new WebView();

        /*
        set the size of the popup window
        we save the webview engine for future use
         */
        popUpView.setPrefSize(120, 80);

        root.setCenter(popUpView);
        // The stored engine is the one that the queued JavaFX task, setListeners and getEngine all
        // work on.
        this.engine = popUpView.getEngine();

        // Only queues work on the JavaFX thread, so the listeners and jfxPanel.setScene take
        // effect later, and the scene field is read when that task runs.
        createScene();
        JPanel statusBar = new JPanel(new BorderLayout(5, 0));
        statusBar.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
        statusBar.add(lblStatus, BorderLayout.CENTER);

        panel.add(jfxPanel, BorderLayout.CENTER);
        panel.add(statusBar, BorderLayout.SOUTH);

        getContentPane().add(panel);

        scene = new Scene(root);

        /**
         * Set the popup window size.
         */
        this.setPreferredSize(new Dimension(1200, 770));
        // The title listener may switch this off again for the about page.
        this.setResizable(true);

        // The icon is read from the root of the classpath.
        Image image = Toolkit.getDefaultToolkit().getImage
                (this.getClass().getResource("/opsbridge_logo.png"));
        setIconImage(image);

        // Sizes the frame to its preferred 1200x770.
        pack();
    }



    /**
     * returns the web engine
     * @return WebEngine
     */
    public WebEngine getEngine(){
        return engine;
    }

    /**
     * Opens pop-ups requested by the page in a new child window.
     * @param engine the engine to register the pop-up handler on
     */
    protected void setListeners(WebEngine engine){
        // Each pop-up request opens a new visible ChildPopUpWindow, and its engine is returned so
        // WebView loads the requested page there; the PopupFeatures are not consulted.
        engine.setCreatePopupHandler(
                new Callback<PopupFeatures, WebEngine>() {
                    @Override
                    public WebEngine call(PopupFeatures config) {
                        ChildPopUpWindow popUpWindow = new ChildPopUpWindow();
                        popUpWindow.setVisible(true);
                        return popUpWindow.getEngine();
                    }
                }

        );

    }




    /**
     * Scene should be called from initComponent
     */
    private void createScene() {

        // Engine properties and handlers belong to the JavaFX thread, so they are wired up there.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {

                engine.titleProperty().addListener(new ChangeListener<String>()
                {
                    @Override
                    public void changed(ObservableValue<? extends String> observable, String oldValue, final String titleNewValue)
                    {
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The title is null while a page has not set one, and the frame
                                // title is then left unchanged.
                                if (titleNewValue != null)
                                {
                                    setTitle(titleNewValue);
                                    LogManager.logMessage("titleNewValue::"+titleNewValue, LogManager.LogLevel.INFO);
                                    // Any title containing "About SiteScope" makes the frame
                                    // fixed-size, and nothing in this class turns resizing back
                                    // on.
                                    if(titleNewValue.indexOf("About SiteScope")!=-1){
                                        setResizable(false);
                                    }
                                }

                            }
                        });

                    }
                });

                engine.setOnVisibilityChanged(new EventHandler<WebEvent<Boolean>>() {
                    @Override
                    public void handle(WebEvent<Boolean> event) {
                       // A false value means the page script hid its window, so the whole Swing
                       // frame is released.
                       if (!event.getData()) {
                           dispose();
                       }


                    }
                });





                engine.setOnStatusChanged(new EventHandler<WebEvent<String>>() {
                    @Override
                    public void handle(WebEvent<String> event) {

                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                // Mirrors the page's status text in the label at the bottom.
                                lblStatus.setText(event.getData());
                            }
                        });
                    }
                });

                engine.getLoadWorker().exceptionProperty().addListener(new ChangeListener<Throwable>() {
                    @Override
                    public void changed(ObservableValue<? extends Throwable> ov, final Throwable old, final Throwable value) {
                        // The dialog appears only when the load worker's state is FAILED. Its text
                        // is the location plus a newline plus the exception message, or
                        // "Unexpected error." when the exception is null.
                        if (engine.getLoadWorker().getState() == Worker.State.FAILED) {
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    JOptionPane.showMessageDialog(panel,
                                            (value != null)
                                                    ? engine.getLocation() + "\n" + value.getMessage()
                                                    : engine.getLocation() + "\nUnexpected error.",
                                            "Loading error...", JOptionPane.ERROR_MESSAGE);
                                }
                            });
                        }
                    }
                });

                engine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
                    @Override
                    public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldState, Worker.State newState) {
                        // Every state change is checked against the current state. On success the
                        // page URL becomes the title, so it can replace a title set by the title
                        // listener, depending on which Swing task runs last.
                        if (engine.getLoadWorker().getState() == Worker.State.SUCCEEDED) {
                            // The location is read on the JavaFX thread before it is handed to
                            // Swing.
                            String location = engine.getLocation();
                            SwingUtilities.invokeLater(() -> setTitle(location));

                        }
                    }
                });

                // The engine uses this handler to answer JavaScript confirm() calls.
                engine.setConfirmHandler(popupConfirmHandler);
                jfxPanel.setScene(scene);

            }
        });

    }

    /**
     * Called by the engine on the JavaFX thread, it shows a modal JavaFX dialog with OK and
     * Cancel. It returns true only for OK, and a dialog closed without a button gives an empty
     * Optional, which returns false.
     */
    protected Callback<String, Boolean> popupConfirmHandler = new Callback<String, Boolean>()     {
        @Override
        public Boolean call(String msg)
        {
            Dialog<ButtonType> confirm = new Dialog<>();
            confirm.getDialogPane().setContentText(msg);
            confirm.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
            Optional<ButtonType> result = confirm.showAndWait();
            return result.isPresent() && result.get() == ButtonType.OK;
        }
    };


    /**
     * Returns null when the script throws, so a failure looks the same as a script that evaluates
     * to null.
     */
    protected Object executeScript(WebEngine webEngine, String script) {
        Object scriptReturn = null;
        try {
            scriptReturn = webEngine.executeScript(script);
        } catch (Exception e) {
            scriptReturn = null;
        }
        return scriptReturn;
    }


}
