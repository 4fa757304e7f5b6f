package com.mf.java.ui.diag.util;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Provides access to the configuration resources such as Client.properties
 */
public class ResourcesUtil
{
  /**
   * Base name of the client resource bundle
   */
  private static final String RESOURCES_LOC = "conf/resources/Client";

  private static final String CHOOSE_URL_KEY = "chooseUrl";

  /**
   * Loaded once at class load for the default locale; if the bundle cannot be found, class
   * initialisation fails.
   */
  protected static ResourceBundle clientProps = ResourceBundle.getBundle(RESOURCES_LOC, Locale.getDefault());

  public static String getChooseUrl()
  {
    // Throws MissingResourceException when the key is absent.
    return clientProps.getString(CHOOSE_URL_KEY);
  }
}
