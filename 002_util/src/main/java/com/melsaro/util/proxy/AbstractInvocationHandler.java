package com.melsaro.util.proxy;

import com.melsaro.util.session.RemoteProxyCleaner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * The Class AbstractInvocationHandler.
 */
public abstract class AbstractInvocationHandler implements InvocationHandler {

    protected String uniqueSessionID = ProxyUtils.generateUniqueId();

    private boolean isDisposed = false;

    /**
     * Connection properties.
     */
    protected ConnectionProperties connectionProperties;

    /**
     * Instantiates a new invocation handler.
     *
     * @param cp the cp
     */
    public AbstractInvocationHandler(ConnectionProperties cp) {
        connectionProperties = cp;
    }

    /* (non-Javadoc)
     * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object, java.lang.reflect.Method, java.lang.Object[])
     */
    @Override
    public abstract Object invoke(Object proxy, Method method, Object[] args) throws Throwable;

    /**
     * Gets the logger.
     *
     * @return the logger
     */
    protected abstract Logger getLogger();


    ConnectionProperties getConnectionProperties() {
        return connectionProperties;
    }


    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "Proxy :" + this.getClass().getName() + "for Url: "
                + this.connectionProperties.toUrl();
    }

    /**
     * Handle result.
     *
     * @param result the result
     * @param method the method
     *
     * @return Object
     *
     * @throws Throwable the throwable
     */
    protected Object handleResult(InvocationResult result, Method method) throws Throwable {
        if (result != null) {
            if (result.getThrowable() != null) {
                Throwable throwable = result.getThrowable();
                Class type = throwable.getClass();
                // Unchecked exceptions are rethrown as they are, since any method may throw them.
                if (RuntimeException.class.isAssignableFrom(type)) {
                    throw throwable;
                } else {
                    // A checked exception is rethrown only if the called method declares it or a
                    // supertype; otherwise it is wrapped so the proxy never throws an undeclared
                    // checked exception.
                    Class[] exceptions = method.getExceptionTypes();
                    if (exceptions != null) {
                        for (Class cls : exceptions) {
                            if (cls.isAssignableFrom(type)) {
                                throw throwable;
                            }
                        }
                    }
                    throw new RuntimeException(throwable);
                }
            }

            // For a stateful factory the caller gets a new proxy of the method's return type that
            // shares this handler, and with it the same session id, rather than the raw result.
            if (ProxyUtils.isStatefulFactory(method.getDeclaringClass())) {
                if (getLogger().isDebugEnabled())
                    getLogger().debug("Result is:" + result.getResult());
                return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{method.getReturnType()}, this);
            } else {
                return result.getResult();
            }
        }
        // A null result, as for a void call, yields null.
        return null;

    }

    /**
     * Check connection.
     *
     * @param httpStatusCode the HTTP status code
     * @param errorMsg       the error msg
     * @param invocationInfo the invocation info
     *
     * @return true, if successful
     *
     * @throws Exception the exception
     */
    protected boolean checkConnection(int httpStatusCode, String errorMsg,
                                      InvocationInfo invocationInfo) throws Exception {
        // Any status other than 200 counts as a failed connection and raises ConnectException; the
        // method never returns false.
        if (httpStatusCode != HttpURLConnection.HTTP_OK) {
            StringBuilder  sb = new StringBuilder();
            sb.append(" HTTP status is : ");
            sb.append(httpStatusCode);
            sb.append(" Unable to use remote proxied object on ");
            sb.append(" remote object is : ");
            sb.append(invocationInfo.getDeclaringClass().getName());
            sb.append(MessageFormat.format(" connectionProperties are : {0}", connectionProperties.toString()));
            sb.append(" ErrorMsg is  : ");
            sb.append(errorMsg);
            throw new ConnectException(sb.toString());
        }
        return true;
    }


    public String getUniqueSessionID() {
        return uniqueSessionID;
    }

    public void setUniqueSessionID(String uniqueSessionID) {
        this.uniqueSessionID = uniqueSessionID;
    }

    /**
     * Throws an IllegalStateException if the proxied object was already disposed.
     */
    protected void checkIfDisposed() throws IllegalStateException {
        if (isDisposed) {
            throw new IllegalStateException("Proxied Object was already disposed. ");
        }
    }

    /**
     * disposeProxy tells the server (reflected by RemoteProxyCleaner) that there is no need to hold the proxied object
     * on the server side.
     * This method would be called also by the garbage collector using the finalizerGuardian below.
     *
     * @return a string indicating the id of the session that was cleared (it can be an empty string)
     */
    String disposeProxy() {
        // Returns "" when already disposed, and also when the cleanup call fails.
        Object ret = "";
        if (isDisposed) {
            return ret.toString();
        }

        // The id is kept before the reset so the server is told which session to clean, while the
        // handler itself no longer carries a usable id afterwards.
        String keepIdBeforeReset = getUniqueSessionID();
        setUniqueSessionID("uniqueSessionID was reset by the client side finalize method");

        try {
            ret = invoke(null, RemoteProxyCleaner.class.getMethod("cleanProxyFromSession", String.class), new Object[]{keepIdBeforeReset});
        } catch (Throwable throwable) {
            // Errors are logged and not rethrown, because this also runs from finalize, where a
            // thrown exception would be lost.
            getLogger().error(throwable);
        } finally {
            // Set in finally so a failed cleanup is never retried on a later call or by the
            // finalizer.
            isDisposed = true;  // marked as disposed in any case
        }
        return ret.toString();
    }

    // The point of this final empty object is only to have its finalize method overridden
    // so it can disconnect the proxied object from the server side
    private final Object finalizerGuardian = new Object() {

        @Override
        protected void finalize() throws Throwable {
            disposeProxy();
        }
    };

}
