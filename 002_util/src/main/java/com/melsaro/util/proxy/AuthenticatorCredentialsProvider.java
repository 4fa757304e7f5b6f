/*
 * Supplies user name and password pairs to commons-httpclient when a server or proxy answers with
 * a Basic challenge. getCredentials asks lookUpCredentials for a pair, which prefers the proxy or
 * basic-auth values configured in ConnectionProperties and otherwise asks the default
 * java.net.Authenticator. getCredentials then checks the pair against the last one handed out for
 * the same kind of challenge, so a pair that was just rejected is not offered again. Server and
 * proxy challenges are tracked apart, and a scheme other than Basic makes the lookup throw.
 */
package com.melsaro.util.proxy;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.UnknownHostException;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.BasicScheme;
import org.apache.commons.httpclient.auth.CredentialsNotAvailableException;
import org.apache.commons.httpclient.auth.CredentialsProvider;

/**
 * Handles the simplest authentication scheme: Basic Authentication.
 */
public class AuthenticatorCredentialsProvider implements CredentialsProvider {
    private ConnectionProperties connectionProperties;
    // The pairs last handed out for a server and for a proxy challenge. httpclient asks again only
    // after the pair it was given failed, and retries for as long as a pair comes back.
    private Credentials lastServerCredentials;
    private Credentials lastProxyCredentials;

    public AuthenticatorCredentialsProvider(ConnectionProperties aConnectionProperties) {
        this.connectionProperties = aConnectionProperties;
    }

    /*
     * (non-Javadoc)
     * @see org.apache.commons.httpclient.auth.CredentialsProvider#getCredentials(org.apache.commons.httpclient.auth.AuthScheme,
     *      java.lang.String, int, boolean)
     */
    public Credentials getCredentials(AuthScheme scheme, String host, int port, boolean proxy)
        throws CredentialsNotAvailableException {
        // Example: the first server challenge gets the configured pair and stores it. The second
        // challenge looks up the same pair, equals matches it, and null is returned.
        Credentials credentials = lookUpCredentials(scheme, host, port, proxy);
        // Asked again for the pair given last: that pair failed, so null ends the retries.
        if (credentials != null && credentials.equals(proxy ? lastProxyCredentials : lastServerCredentials))
            return null;
        // A null result is stored too, which clears the remembered pair for that kind.
        if (proxy)
            lastProxyCredentials = credentials;
        else
            lastServerCredentials = credentials;
        return credentials;
    }

    private Credentials lookUpCredentials(AuthScheme scheme, String host, int port, boolean proxy)
        throws CredentialsNotAvailableException {
        // With no scheme there is nothing to answer, so null is returned without asking anyone.
        if (scheme == null)
            return null;
        if (!(scheme instanceof BasicScheme)) {
            // authentication scheme is not supported
            throw new CredentialsNotAvailableException("Unsupported authentication scheme: "
                + scheme.getSchemeName() + "isProxy=" + proxy);
        }

        // Configured values win over the Authenticator: a proxy challenge uses the proxy pair, and
        // a server challenge uses the basic-auth pair.
        if (proxy) {
            if (hasProxyCredentials()) {
                return new UsernamePasswordCredentials(connectionProperties.getProxyUsername(), connectionProperties.getProxyPassword());
            }
        }
        else {
            if (hasBasicCredentials()) {
                return new UsernamePasswordCredentials(connectionProperties.getBasicAuthUser(), connectionProperties.getBasicAuthPass());
            }
        }
        // Reached when the matching configured pair is missing or blank. Resolving the host can
        // fail, and that failure is rethrown at 360.
        try {
            // no configured credentials - ask the default Authenticator
            PasswordAuthentication pa = Authenticator.requestPasswordAuthentication(host, InetAddress.getByName(host),
                port, getConnectionProperties().getProtocol().name(), scheme.getRealm(), scheme
                    .getSchemeName(), getConnectionProperties().toUrl(),
                proxy ? Authenticator.RequestorType.PROXY : Authenticator.RequestorType.SERVER);
            // The Authenticator gives null when none is installed or no answer is given, and that
            // ends the attempt.
            if (pa == null) {
                return null;
            }
            return new UsernamePasswordCredentials(pa.getUserName(), String.valueOf(pa
                .getPassword()));
        }
        catch (UnknownHostException e) {
            throw new CredentialsNotAvailableException("Hostname cannot be resolved to IP address.",
                e);
        }

    }

    /**
     * A null, empty or whitespace-only user or password counts as absent, and so do null
     * properties.
     */
    private boolean hasBasicCredentials() {
        return this.connectionProperties == null ? false : (this.getConnectionProperties().getBasicAuthUser() != null
            && getConnectionProperties().getBasicAuthPass() != null
            && !getConnectionProperties().getBasicAuthUser().trim().equals("") && !getConnectionProperties()
            .getBasicAuthPass().trim().equals(""));
    }

    private boolean hasProxyCredentials() {
        return connectionProperties == null ? false:( getConnectionProperties().getProxyUsername() != null
            && getConnectionProperties().getProxyPassword() != null
            && !getConnectionProperties().getProxyUsername().trim().equals("") && !getConnectionProperties()
            .getProxyPassword().trim().equals(""));
    }

    public ConnectionProperties getConnectionProperties() {
        return connectionProperties;
    }

    /**
     * Later lookups read the new properties, while the remembered last pairs are kept.
     */
    public void setConnectionProperties(ConnectionProperties aConnectionProperties) {
        this.connectionProperties = aConnectionProperties;
    }
}
