/*
 * Holds one shared, mutable set of parameters for an LDAP configuration step. Callers set the
 * public fields, then call delegate, which looks up the method named by methodToCall, declared on
 * the handler's own class, and invokes it reflectively with (action, isLDAPConfig, ldapContext).
 */
package com.mf.java.ui.screens;

import java.lang.reflect.Method;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LDAPConfig {

    private static final Logger LOGGER = LogManager.getLogger(LDAPConfig.class);

    public String appletId = "empty";

    public String methodToCall = "openWizard";

    public String action = "";

    public boolean isLDAPConfig = false;
	
	public String ldapContext = "";

    private static LDAPConfig instance = null;

    private Browser browser;

    private LDAPConfig() {

    }

    public static synchronized LDAPConfig getInstance() {

        if (instance == null) {
            instance = new LDAPConfig();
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

            LOGGER.debug("inside ldap config....about to call delegator...");

            // getDeclaredMethod finds only methods declared on the handler's own class, not
            // inherited ones. Lookup or invocation errors are printed and not rethrown.
            Method declaredMethod = handler.getClass().getDeclaredMethod(methodToCall, String.class, boolean.class, String.class);
            declaredMethod.invoke(handler, action, isLDAPConfig, ldapContext);

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

}
