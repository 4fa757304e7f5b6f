/*
 * Holds one shared, mutable set of parameters for a users dialog. Callers set uniqueDomain, then
 * call delegate, which reflectively invokes the method named by methodToCall on the handler's own
 * class with that domain.
 */
package com.mf.java.ui.screens;

import java.lang.reflect.Method;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UsersConfig {

    private static final Logger LOGGER = LogManager.getLogger(UsersConfig.class);

    public String appletId = "empty";

    public String methodToCall = "openAppletDialog";

    public String uniqueDomain = "";

    private static UsersConfig instance = null;

    private Browser browser;

    private UsersConfig() {

    }

    public static synchronized UsersConfig getInstance() {

        if (instance == null) {
            instance = new UsersConfig();
        }

        return instance;

    }

    public void popApplet() {

    }

    public void setBrowser(Browser browser) {
        this.browser = browser;
    }


    public void delegate(Object handler) {

        try {

            LOGGER.debug("about to call delegator...");

            // The method must be declared on the handler's own class and take a single String.
            // Errors are printed and not rethrown.
            Method declaredMethod = handler.getClass().getDeclaredMethod(methodToCall, String.class);
            declaredMethod.invoke(handler, uniqueDomain);

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

}
