package com.melsaro.util.proxy;

/**
 * Allows a remote proxy to call the server for initialization parameters
 * e.g. for the
 * {@link HttpSessionClientFactory#getHttpSession()} 
 */
public interface RemoteProxyStatefulClientInitialization {
    /**
     * Initializes the proxy with the given parameters.
     */
    void initProxy(Object[] params);
}
