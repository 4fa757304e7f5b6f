/*
 * Declares one operation that takes a proxy identifier and returns a String result.
 */
package com.melsaro.util.session;

public interface RemoteProxyCleaner {
    public String cleanProxyFromSession(String proxyId);
}
