/*
 * Subclasses java.net.Authenticator without overriding anything, so all inherited behaviour stays
 * unchanged.
 */
package com.mf.java.ui.diag.util;

import java.net.Authenticator;

public class CustomAuthenticator extends Authenticator
{
}
