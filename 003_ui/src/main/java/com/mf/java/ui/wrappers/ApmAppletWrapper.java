/*
 * The constructor adds fixed launch parameters, picks the client and bootstrap class names from
 * them and runs the whole reflective start-up at once, so construction either yields a started
 * client or throws. Afterwards, start() returns the client's root pane for embedding, and
 * invokeAppletMethod calls any method on the client instance by name. The optional hook methods
 * are looked up by name; when one is missing it is skipped with an info log, so clients without
 * them still load.
 */
package com.mf.java.ui.wrappers;

import com.mf.java.ui.helpers.ConfigHelper;

import java.applet.AppletStub;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import netscape.javascript.JSObject;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loads the applet client through reflection and bridges it to the JavaFX client.
 */
public class ApmAppletWrapper {

    private static final Logger LOGGER = LogManager.getLogger(ApmAppletWrapper.class);
    private static final String APPLET_CODELIB_PATH = "/jsps/ma-app/lib";
    private static final String BASE_URL_LAUNCH_ARG = "baseUrl";
    private static final String COOKIE_LAUNCH_ARG = "cookie";
    private static final String MAIN_CLASS_ARG = "applet_class";
    private static final String BOOTSTRAP_CLASS = "code";

    private String baseUrl = "";
    private String appletCodeBasePath = "";
    private String clientCookie = "";
    private Map<String, String> clientParams = new HashMap<>();
    private String mainAppletClass;
    /**
     * Fully qualified names of classes that are loaded by name through this class's loader;
     * appletBootstrap is replaced when both "code" and "applet_class" are given.
     */
    private String applicationStateManager = "com.hp.acm.swing.container.ApplicationStateManager";
    private String appletStateManager = "com.hp.acm.swing.container.AppletStateManager";
    private String appletBootstrap = "com.hp.acm.swing.container.bootstrap.AppletBootstrap";
    private Object appletInstance;
    private Class clientClass;
    private JSObject jsObject;

    /**
     * namedParams is changed in place: four fixed entries are added before it is copied. It must
     * hold "baseUrl", "cookie" and "code", because a missing key gives null and the toString call
     * then throws NullPointerException.
     */
    public ApmAppletWrapper(Map<String, String> namedParams, JSObject jsObject) throws Exception {
        namedParams.put("runningInBrowserMode", "false");
        namedParams.put("bootstrap_debug_mode", "true");
        namedParams.put("progress_initializing_show", "true");
        namedParams.put("locale", ConfigHelper.getProp("locale"));
        this.baseUrl = namedParams.get(BASE_URL_LAUNCH_ARG).toString();
        this.clientCookie = namedParams.get(COOKIE_LAUNCH_ARG).toString();
        this.clientParams.putAll(namedParams);
        // The library path is appended straight onto the base URL with no separator added.
        this.appletCodeBasePath = this.baseUrl + APPLET_CODELIB_PATH;

        // With both keys present, "code" names the bootstrap and "applet_class" names the client.
        // With only "code", it names the client and the default bootstrap is kept; "applet_class"
        // alone is not enough.
        if (namedParams.containsKey(BOOTSTRAP_CLASS) && namedParams.containsKey(MAIN_CLASS_ARG)) {
            this.appletBootstrap = namedParams.get(BOOTSTRAP_CLASS).toString();
            this.mainAppletClass = namedParams.get(MAIN_CLASS_ARG).toString();
        } else {
            this.mainAppletClass = namedParams.get(BOOTSTRAP_CLASS).toString();
        }
        this.jsObject = jsObject;

        // Swing reads the "ClassLoader" default to load UI delegate classes, so this makes it
        // resolve them through the same loader that loads the client classes.
        UIManager.getDefaults().put("ClassLoader", getClass().getClassLoader());
        UIManager.getLookAndFeelDefaults().put("ClassLoader", getClass().getClassLoader());

        initApplet();
    }

    /**
     * Order: create the client; create the bootstrap and give it the stub; hand the bootstrap to
     * the client; give the JSObject to the applet state manager; register the bootstrap with the
     * application state manager; then call init, start and paint. Only missing methods are
     * tolerated; unknown classes and failures inside invoked methods propagate out of the
     * constructor.
     */
    private void initApplet() throws Exception {
        LOGGER.debug("Classloader is: " + this.getClass().getClassLoader());
        clientClass = this.getClass().getClassLoader().loadClass(mainAppletClass);
        Constructor<?> clientConstructor = clientClass.getConstructor();
        appletInstance = clientConstructor.newInstance();
        LOGGER.debug("applet instance class is: " + appletInstance.getClass());

        Class appletBootstrapClass = this.getClass().getClassLoader().loadClass(appletBootstrap);
        // If the bootstrap has no public no-arg constructor, the catch below handles that too, and
        // null is then passed to setBootstrapApplet and register.
        Object appletBootstrapInstance = null;

        try {
            Constructor<?> appletBootstrapConstructor = appletBootstrapClass.getConstructor();
            appletBootstrapInstance = appletBootstrapConstructor.newInstance();
            ApmAppletStub apmAppletStub = new ApmAppletStub(appletCodeBasePath, clientParams);
            Method setStubMethod = appletBootstrapClass.getMethod("setStub", AppletStub.class);
            setStubMethod.invoke(appletBootstrapInstance, apmAppletStub);
        } catch (NoSuchMethodException e) {
            LOGGER.info("Method setStub() not found for class " + appletBootstrapClass.getName());
        }

        try {
            Method setBootstrapMethod = clientClass.getMethod("setBootstrapApplet", JApplet.class);
            setBootstrapMethod.invoke(appletInstance, appletBootstrapInstance);
        } catch (NoSuchMethodException e) {
            LOGGER.info("Method setBootstrapApplet() not found for class " + clientClass.getName());
        }

        Class appletSMClass = this.getClass().getClassLoader().loadClass(appletStateManager);
        try {
            Method setJsObject = appletSMClass.getMethod("setJsObject", JSObject.class);
            // The receiver is null because setJsObject is invoked as a static method; the same
            // applies to register below.
            setJsObject.invoke(null, jsObject);
        } catch (NoSuchMethodException e) {
            LOGGER.info("Method setJsObject() not found for class " + appletSMClass.getName());
        }

        Class asmClass = this.getClass().getClassLoader().loadClass(applicationStateManager);
        try {
            Method registerMethod = asmClass.getMethod("register", JApplet.class);
            registerMethod.invoke(null, appletBootstrapInstance);
        } catch (NoSuchMethodException e) {
            LOGGER.info("Method register() not found for class " + asmClass.getName());

        }

        try {
            Method initMethod = clientClass.getMethod("init");
            initMethod.invoke(appletInstance);
        } catch (NoSuchMethodException e) {
            LOGGER.info("Method init() not found for class " + clientClass.getName());
        }

        try {
            Method startMethod = clientClass.getMethod("start");
            if (startMethod != null)
                startMethod.invoke(appletInstance);
        } catch (NoSuchMethodException e) {
            LOGGER.info("Method start() not found for class " + clientClass.getName());
        }

        try {
            Method paintMethod = clientClass.getMethod("paint");
            if (paintMethod != null)
                paintMethod.invoke(appletInstance);
        } catch (NoSuchMethodException e) {
            LOGGER.info("Method paint() not found for class " + clientClass.getName());

        }

    }

    /**
     * Any failure, including a client without getRootPane, gives a plain panel with a text area
     * showing the stack trace, so the caller always gets a component to embed.
     */
    public JComponent start() {
        JComponent rootPane = new JPanel();
        try {
            Method getRootPaneMethod = clientClass.getMethod("getRootPane");
            rootPane = (JComponent) getRootPaneMethod.invoke(appletInstance);
        } catch (Exception e) {
            String exception = ExceptionUtils.getStackTrace(e);
            rootPane.add(new JTextArea("Applet was not loaded!\n" + exception));
        }
        return rootPane;
    }

    /**
     * The target method is found by name alone, searching declared methods from the runtime class
     * upward through its superclasses, so private and inherited methods are reachable. An Object[]
     * is passed as the argument list; any other value, even a single argument, invokes with no
     * arguments. When no method matches, nothing happens. Invocation errors are logged and
     * swallowed.
     */
    public void invokeAppletMethod(String methodName, Object args) {
        Object[] argsArray = args instanceof Object[] ? (Object[]) args : null;

        try {
            for (Class clazz = appletInstance.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
                Method method = getTargetMethod(clazz.getDeclaredMethods(), methodName);
                if (method != null) {
                    LOGGER.debug("invoking method " + methodName + " on class " + clazz.getSimpleName() + " with args [" + args + "]");
                    method.invoke(appletInstance, argsArray);
                    return;
                }
            }
        } catch (Exception e) {
            LOGGER.error("Failed to invoke method " + methodName + " on class " + appletInstance.getClass().getSimpleName());
        }

    }

    /**
     * Returns the first method whose name matches, ignoring parameter types; getDeclaredMethods
     * returns methods in no set order, so with overloads the pick is not fixed. Each method
     * scanned before the match is made accessible.
     */
    private Method getTargetMethod(Method[] methodsArray, String targetMethodName) {
        for (Method method : methodsArray) {
            method.setAccessible(true);
            if (method.getName().equals(targetMethodName))
                return method;

        }
        return null;
    }
}
