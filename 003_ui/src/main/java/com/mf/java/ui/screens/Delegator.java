/*
 * Callback contract: an implementation is handed an object to act on.
 */
package com.mf.java.ui.screens;

public interface Delegator {

	void delegate(Object handler);

}
