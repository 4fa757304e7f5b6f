/*
 * Checks that LDAPConfig and UsersConfig each call a method on the plain object passed to
 * delegate, using their own settings as the arguments. Handler records each call as text in the
 * static field called, and each assertion reads that field right after delegate.
 */
package com.mf.java.ui.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The LDAP and users configurations call their dialog on the handler they are given. */
class ConfigDelegateTest {
    static String called;

    static class Handler {
        void openWizard(String action, boolean isLDAPConfig, String ldapContext) {
            called = "openWizard(" + action + ", " + isLDAPConfig + ", " + ldapContext + ")";
        }

        void openAppletDialog(String uniqueDomain) {
            called = "openAppletDialog(" + uniqueDomain + ")";
        }
    }

    @Test
    void delegateCallsTheHandlersMethodWithTheSettings() {
        LDAPConfig ldap = LDAPConfig.getInstance();
        ldap.action = "edit";
        ldap.ldapContext = "ou=people";
        ldap.delegate(new Handler());
        // The test never sets isLDAPConfig, so the expected false is the value that LDAPConfig
        // passes on its own.
        assertEquals("openWizard(edit, false, ou=people)", called);

        UsersConfig users = UsersConfig.getInstance();
        users.uniqueDomain = "domain";
        users.delegate(new Handler());
        assertEquals("openAppletDialog(domain)", called);
    }
}
