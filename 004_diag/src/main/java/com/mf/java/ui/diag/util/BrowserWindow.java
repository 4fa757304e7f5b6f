/*
 * Declares an empty class that holds no fields or methods.
 */
package com.mf.java.ui.diag.util;

public class BrowserWindow 
{
}
