package com.melsaro.util.proxy;

import com.hp.platform.annotations.PlatformAPI;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.UnknownHostException;
import java.rmi.server.UID;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ProxyUtils {

  public static Logger logger = LogManager.getLogger(ProxyUtils.class);
	/**
	 * A Unique Id is generated for each object proxy. Indicates the
	 * client session Id
	 * 
	 * @return the generated unique id
	 */
	static String generateUniqueId(){
		// A UID is unique only with respect to the host that generated it.
		return new UID().toString();
	}

	public static boolean isStatefulFactory(Class clazz){
		return ProxyStatefulFactory.class.isAssignableFrom(clazz);
	}

	/**
	 * Warning - use the more complete method
	 * @param host
	 * @return connection properties for the default "topaz" context
	 */
	@PlatformAPI
	public static ConnectionProperties createDefaultConnectionProproperties(String host) {
	  return createDefaultConnectionProproperties(host, "topaz");
	}

	/**
	 * This method create connection properties with HTTP protocol to generate a proxy to a remote service locator. <br>
	 * The host and context parameters are used to generate the endpoint to the corresponding service (see also {@link RemoteProxyClientFactory)}. <br>
	 * @see {@link ConnectionProperties}
	 * @see {@link ProxyUtils}
	 * @see {@link RemoteProxyClientFactory}
	 * @return {@link ConnectionProperties}
	 */
	@PlatformAPI
          public static ConnectionProperties createDefaultConnectionProproperties(String host, String applicationContext) {
            // "topaz" becomes "/topaz/remoteProxy" on HTTP port 80 with no proxy settings.
            if (!applicationContext.startsWith("/")) applicationContext = "/" + applicationContext;
		return new ConnectionProperties(Protocol.HTTP, host, 80, applicationContext + "/remoteProxy", null);
	}
	
	/****
	 * Use connection properties <code>url</code>:
	 * try to find basic authentication user/password out of our process <br>
	 * This method utilize the Authenticator to provide user/password for basic authentication
	 * @param cp - ConnectionProperties to discover
	 * @return true if user/password are available in ConnectionProperties ; otherwise false
	 */
	public static boolean discoverBasicAuthenticationCredentials(ConnectionProperties cp) {
		// Credentials already on cp are never replaced.
		if (cp.getBasicAuthUser()!=null && cp.getBasicAuthPass()!=null) {
			return true;
		}
		PasswordAuthentication up=null;
		
		try {
			// An unknown host or any other failure is logged and leaves up null, so the method
			// returns false.
			InetAddress inetAddress = InetAddress.getByName(cp.getHost());
			// Try to find user/password for basic authentication in our Process!!!
			up= Authenticator.requestPasswordAuthentication(cp.getHost(), inetAddress, cp.getPort(), cp.getProtocol().name(), "Authentication Required", "basic", cp.toUrl(), Authenticator.RequestorType.SERVER);
		} catch (UnknownHostException e1) {
			logger.error(e1);
		} catch (Exception e3) {
			logger.error(e3);
		}
		
		// up is null when no default Authenticator is installed or it declines the request.
		if (up!=null){
			cp.setBasicAuthUser(up.getUserName());
			// The char[] password is stored on cp as a String.
			cp.setBasicAuthPass(String.valueOf(up.getPassword()));
			return true;
		}
		return false;
	}

}
