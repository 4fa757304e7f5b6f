/*
 * Looks up the localized "chooseUrl" text from the conf/resources/Client bundle.
 */
package com.mf.java.ui.helpers;

import java.util.Locale;
import java.util.ResourceBundle;

public class ResourcesUtil {

    private static final String RESOURCES_LOC = "conf/resources/Client";
    private static final String CHOOSE_URL_KEY = "chooseUrl";

    /**
     * The bundle is loaded once, at class initialization, for the default locale.
     */
    protected static ResourceBundle clientProps = ResourceBundle.getBundle(RESOURCES_LOC, Locale.getDefault());

    public static String getChooseUrl()
    {
        return clientProps.getString(CHOOSE_URL_KEY);
    }
}
