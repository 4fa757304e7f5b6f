package com.mf.java.ui.diag.util;

import javafx.concurrent.Worker;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.layout.VBox;
import javafx.scene.web.PopupFeatures;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.apache.log4j.Logger;

/**
 * This class will handle all the request from WebEngine , where engine failed to redirect correctly
 * we need some custom handling to get desired result.
 */
public class WebEngineHandler
{

	/**
	 * One WebView created at class load and shared by every caller of getWebView.
	 */
	private static WebView popView = new WebView();
	private static Logger logger = Logger.getLogger(WebEngineHandler.class.getName());

	
	/**
	 * This will handle window/js alerts
	 * @param e
	 */
	public static void alertHandler(WebEvent<String> e)
	{
		// Blocks until the user presses OK.
		Dialog<Void> alert = new Dialog<>();
		alert.getDialogPane().setContentText(e.getData());
		alert.getDialogPane().getButtonTypes().add(ButtonType.OK);
		alert.showAndWait();
	}
	
	
	/**
	 * This will handler all the new window request made from WebEngine , this
	 * worker method return WebEngine object with Stage open as request from window.open request.
	 * @return
	 */
	public static Callback<PopupFeatures , WebEngine> getPopupHandler(){
		 // Each window.open gets its own new application-modal stage and WebView.
		 return (pFeatures)->{
				logger.info("Popup handler is handling window.open");
				final Stage stage = new Stage();
				stage.setTitle("APPLICATION PERFORMANCE MANAGEMENT");
				final WebView popupView = new WebView();
				VBox   root = new VBox(popupView);
				Scene scene = new Scene(root);
				stage.setScene(scene);
				stage.initModality(Modality.APPLICATION_MODAL);
				stage.show();
				//adding some listener regarding the popup state , with callback handler.
				popupView.getEngine().setOnVisibilityChanged(event->{
					// When the page asks to hide its window, the stage is closed.
					if(event.getData()) {
						logger.info("Popup window is open");
					}
					else 
					{
						logger.info("Popup window is closed");
						stage.close();
					}
				});
				popupView.getEngine().locationProperty().addListener((observable,oldLocation,newLocation)->{
					// Skips the first navigation, when there was no previous location.
					if(oldLocation!= null) {
						logger.info("Popup location is: "+popupView.getEngine().getLocation());
					}
				});

				popupView.getEngine().getLoadWorker().stateProperty().addListener((observable,oldValue,newValue)->{
					if(newValue == Worker.State.SUCCEEDED) {
						logger.info("Popup WebView State changed to "+newValue.name() +" and location is "+popupView.getEngine().getLocation());
					}
				});


				popupView.getEngine().setOnAlert(WebEngineHandler::alertHandler);
				// Popups opened from this popup are handled the same way, each in a new stage.
				popupView.getEngine().setCreatePopupHandler(getPopupHandler());
				// Returning this engine makes the requested page load into the new stage.
				return popupView.getEngine();
			};
	}


	/**
	 * @return the shared popup WebView
	 */
	public static WebView getWebView(){
		return popView;
	}
}
