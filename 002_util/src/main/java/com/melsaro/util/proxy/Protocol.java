package com.melsaro.util.proxy;

import com.hp.platform.annotations.PlatformAPI;

/**
 * Supported connection protocols for client-server calls (such as for retrieving
 * a remote HttpSessionClientFactoryImpl through the RemoteProxyClientFactory class).<br/>
 * Only HTTP and HTTPS are supported.<br/>
 * @see RemoteProxyClientFactory 
 * @see HttpSessionClientFactoryImpl 
 *
 */
public enum Protocol {
	/**
	 * To be used for HTTP connection protocol
	 */
	@PlatformAPI
    HTTP,
	/**
	 * To be used for HTTPS connection protocol.
	 */
	@PlatformAPI
    HTTPS
}
