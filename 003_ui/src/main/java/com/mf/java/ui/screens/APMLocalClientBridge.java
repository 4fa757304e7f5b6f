/*
 * A singleton bridge that page JavaScript calls into: each method reads named members from a
 * JSObject, turns them into plain values and forwards them to a shared Browser. setBrowser must
 * run before any forwarding method, because each one dereferences the browser field. launchApplet
 * stores the page's window object, which getWindowObject then returns until resetWindowObject
 * clears it. The menu, applet-call and Sitescope methods do nothing when passed a null object.
 */
package com.mf.java.ui.screens;

import com.mf.java.ui.helpers.JSObjectUtils;

import java.util.HashMap;
import java.util.Map;

import netscape.javascript.JSObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Local Client Bridge
 *
 */
public class APMLocalClientBridge {

    private static final Logger LOGGER = LogManager.getLogger(APMLocalClientBridge.class);
    /**
     * Created eagerly at class load; the private constructor keeps this the only instance returned
     * by getInstance.
     */
    private static final APMLocalClientBridge instance = new APMLocalClientBridge();
    /**
     * Assigned only by launchApplet and cleared only by resetWindowObject.
     */
    private JSObject windowObject = null;
    private Browser browser = null;

    private APMLocalClientBridge() {}

    public static APMLocalClientBridge getInstance() {
        return instance;
    }

    public void setBrowser(Browser browser) {
        this.browser = browser;
    }

    public void ping() {
        LOGGER.info("ping is successful from client");
    }

    public void onMenuChange(JSObject menuOptionsObj) {
        if (menuOptionsObj != null) {
            String applicationId = (String) menuOptionsObj.getMember("applicationId");
            String tabId = (String) menuOptionsObj.getMember("tabId");
            String subTabId = (String) menuOptionsObj.getMember("subTabId");
            String title = (String) menuOptionsObj.getMember("title");
            String action;
            // A non-empty sub tab wins over the tab: subTabId "reports" gives action "reports",
            // while an empty or null subTabId falls back to tabId.
            if (subTabId!=null && subTabId.length()>0){
                action = subTabId;

            }else{
                action = tabId;
            }


            LOGGER.info("JavaFX - onMenuChange User has selected " + applicationId + " -> " + tabId + " -> " + subTabId);
            // Matching ignores case, so "OPAL" or "OpalAdmin" also go to the diag integration, and
            // action and title are unused on that path.
            if ("opal".equalsIgnoreCase(applicationId) || "opalAdmin".equalsIgnoreCase(applicationId)) {
                browser.handleDiagIntegration(applicationId);
            }else{
                browser.processPage(action,title);
            }
        }
    }

    public void launchApplet(JSObject windowObject) {
        // Only slot 0 of the page's applet elements is used, and its outerHTML is forwarded under
        // the Dashboard name.
        JSObject applets = (JSObject) windowObject.eval("document.getElementsByTagName('applet');");
        JSObject applet = (JSObject) applets.getSlot(0);
        LOGGER.info("found applets: " + applet.getMember("outerHTML").toString());
        // Stored before the browser launch, so getWindowObject returns this window from here on.
        this.windowObject = windowObject;
        browser.launchApplet("Dashboard", "Dashboard", applet.getMember("outerHTML").toString() );
    }

    public JSObject getWindowObject() {
        return this.windowObject;
    }

    public void resetWindowObject() {
        this.windowObject = null;
    }


    public void loadAppletAndCallMethod(JSObject methodPropsObj) {
        Map<String, Object> methodPropsMap = new HashMap<>();
        if (methodPropsObj != null) {
            methodPropsMap.put("appletId", methodPropsObj.getMember("appletId"));
            methodPropsMap.put("methodName", methodPropsObj.getMember("methodName"));
            // The JavaScript args array is converted through the helper into a Java array before
            // it enters the map.
            Object[] args = JSObjectUtils.convertJsArrayToJavaObjects((JSObject)methodPropsObj.getMember("args"));
            methodPropsMap.put("args", args);
            browser.loadAppletAndCallMethod(methodPropsMap);
        }
    }

    public void invokeAppletMethod(JSObject methodPropsObj) {
        Map<String, Object> methodPropsMap = new HashMap<>();
        if (methodPropsObj != null) {
            // Unlike loadAppletAndCallMethod, no appletId key is put in this map.
            methodPropsMap.put("methodName", methodPropsObj.getMember("methodName"));
            Object[] args = JSObjectUtils.convertJsArrayToJavaObjects((JSObject)methodPropsObj.getMember("args"));
            methodPropsMap.put("args", args);
            browser.invokeAppletMethod(methodPropsMap);
        }
    }

    public void invokeSitescope(JSObject sitescopeOptionsObj) {
        if (sitescopeOptionsObj != null) {
            String url = (String) sitescopeOptionsObj.getMember("url");
            String data = (String) sitescopeOptionsObj.getMember("data");
            LOGGER.info("JavaFX - OnSitescopeInvoke User has selected  -> " + url);
                // Both url and data are cast to String, so members of another type throw
                // ClassCastException before this call.
                browser.handleSitescopeIntegration(url,data );
        }
    }


}
