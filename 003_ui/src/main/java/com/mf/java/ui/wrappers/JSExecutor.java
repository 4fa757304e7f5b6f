/*
 * Wraps one JavaScript call as a Runnable so it can be handed to a thread or executor. run() calls
 * the named method on the JS object with the stored arguments.
 */
package com.mf.java.ui.wrappers;

import java.util.Arrays;

import netscape.javascript.JSObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JSExecutor implements Runnable {

    private static final Logger LOGGER = LogManager.getLogger(JSExecutor.class);

    private final JSObject jsObject;
    private final String method;
    private final Object[] parameters;

    public JSExecutor(final JSObject jsObject, final String method, final Object[] parameters) {
        this.jsObject = jsObject;
        this.method = method;
        this.parameters = parameters;
    }

    @Override
    public void run() {
        LOGGER.debug("Running JavaScript method : " + method + "\t,Parameters : " + Arrays.toString(parameters));
        try {
            jsObject.call(method,parameters);
        } catch (Exception e) {
            LOGGER.error("Error encountered while calling "+method);
        }
    }
}
