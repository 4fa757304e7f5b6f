package com.melsaro.util.proxy;

/**
 * Marks that the implementing factory creates Stateful proxies - <br>
 * a new instance of the factory will be created by the proxy each time
 * a new client proxy is created
 */
public interface ProxyStatefulFactory {

}
