/*
 * Shows a Swing frame hosting a JavaFX WebView, whose engine getEngine hands out so that another
 * page can load popup content into it. The constructor builds the view, queues listener setup on
 * the JavaFX thread, and sizes the frame. Each listener runs on the JavaFX thread and moves to the
 * Swing thread before touching the frame. A successful load shows the frame titled with its
 * address, while a "blank html" title or a request from the page to hide disposes of it.
 */
package com.norberen.sitescope.java.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebView;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A Swing Popup window with embedded FX Browser
 */
public class ChildPopUpWindow extends JFrame {

    private final JFXPanel jfxPanel = new JFXPanel();
    /**
     * Created together with the view in initComponents and handed out unchanged by getEngine.
     */
    private WebEngine engine;
    private BorderPane root;
    private Scene scene;
    private final JPanel panel = new JPanel(new BorderLayout());

    private final JLabel lblStatus = new JLabel();

    String titleNewValue;

    String locationNewValue;

    WebEvent<String> event;

    public ChildPopUpWindow() {
        initComponents();
    }

    private void initComponents() {

        root = new BorderPane();
        WebView popUpView = new WebView();
        popUpView.setPrefSize(80, 80);
        root.setCenter(popUpView);
        engine = popUpView.getEngine();

        // Only queues work on the JavaFX thread, so no listener is attached yet when this returns.
        createScene();

        JPanel statusBar = new JPanel(new BorderLayout(5, 0));
        statusBar.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
        statusBar.add(lblStatus, BorderLayout.CENTER);
        panel.add(jfxPanel, BorderLayout.CENTER);
        getContentPane().add(panel);

        scene = new Scene(root);

        // Preferred size of 700 by 500, which pack then applies.
        setPreferredSize(new Dimension(700, 500));
        Image image = Toolkit.getDefaultToolkit().getImage(getClass().getResource("/opsbridge_logo.png"));
        setIconImage(image);
        pack();
    }

    public WebEngine getEngine() {
        return engine;
    }

    private void createScene() {

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                engine.titleProperty().addListener(new ChangeListener<String>() {
                    @Override
                    public void changed(ObservableValue<? extends String> observable, String oldValue,
                        final String titleNewValue) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                // SiteScope app sets title to blank html
                                // when done with the popup tasks
                                setTitle(titleNewValue == null ? "" : titleNewValue);
                                // equalsIgnoreCase returns false for a null title, so a cleared
                                // title only blanks the frame title and keeps the window open.
                                if ("blank html".equalsIgnoreCase(titleNewValue)) {
                                    dispose();
                                }
                            }
                        });
                    }
                });
                // A request from the page to hide this window closes it.
                engine.setOnVisibilityChanged(new EventHandler<WebEvent<Boolean>>() {

                    @Override
                    public void handle(WebEvent<Boolean> event) {
                        // The event data is false when the page asks to be hidden and true when it
                        // asks to be shown; only false closes the frame.
                        if (!event.getData()) {
                            dispose();
                        }
                    }
                });
                engine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
                    @Override
                    public void changed(ObservableValue<? extends Worker.State> ov, Worker.State oldState, Worker.State newState) {
                        // Each successful load shows the frame again and retitles it with the
                        // loaded address. The frame therefore stays hidden until the first page
                        // has loaded.
                        if (engine.getLoadWorker().getState() == Worker.State.SUCCEEDED) {
                            String location = engine.getLocation();
                            SwingUtilities.invokeLater(() -> {
                                setVisible(true);
                                setTitle(location);
                            });
                        }
                    }
                });
                // The scene is attached to the panel only after the listeners are in place, inside
                // the same JavaFX task.
                jfxPanel.setScene(scene);
            }
        });
    }
}
