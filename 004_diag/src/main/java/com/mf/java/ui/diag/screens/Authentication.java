/*
 * JavaFX controller for a login form: pressing the login button stores the trimmed user name and
 * password in public static fields, passes them to a new Credentials object, and closes the window
 * that holds the button.
 */
package com.mf.java.ui.diag.screens;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class Authentication{

	
	@FXML
	private TextField tfuserName;
	@FXML 
	private TextField passwordfield; 
	
	public static String userName = null; 
	public static String passWord = null;
	
	@FXML
    void btnLogin(ActionEvent event) {
		userName = tfuserName.getText().trim();
		passWord = passwordfield.getText().trim();
		
		new Credentials(userName, passWord); 
		closeStage(event); 
    }
	
	/**
	 * Works only when the event source is a Node inside a Stage; any other source fails one of the
	 * casts.
	 */
	private void closeStage(ActionEvent event){
         
        //Get source of event:
        Node source = (Node) event.getSource();
         
        //Get reference to the stage using source
        Stage stage = (Stage) source.getScene().getWindow();
        stage.close(); 
     
    }
	
	
	
	
}
