/*
 * Extends the stateful proxy factory contract with one accessor that returns an HttpSessionClient.
 */
package com.melsaro.util.session;

import com.melsaro.util.proxy.ProxyStatefulFactory;

public interface HttpSessionClientFactory extends ProxyStatefulFactory {
    public HttpSessionClient getHttpSession();
}
