/*
 * Supplies the alert, confirm and popup callbacks for JavaFX web engines and keeps track of the
 * popup windows they open. Each window.open builds a new modal Stage holding its own WebView, and
 * that view's engine gets the same three handlers, so popups can nest. All popups share one static
 * stack that records their order. A stage is pushed when its page becomes visible and popped when
 * it is hidden or closed, and then the next stage down, or the Swing main frame once the stack is
 * empty, is brought to the front. The id stored in each stage's properties lets close handling
 * check that the stage being closed is the one on top.
 */
package com.mf.java.ui.screens;

import com.mf.java.ui.AtcApp;

import java.util.Stack;

import javafx.concurrent.Worker;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.scene.web.PopupFeatures;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

import netscape.javascript.JSObject;

class WebEngineHandler {

    /**
     * Popup stages that are currently shown, with the newest on top; it is static, so popups
     * opened from any engine share it.
     */
    private static Stack<Stage> popupStages = new Stack<>();
    /**
     * Next id to stamp into a popup stage's properties: the first popup gets 1, the second 2, and
     * so on.
     */
    private static Integer popupStageId = 1;


    /**
     * showAndWait blocks until the user presses OK, so the page's alert call does not return
     * before the dialog is dismissed.
     */
    public static void alertHandler(WebEvent<String> e) {
        Dialog<Void> alert = new Dialog<>();
        // The dialog pane already sits in a Scene whose window is a Stage, which is what lets the
        // icon and title be set before the dialog is shown.
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        setIconAndTitle(stage);
        alert.getDialogPane().setContentText(e.getData());
        alert.getDialogPane().getButtonTypes().add(ButtonType.OK);
        alert.showAndWait();
    }

    private static void setIconAndTitle(Stage stg) {
        stg.getIcons().add(new Image("/images/32x32_mflogo.png"));
        stg.setTitle("MICRO FOCUS APPLICATION PERFORMANCE MANAGEMENT");
    }

    /**
     * The page's window.confirm gets true only when YES is chosen; NO, or closing the dialog
     * without choosing, leaves no YES in the Optional and gives false.
     */
    public static boolean confirmHandler(String message) {
        System.out.println("Confirm handler is handling window.confirm");
        Dialog<ButtonType> confirm = new Dialog<>();
        Stage stage = (Stage) confirm.getDialogPane().getScene().getWindow();
        setIconAndTitle(stage);
        confirm.getDialogPane().setContentText(message);
        confirm.getDialogPane().getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);
        return confirm.showAndWait().filter(ButtonType.YES::equals).isPresent();
    }

    /**
     * Returning the new engine from the callback tells the opener's WebView to load the popup
     * content into that engine.
     */
    public static Callback<PopupFeatures, WebEngine> getPopupHandler() {
        return pFeatures -> {
            Browser.LOGGER.info("Popup handler is handling window.open");
            Stage stage = new Stage();
            setIconAndTitle(stage);
            // The post-increment stores the current id and then advances the counter for the next
            // popup.
            stage.getProperties().put("id", popupStageId++);
            WebView popupView = new WebView();
            VBox root = new VBox(popupView);
            Scene scene = new Scene(root);
            stage.setScene(scene);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.show();
            // Closing the window by its close button is handled as a hide: the stage is closed and
            // popped only if it is on top of the stack.
            stage.setOnCloseRequest(event -> handlePopupStages(stage, false));
            // The page's visibility drives the stack. True pushes the stage and raises it; false
            // runs the window-utils script and then closes and pops the stage.
            popupView.getEngine().setOnVisibilityChanged(event -> {
                if ((boolean) event.getData()) {
                    Browser.LOGGER.info("Popup window is open");
                } else {
                    popupView.getEngine().executeScript(Browser.WINDOW_UTILS_SCRIPT);
                    Browser.LOGGER.info("Popup window is closed");
                }
                handlePopupStages(stage, (boolean) event.getData());
            });
            // The bridge is set on the top window after every successful load, so pages that are
            // later loaded into the same popup also see apmLocalClientBridge.
            popupView.getEngine().getLoadWorker().stateProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue == Worker.State.SUCCEEDED) {
                    Browser.LOGGER.info("Popup window is loaded successfully and location is " + popupView.getEngine().getLocation());
                    APMLocalClientBridge apmLocalClientBridge = APMLocalClientBridge.getInstance();
                    JSObject topWindow = (JSObject) popupView.getEngine().executeScript("top");
                    topWindow.setMember("apmLocalClientBridge", apmLocalClientBridge);
                }
            });
            popupView.getEngine().setOnAlert(WebEngineHandler::alertHandler);
            popupView.getEngine().setConfirmHandler(WebEngineHandler::confirmHandler);
            // A window.open from inside this popup goes through the same handler and stacks a
            // further stage above this one.
            popupView.getEngine().setCreatePopupHandler(getPopupHandler());

            return popupView.getEngine();
        };

    }


    /**
     * On a visible event, raises the stage and pushes it. On a hide, it acts only when this stage
     * matches the top of the stack: it closes and pops it, then raises the stage now on top, or
     * the Swing main frame if none are left. Any exception is printed to stderr and swallowed.
     */
    private static void handlePopupStages(Stage stage, boolean isVisible) {
        try {
            if (isVisible) {
                stage.toFront();
                popupStages.push(stage);
                Browser.LOGGER.debug("Showing latest popup window to front");
            } else if (checkIfStageIsAvailable(stage)) {
                stage.close();
                popupStages.pop();
                if (popupStages.isEmpty()) {
                    Browser.LOGGER.info("No more popups to display");
                    AtcApp.showSwingMainFrameInFront();
                } else {
                    popupStages.peek().toFront();
                    Browser.LOGGER.debug("Showing last popup window to front");
                }
            }
        } catch (Exception e) {
            System.err.println("Failed to handle popup stages due to " + e.getMessage());
        }
    }

    /**
     * Compares the ids stored in the stage properties, not the Stage references. A stage without
     * an id has a null id, and the top entry's id must be non-null to match, so that case gives
     * false.
     */
    private static boolean checkIfStageIsAvailable(Stage stage) {
        Integer id = (Integer) stage.getProperties().get("id");
        if (!popupStages.empty()) {
            Stage lastStage = popupStages.peek();
            if (lastStage.getProperties() != null && lastStage.getProperties().get("id") != null &&
                    lastStage.getProperties().get("id").equals(id)) {
                return true;
            }
        }
        return false;
    }

}
