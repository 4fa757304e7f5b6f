package com.melsaro.util.proxy;

import javax.net.ssl.HttpsURLConnection;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * handler that invokes a call to the peer object via a <code>java.net.HttpURLConnection</code> object.
 */
@Deprecated
public class UrlConnectionBasedInvocationHandler extends AbstractInvocationHandler {

    public static Logger logger = LogManager.getLogger(UrlConnectionBasedInvocationHandler.class);

    private static final String HTTPS_PROTOCOL = "https";

    private static final String SSL_TYPE = "TLS";

    private static final String CERT_TYPE = "SunX509";

    // Default keystore format.
    private static final String KEYSTORE_FORMAT = "JKS";

    private static final String SERVER_AUTH_HEADER = "Authorization";

    private static final String PROXY_AUTH_HEADER = "Proxy-Authorization";

    protected UrlConnectionBasedInvocationHandler(ConnectionProperties cp) {
        super(cp);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        // toString is answered locally and before the disposal check, so logging or printing the
        // proxy never makes a remote call and still works after disposal.
        if (method.getName().trim().equals("toString")) {
            return toString();
        }
        this.checkIfDisposed();

        InvocationInfo invocationInfo = new InvocationInfo(method, args);
        InvocationResult result = null;
        ObjectOutputStream oos = null;
        ObjectInputStream ois = null;
        HttpURLConnection connection = null;
        // The session ID travels inside every serialized call.
        invocationInfo.setUniqueSessionID(this.uniqueSessionID);

        URL url = new URL(this.connectionProperties.getProtocol().toString(), connectionProperties.getHost(), connectionProperties
                .getPort(), connectionProperties.getPath());

        try {
            // The connection is opened through the configured proxy.
            connection = (HttpURLConnection) url.openConnection(connectionProperties.getProxy());
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            //This condition never valid for HttpProtocol
            addClientSideCertificatesData(connection, connectionProperties);

            // Setting cookies for next request
            this.setCookiesToConnection(connection);
            connection.setRequestProperty("Content-type", "application/octet-stream");
            // Sets proxy server authentication parameters.
            setBasicAuthenticationCredentials(connection, PROXY_AUTH_HEADER, connectionProperties.getProxyUsername(),
                    connectionProperties.getProxyPassword());

            // Sets default server authentication parameters.
            setBasicAuthenticationCredentials(connection, SERVER_AUTH_HEADER, connectionProperties.getBasicAuthUser(),
                    connectionProperties.getBasicAuthPass());
            // Every request header must be set above this point, because HttpURLConnection rejects
            // header changes once it is connected.
            connection.connect();

            oos = new ObjectOutputStream(connection.getOutputStream());
            oos.writeObject(invocationInfo);
            // Closing the stream completes the request body before the response status is read.
            oos.close();
            // The status is checked before any cookies are taken and before the reply body is
            // deserialized.
            checkConnection(connection.getResponseCode(), connection.getResponseMessage(), invocationInfo);

            // Catching cookies for next request
            this.getCookiesFromConnection(connection);

            ois = new ObjectInputStream(connection.getInputStream());
            // A reply of another type throws ClassCastException, which the catch below turns into
            // a failed result.
            result = (InvocationResult) ois.readObject();
            ois.close();
        } catch (Exception e) {
            // Any failure is wrapped into a result instead of thrown here, so handleResult sees it
            // the same way as a server reply.
            result = new InvocationResult(null, e);
            logger.error(e);
        } finally {
            // Closing again here covers paths where an exception came before the explicit close
            // above.
            if (oos != null) {
                try {
                    oos.close();
                } catch (Exception ex) {
                    logger.error("Failed to close output stream to server.", ex);
                }
            }
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception ex) {
                    logger.error("Failed to close input stream to server.", ex);
                } // end of try-catch
            }

            if (connection != null) {
                try {
                    // The connection is released on every path, whether the call succeeded or
                    // failed.
                    connection.disconnect();
                } catch (Exception ex) {
                    logger.error(ex);
                }
            }
        }

        return handleResult(result, method);
    }

    /**
     * It method will add client side certificate (if necessary).
     *
     * @param connection connection
     * @param cp         connection properties
     */
    private void addClientSideCertificatesData(HttpURLConnection connection, ConnectionProperties cp) {
        // The listed properties are not want required, but they are must present imply the client side certificates are must be used.
        if (!HTTPS_PROTOCOL.equalsIgnoreCase(cp.getProtocol().toString()) || cp.getKeyStorePath() == null || cp.getTrustStorePath() == null) {
            // Client certificates apply only to https with both store paths set; otherwise the
            // connection keeps its default SSL setup.
            return;
        }

        // Again all of the listed properties must be present imply an invalid settings.
        if (cp.getKeyStoreUnlockPassword() == null || cp.getTrustStorePassword() == null || cp.getKeyRecoverPassword() == null){
            // The keystore unlock, truststore and key recovery passwords are all needed; if any is
            // missing, nothing is changed.
            logger.error("One of the required keystore passwords is null. Client side certificates were not set.");
            return;
        }

        SSLSocketFactory sslSocketFactory = prepareSSLContextFactory(cp);
        if (sslSocketFactory == null) {
            logger.error("Failed to set SSLSocketFactory to impl of HttpsURLConnection " + connection.getClass().getName());
            return;
        }

        // Only HttpsURLConnection accepts a socket factory.
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
        } else {
            logger.error("Failed to set SSLSocketFactory to impl of HttpsURLConnection " + connection.getClass().getName());
        }
    }


    /**
     * Builds an SSL socket factory from the configured key and trust stores, falling back to a
     * default TLS context if that fails.
     * @param cp required to get key stuff
     * @return SSL socket factory.
     */
    private SSLSocketFactory prepareSSLContextFactory(ConnectionProperties cp) {
        SSLSocketFactory factory = null;
        try {
            SSLContext ctx;
            // If any store step fails, the factory comes from a TLS context initialised with
            // nulls, so the default key and trust managers apply instead of the configured stores.
            try {
                ctx = SSLContext.getInstance(SSL_TYPE);
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(CERT_TYPE);
                KeyStore ks = KeyStore.getInstance(KEYSTORE_FORMAT);
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(CERT_TYPE);
                KeyStore ts = KeyStore.getInstance(KEYSTORE_FORMAT);

                URL ksPath = cp.getKeyStorePath().toURL();
                URL tsPath = cp.getTrustStorePath().toURL();
                InputStream ksis = null;
                InputStream tsis = null;
                try {
                    ksis = ksPath.openStream();
                    // Both streams are closed in the finally block below, even when the second
                    // open or either load fails.
                    tsis = tsPath.openStream();
                    ks.load(ksis, cp.getKeyStoreUnlockPassword().toCharArray());
                    ts.load(tsis, cp.getTrustStorePassword().toCharArray());

                } finally {
                    if (ksis != null)
                        ksis.close();
                    if (tsis != null)
                        tsis.close();
                }

                // The key recovery password unlocks the private keys and may differ from the store
                // unlock password.
                kmf.init(ks, cp.getKeyRecoverPassword().toCharArray());
                tmf.init(ts);
                ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
                factory = ctx.getSocketFactory();
            } catch (Exception e) {
                logger.error("[prepareSSLContextFactory] Error", e);
                logger.error("[prepareSSLContextFactory] trying to use fallback");
                ctx = SSLContext.getInstance(SSL_TYPE);
                ctx.init(null, null, null);
                factory = ctx.getSocketFactory();
            }
        } catch (Exception e) {
            // This is reached only if the fallback also fails; null is then returned, and the
            // caller logs it and leaves the connection unchanged.
            logger.error("[prepareSSLContextFactory] Error", e);
        }

        return factory;
    }

    /**
     * Sets cookies string as a property to be sent within the request.
     *
     * @param connection connection to set the cookie string in.
     */
    @SuppressWarnings({"MethodParameterOfConcreteClass"})
    private void setCookiesToConnection(HttpURLConnection connection) {
        // The whole cookie string held by the connection properties is sent unchanged.
        connection.setRequestProperty("Cookie", this.getConnectionProperties().getCookies());
    }

    /**
     * Retrieving cookies from previous response and install to the session.
     *
     * @param connection connection to use
     */
    @SuppressWarnings({"MethodParameterOfConcreteClass"})
    private void getCookiesFromConnection(HttpURLConnection connection) {
        // Cookie failures are logged and swallowed, so they never fail the call itself.
        try {
            List<String> setCookiesList = connection.getHeaderFields().get("Set-Cookie");
            if (setCookiesList != null) {
                for (String setCookieString : setCookiesList) {
                    // Each Set-Cookie header is passed on separately.
                    this.getConnectionProperties().setCookieString(setCookieString);
                }
            }
        } catch (Throwable t) {
            //Escaping any failures here.
            logger.error("Failed to perform Set-Cookie header, connection properties: " + this.getConnectionProperties().toString(), t);
        }
    }

    /**
     * Sets basic authentication credentials.
     *
     * @param uc          connection
     * @param headerName  name of header param to use.
     * @param userName    user's name
     * @param password    password
     * @return true if the header was set
     */
    private boolean setBasicAuthenticationCredentials(HttpURLConnection uc, String headerName, String userName, String password) {
        // Both values must be non-null; otherwise no header is set and false is returned.
        if (userName != null && password != null) {
            // Both values are trimmed before encoding; for example, user "a" and password " b "
            // give "a:b", which is sent as "Basic YTpi".
            String encodedCredentials = new String(Base64.encodeBase64((userName.trim() + ":" + password.trim()).getBytes()));
            uc.setRequestProperty(headerName, "Basic " + encodedCredentials);
            return true;
        }
        return false;
    }

      @Override
    protected Logger getLogger() {
      return logger;
    }
}
