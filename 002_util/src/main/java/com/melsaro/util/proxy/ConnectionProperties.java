package com.melsaro.util.proxy;

import com.hp.platform.annotations.PlatformAPI;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * This class encapsulates connection properties needed in order to connect to a network service.
 */
public class ConnectionProperties implements Cloneable {
    public static Logger logger = LogManager.getLogger(ConnectionProperties.class);

    private Protocol protocol;
    private String host;
    private int port;
    private String path;
    private String cookies;
    private URI keyStorePath;
    private URI trustStorePath;
    private String keyStoreUnlockPassword;
    private String keyRecoverPassword;
    private String trustStorePassword;
    private String basicAuthUser = null;
    private String basicAuthPass = null;
    Proxy myProxy = Proxy.NO_PROXY;
    String proxyUsername = null;
    String proxyPassword = null;
    /**
     * Self-signed certificates are trusted only when turned on.
     */
    private boolean trustingSelfSignedCertificates = false;
    private boolean runningInBrowserMode = false;
    private Map<String, String> headersMap = new HashMap<String, String>();

    /**
     * Instantiates a new connection properties object.
     *
     * @param protocol the protocol
     * @param host     the host
     * @param port     the port
     * @param path     the path
     * @param cookies  the cookies
     */
    public ConnectionProperties(Protocol protocol, String host, int port, String path, String cookies) {
        this(protocol, host, port, path, cookies, null, null, null, null, null);
    }

    /**
     * Instantiates a new connection properties object.
     *
     * @param protocol                the protocol
     * @param host                    the host
     * @param port                    the port
     * @param path                    the path
     * @param cookies                 the cookies
     * @param keyStorePath            the key store path
     * @param trustStorePath          the trust store path
     * @param keyStoreUnlockPassword  the password
     * @param keyRecoverPassword      the key recover password
     * @param trustStoreUnlockPassword the trust store password
     */
    public ConnectionProperties(Protocol protocol, String host, int port, String path,
                                String cookies, URI keyStorePath, URI trustStorePath, String keyStoreUnlockPassword, String keyRecoverPassword, String trustStoreUnlockPassword) {
        this.host = host;
        this.port = port;
        this.protocol = protocol;
        this.path = path;
        this.cookies = cookies;
        this.keyStorePath = keyStorePath;
        this.trustStorePath = trustStorePath;
        this.keyStoreUnlockPassword = keyStoreUnlockPassword;
        this.keyRecoverPassword = keyRecoverPassword;
        this.trustStorePassword = trustStoreUnlockPassword;
        // Runs last so the proxy lookup sees every URL part already set.
        setProxyConfiguration();
    }

    /**
     * Convenient constructor.
     *
     * @param url - URL of the remote object.
     */
    @Deprecated
    public ConnectionProperties(URL url, String sessionId) {
        // The query is appended after "?" when the URL has one.
        this(Protocol.valueOf(url.getProtocol().trim().toUpperCase()), url.getHost(),
                url.getPort(), url.getPath() + (url.getQuery() == null ? "" : "?" + url.getQuery()), null);
        setSessionId(sessionId);
    }

    /**
     * Convenient constructor.
     *
     * @param host      - Remote Proxy Host
     * @param port      - Remote Proxy Port
     * @param protocol  - Protocol of the connection
     * @param targetUrl - Target URL of the remote object
     */
    @Deprecated
    public ConnectionProperties(String host, int port, Protocol protocol, String targetUrl, String sessionId) {
        this(protocol, host, port, targetUrl, null);
        setSessionId(sessionId);
    }


    /**
     * Gets the cookies.
     *
     * @return the cookies
     */
    @PlatformAPI
    public String getCookies() {
        return cookies;
    }

    /**
     * Sets the cookies.
     *
     * @param cookies the cookies
     *
     * @return the connection properties
     */
    @PlatformAPI
    public ConnectionProperties setCookies(String cookies) {
        this.cookies = cookies;
        return this;
    }

    /**
     * Gets the host.
     *
     * @return the host
     */
    @PlatformAPI
    public String getHost() {
        return host;
    }

    /**
     * Sets the host.
     *
     * @param host the host
     *
     * @return ConnectionProperties
     */
    @PlatformAPI
    public ConnectionProperties setHost(String host) {
        this.host = host;
        // Changing a URL part looks the proxy up again; see setProxyConfiguration.
        setProxyConfiguration();
        return this;
    }

    /**
     * Gets the port.
     *
     * @return the port
     */
    @PlatformAPI
    public int getPort() {
        return port;
    }

    /**
     * Sets the port.
     *
     * @param port the port
     *
     * @return ConnectionProperties
     */
    @PlatformAPI
    public ConnectionProperties setPort(int port) {
        this.port = port;
        setProxyConfiguration();
        return this;
    }

    /**
     * Gets the protocol.
     *
     * @return the protocol
     */
    @PlatformAPI
    public Protocol getProtocol() {
        return protocol;
    }

    /**
     * Sets the protocol.
     *
     * @param protocol the protocol
     *
     * @return ConnectionProperties
     */
    @PlatformAPI
    public ConnectionProperties setProtocol(Protocol protocol) {
        this.protocol = protocol;
        setProxyConfiguration();
        return this;
    }

    /**
     * Gets the session id.
     *
     * @return the session id
     */
    public String getSessionId() {
        return getCookieByKey("JSESSIONID");
    }

    /**
     * Sets the session id.
     *
     * @param sessionId the session id
     *
     * @return ConnectionProperties
     */
    @PlatformAPI
    public ConnectionProperties setSessionId(String sessionId) {
        // The session id is kept in the cookie string under JSESSIONID, so getSessionId reads it
        // from there.
        setCookieByKey("JSESSIONID=", sessionId);
        return this;
    }

    /**
     * Gets the path.
     *
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * Sets the path.
     *
     * @param path the path
     *
     * @return the connection properties
     */
    @PlatformAPI
    public ConnectionProperties setPath(String path) {
        this.path = path;
        setProxyConfiguration();
        return this;
    }


    public URI getKeyStorePath() {
        return keyStorePath;
    }

    @PlatformAPI
    public void setKeyStorePath(URI keyStorePath) {
        this.keyStorePath = keyStorePath;
    }

    public URI getTrustStorePath() {
        return trustStorePath;
    }

    @PlatformAPI
    public void setTrustStorePath(URI trustStorePath) {
        this.trustStorePath = trustStorePath;
    }

    public String getKeyStoreUnlockPassword() {
        return keyStoreUnlockPassword;
    }

    @PlatformAPI
    public void setKeyStoreUnlockPassword(String keyStoreUnlockPassword) {
        this.keyStoreUnlockPassword = keyStoreUnlockPassword;
    }

    public String getKeyRecoverPassword() {
        return keyRecoverPassword;
    }

    @PlatformAPI
    public void setKeyRecoverPassword(String keyRecoverPassword) {
        this.keyRecoverPassword = keyRecoverPassword;
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    @PlatformAPI
    public void setTrustStorePassword(String trustStorePassword) {
        this.trustStorePassword = trustStorePassword;
    }

    /**
     * searches cookie string for value by key
     *
     * @param key cookie key string. adds '=' is missing
     *
     * @return cookie value or empty ('') string if key is not found
     */
    public String getCookieByKey(String key) {
        String ret = "";
        if (cookies == null) {
            return ret;
        }
        // The "=" is added so a key cannot match the start of a longer key, for example "ID"
        // inside "IDX=".
        if (!key.endsWith("="))
            key += "=";    // adds '=' if needed . we do it so we won't accidentally  find a longer key of the same value
        // Keys match case-insensitively, but the value comes from the original string so its case
        // is kept; this works because the upper-cased string has the same indexes.
        String cookiesUC = cookies.toUpperCase();
        String keyUC = key.toUpperCase();
        // Matching is by substring, so a key can also be found at the end of a longer key such as
        // "XJSESSIONID=".
        if (cookiesUC.indexOf(keyUC) < 0) {
            return ret;
        }
        // Example: for cookies "a=1;JSESSIONID=xy;b=2" and key JSESSIONID, start is 15 and end is
        // 17, giving "xy".
        int start = cookiesUC.indexOf(keyUC) + key.length();
        int end = cookiesUC.indexOf(";", start);
        // If no ";" follows, the value runs to the end of the string.
        if (end >= start)
            ret = cookies.substring(start, end);
        else
            ret = cookies.substring(start);
        return ret;
    }

    /**
     * updated existing cookie value or adds a new cookie
     * if key is empty string or null it doesn't change cookie string at all
     */
    public ConnectionProperties setCookieByKey(String key, String value) {
        // A null or empty key leaves the cookies unchanged.
        if (key == null || key.length() < 1)
            return this;
        if (!key.endsWith("="))
            key += "=";

        // Each cookie written here ends with ";" so the next one can be appended directly.
        if (cookies == null) {      // if there were no cookies at all - just add the cookie
            cookies = key + value + ";";
            return this;
        }

        String cookiesUC = cookies.toUpperCase();
        String keyUC = key.toUpperCase();
        if (cookiesUC.indexOf(keyUC) < 0) {        // if there were no such a cookie to update - just add it to the end of the cookie string
            // A separator is added first only when the existing string lacks one, so the pairs
            // stay apart.
            if (cookies.length() > 0 && !cookies.endsWith(";"))
                cookies += ";";
            cookies += key + value + ";";
            return this;
        }
        // Only the value is replaced; the key, its original case and the text after the next ";"
        // are kept.
        int start = cookiesUC.indexOf(keyUC) + key.length();      // this is the index from where we starts appending the new value
        StringBuilder sb = new StringBuilder(cookies.substring(0, start));
        sb.append(value);
        int end = cookiesUC.indexOf(";", start);
        // Without a following ";" the old value ran to the end, so nothing is appended after the
        // new value.
        if (end > 0)      // this is the index from where we need to append the rest of the cookie
            sb.append(cookies.substring(end));
        cookies = sb.toString();
        return this;
    }

    /**
     * updates an existing or adds a new cookie in the cookie string. the cookie string is a string containing "(key=value;)*"
     *
     * @param setCookieString - http format string of the cookie. if it doesn't contain '=' or ';' the string is not recognized
     * if it contains only ';' the string would be ignored as if it were empty.
     */
    public void setCookieString(String setCookieString) {
        if (setCookieString != null && setCookieString.length() > 0) {
            int startFrom = 0;
            // Each pass reads one key=value pair and then moves past its ";"; the key is taken
            // from startFrom exactly as written, so a space after a ";" becomes part of the next
            // key.
            while (startFrom < setCookieString.length()) {
                int begin = setCookieString.indexOf("=", startFrom);
                int end = setCookieString.indexOf(";", begin);
                if (end < 0)
                    end = setCookieString.length();
                // An "=" at index 0 or none at all ends parsing, so a string starting with "=" is
                // ignored.
                if (begin > 0) {
                    String newCookieKey = setCookieString.substring(startFrom, begin);
                    String newCookieValue = setCookieString.substring(begin + 1, end);
                    setCookieByKey(newCookieKey, newCookieValue);
                    startFrom = end + 1;
                } else
                    startFrom = setCookieString.length();
            }
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    public ConnectionProperties clone() throws CloneNotSupportedException {
        // The copy gets its own headers map; the Proxy is shared with it.
        ConnectionProperties copy = (ConnectionProperties) super.clone();
        copy.headersMap = new HashMap<String, String>(headersMap);
        return copy;
    }

    public URL toUrl() {
        try {
            // Returns null when the URL cannot be built, so callers must handle null.
            return new URL(getProtocol().toString(), getHost(), getPort(),
                    getPath());
        } catch (MalformedURLException e) {
            if (logger.isDebugEnabled()) logger.debug(e);
        }
        return null;
    }

    public String getBasicAuthUser() {
        return basicAuthUser;
    }

    @PlatformAPI
    public ConnectionProperties setBasicAuthUser(String s) {
        this.basicAuthUser = s;
        return this;
    }

    public String getBasicAuthPass() {
        return basicAuthPass;
    }

    @PlatformAPI
    public ConnectionProperties setBasicAuthPass(String s) {
        this.basicAuthPass = s;
        return this;
    }

    public ConnectionProperties setBasicAuthCredentials(String authString) {
        // The input must be longer than the six characters of a prefix such as "Basic "; those
        // characters are dropped and the remainder is Base64-decoded.
        if (authString == null || authString.length() < 6)
            return this;

        try {
            String enString = authString.substring(6);
            String decString = new String(Base64.decodeBase64(enString.getBytes()));

            // The user is everything before the first ":", so the password may contain colons;
            // with no colon, substring fails, and that failure is only logged, leaving the
            // credentials as they were.
            int idx = decString.indexOf(":");
            String uid = decString.substring(0, idx);
            String pwd = decString.substring(idx + 1);

            setBasicAuthUser(uid);
            setBasicAuthPass(pwd);
        } catch (Exception e) {
            if (logger.isDebugEnabled()) logger.debug(e);
        }

        return this;
    }

    // region Proxy Connection Handling Methods

    /**
     * returns the hostname of the proxy to use.
     */
    public String getProxyHost() {
        // NO_PROXY has a null address, which gives a null host here and port -1 below.
        return myProxy.address() == null ? null : ((InetSocketAddress) myProxy.address()).getHostName();
    }

    /**
     * getProxyPort returns the port of the proxy to use.
     */
    public int getProxyPort() {
        return myProxy.address() == null ? -1 : ((InetSocketAddress) myProxy.address()).getPort();
    }

    /**
     * Sets the proxy to use.
     */
    @PlatformAPI
    public void setProxy(Proxy proxy) {
        this.myProxy = proxy;
    }

    public Proxy getProxy() {
        return myProxy;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    @PlatformAPI
    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    @PlatformAPI
    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    private ConnectionProperties setProxyConfiguration() {
        // only look up a proxy once all parts of the URL are set
        if (protocol != null
                && host != null
                && port >= -1 // -1: the protocol's default port
                && path != null) {

            try {
                // Only the first proxy the default ProxySelector offers is used, and a DIRECT
                // answer never replaces a proxy that was already set.
                Proxy p = ProxySelector.getDefault().select(toUrl().toURI()).iterator().next();
                if (!p.equals(Proxy.NO_PROXY)) {
                    setProxy(p);
                }
            } catch (Exception e) {
                if (logger.isDebugEnabled()) logger.debug(e);
            }
        }
        return this;
    }

    public boolean hasProxySettings() {
        return !myProxy.equals(Proxy.NO_PROXY);
    }

    public boolean isTrustingSelfSignedCertificates() {
        return trustingSelfSignedCertificates;
    }

    public void setTrustingSelfSignedCertificates(boolean trustingSelfSignedCertificates) {
        this.trustingSelfSignedCertificates = trustingSelfSignedCertificates;
    }

    public boolean isRunningInBrowserMode() {
        return runningInBrowserMode;
    }

    public void setRunningInBrowserMode(boolean runningInBrowserMode) {
        this.runningInBrowserMode = runningInBrowserMode;
    }

    public void addEntryToHeadersMap(String key, String value) {
        headersMap.put(key, value);
    }

    public Set<String> getHeaderMapKeySet() {
        return headersMap.keySet();
    }

    public String getHeaderValue(String key) {
        return headersMap.get(key);
    }

    // endregion

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality covers connection and key-store fields only, so credentials, the proxy, flags
        // and headers do not affect it.
        if (o == null || getClass() != o.getClass()) return false;

        ConnectionProperties that = (ConnectionProperties) o;

        if (port != that.port) return false;
        if (cookies != null ? !cookies.equals(that.cookies) : that.cookies != null) return false;
        if (host != null ? !host.equals(that.host) : that.host != null) return false;
        if (path != null ? !path.equals(that.path) : that.path != null) return false;
        if (keyStorePath != null ? !keyStorePath.equals(that.keyStorePath) : that.keyStorePath != null) return false;
        if (trustStorePath != null ? !trustStorePath.equals(that.trustStorePath) : that.trustStorePath != null)
            return false;
        if (keyStoreUnlockPassword != null ? !keyStoreUnlockPassword.equals(that.keyStoreUnlockPassword) : that.keyStoreUnlockPassword != null)
            return false;
        if (trustStorePassword != null ? !trustStorePassword.equals(that.trustStorePassword) : that.trustStorePassword != null)
            return false;
        if (keyRecoverPassword != null ? !keyRecoverPassword.equals(that.keyRecoverPassword) : that.keyRecoverPassword != null)
            return false;
        return protocol == that.protocol;

    }

    @Override
    public int hashCode() {
        // Only a subset of the fields that equals compares is used, so equal objects still get
        // equal hashes.
        int result = protocol != null ? protocol.hashCode() : 0;
        result = 31 * result + (host != null ? host.hashCode() : 0);
        result = 31 * result + port;
        result = 31 * result + (path != null ? path.hashCode() : 0);
        result = 31 * result + (cookies != null ? cookies.hashCode() : 0);
        result = 31 * result + (keyStoreUnlockPassword != null ? keyStoreUnlockPassword.hashCode() : 0);
        return result;
    }

    /**
     * returns a string with a human readable format of this ConnectionProperties.
     * The returned string starts with a line separator; passwords are masked.
     */
    @Override
    @PlatformAPI
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(System.getProperty("line.separator"))
                .append(" ConnectionProperties are:");

        sb.append(" Protocol:");
        sb.append(getProtocol());

        sb.append(" Host:");
        sb.append(getHost());

        sb.append(" Path:").append(getPath());
        sb.append(" Port:").append(getPort());

        sb.append(" cookies:");
        sb.append(getCookies());

        sb.append(" Basic Authentication:");
        sb.append(" user:").append(getBasicAuthUser());
        // Each character becomes "*", so the length is visible but not the value; the basic-auth
        // user name is printed as it is.
        sb.append(" pass:").append(getBasicAuthPass() == null ? "NULL" : getBasicAuthPass().replaceAll(".", "*"));

        sb.append(" Proxy server Configuration is :").append(myProxy);
        sb.append(" ProxyUsername:").append(getProxyUsername());
        sb.append(" ProxyPassword:").append(getProxyPassword() == null ? "NULL" : getProxyPassword().replaceAll(".", "*"));

        sb.append(" TrustingSelfSignedCertificates:").append(isTrustingSelfSignedCertificates());

        sb.append(" runningInBrowserMode:").append(isRunningInBrowserMode());

        sb.append(" KeyStorePath").append(getKeyStorePath() == null ? "NULL" : getKeyStorePath());
        sb.append(" TrustStorePath").append(getTrustStorePath() == null ? "NULL" : getTrustStorePath());
        sb.append(" KeyStoreUnlockPassword").append(getKeyStoreUnlockPassword() == null ? "NULL" : getKeyStoreUnlockPassword().replaceAll(".", "*"));
        sb.append(" KeyRecoverPassword").append(getKeyRecoverPassword() == null ? "NULL" : getKeyRecoverPassword().replaceAll(".", "*"));
        sb.append(" TrustStoreUnlockPassword").append(getTrustStorePassword() == null ? "NULL" : getTrustStorePassword().replaceAll(".", "*"));

        return sb.toString();
    }


}
