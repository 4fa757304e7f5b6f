package com.mf.java.ui.diag.screens;

/**
 * A user name and password pair entered in the login dialog.
 */
public class Credentials {

	/**
	 * Set once in the constructor; the pair cannot change afterwards.
	 */
	private final String userName;
	private final String passWord;

	public Credentials(String userName, String passWord) {
		this.userName = userName;
		this.passWord = passWord;
	}
}
