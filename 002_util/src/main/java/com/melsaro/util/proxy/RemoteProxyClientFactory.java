package com.melsaro.util.proxy;

import com.hp.platform.annotations.PlatformAPI;
import com.melsaro.util.session.HttpSessionClient;
import com.melsaro.util.session.HttpSessionClientFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.ConnectException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public final class RemoteProxyClientFactory {
	public static Logger logger = LogManager.getLogger(RemoteProxyClientFactory.class);

    /**
	 * Create a proxy for <code>cls</code> using the given
	 * <code>cp</code>. The interface
	 * <code>cls</code> does not have to be an actual remote interface.
	 */
    @PlatformAPI
	public static <I> I createProxy2(final ConnectionProperties cp,
			final Class<I> cls) {
		return createProxy(cp,cls);
	}
    
    /**
   	 * Create a proxy for <code>cls</code> using the given
   	 * <code>cp</code>. The interface
   	 * <code>cls</code> does not have to be an actual remote interface.
   	 * The proper proxy will be created based on the HttpClient version
   	 */
	public static <I> I createProxy(final ConnectionProperties cp,
			final Class<I> cls) {
		// The cast is unchecked. The proxy implements only cls, and every call here builds a new
		// handler, so proxies from separate calls share no session or cookies.
		return (I) Proxy.newProxyInstance(cls.getClassLoader(),
				new Class[] { cls }, InvocationHandlerFactory.create(cp));
	}

	@PlatformAPI
	/**
	 * Explicitly dispose the proxy. 
	 * @param Object proxy
	 * @return the unique Session ID (if able to retrieve) 
	 */
	public static String disposeProxy(Object proxy) {
		// "N/A" is returned for null or for a handler that is not an AbstractInvocationHandler. A
		// non-proxy gets a descriptive string instead of an exception.
		String ret = "N/A";
		if (proxy == null) {
			return ret;
		}
		if (!Proxy.isProxyClass(proxy.getClass())) {
			return "Object not a proxy : " + proxy.getClass().getSimpleName();
		}
		try {
			InvocationHandler ih = Proxy.getInvocationHandler(proxy);
			if (AbstractInvocationHandler.class.isAssignableFrom(ih.getClass())) {
				ret = ((AbstractInvocationHandler) ih).disposeProxy();
			}
		} catch (IllegalArgumentException e) {
			// if trying to dispose a non proxy object - log as error
			logger
					.error(
							"Trying to disposeProxy() on a non proxied object: "
									+ proxy.getClass().getSimpleName(), e);
		} catch (Throwable t) {
			logger.error(t);
		}
		return ret;
	}

	/**
	 * recieve a proxy <code>sourceProxy</code> and return a proxy 
	 * with <code>newProxyInterface</code> sharing the same invocation handler. <br>
	 * Call this method when you need to call another remote method that return a different remote interface
	 * @param <T>
	 * @param sourceProxy
	 * @param newProxyInterface
	 * @return the new proxy
	 */
	public static <T> T createProxyFromProxy(Object sourceProxy,
			Class<T> newProxyInterface) {
		// retrieve the handler from a sourceProxy and create a new proxy out of
		// it
		InvocationHandler ih = Proxy.getInvocationHandler(sourceProxy);
		// Both proxies share one handler, with the same session ID, cookies and credentials, so
		// disposing either one disposes the shared handler.
		return newProxyInterface.cast(Proxy.newProxyInstance(newProxyInterface
				.getClassLoader(), new Class[] { newProxyInterface }, ih));
	}
		
	/**
	 * Test the current connection by getting a remote proxy. Handles also
	 * the failing case (exception).
	 * 
	 * @param cp
	 *            the input connection properties
	 * @return true if the connection is good; false otherwise
	 * @throws ConnectException
	 *             thrown by the underlying layers
	 */
	public static boolean testConnection(ConnectionProperties cp)
			throws ConnectException {
		boolean isConnectionGood = false;
		HttpSessionClientFactory factory = createProxy2(cp,
				HttpSessionClientFactory.class);
		HttpSessionClient mySession = null;
		try {
			mySession = factory.getHttpSession();
			//the session was created - i.e. the connection is good
			isConnectionGood = true;
		} catch (Throwable e) {
			// The failure is logged only at debug level.
			if (logger.isDebugEnabled()){
				logger.debug(cp.toString(),e);
			}
			// Only a ConnectException cause is rethrown. Any other failure returns false.
			if (e.getCause() instanceof ConnectException) {
				throw (ConnectException) e.getCause();
			}
		} finally {
			// The session proxy is disposed even on failure. When it is null, disposeProxy returns
			// at once.
			disposeProxy(mySession);
		}
		return isConnectionGood;
	}
	
}
