/*
 * Unit tests of ConnectionProperties: reading and writing cookies, proxy detection and decoding
 * basic-auth credentials. Each object is built by withCookies or the constructor with a loopback
 * host, and results are read back through the getters, so no connection is made. The cookie cases
 * fix the matching rules. A key matches only a whole key, case is ignored, a trailing '=' on the
 * key is allowed, and a missing key reads as the empty string.
 */
package com.melsaro.util.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class ConnectionPropertiesTest {

    private static ConnectionProperties withCookies(String cookies) {
        return new ConnectionProperties(Protocol.HTTP, "127.0.0.1", 8080, "/topaz/remoteProxy", cookies);
    }

    @Test
    void getCookieByKeyFindsTheValueOfTheWholeKeyIgnoringCase() {
        // 'IDX' comes before 'Id', so matching on a prefix of 'ID' would give 5; the expected 7
        // shows that only the whole key matches.
        ConnectionProperties cp = withCookies("IDX=5;Id=7;JSESSIONID=xy;last=end");
        assertEquals("7", cp.getCookieByKey("ID"));
        assertEquals("xy", cp.getCookieByKey("jsessionid="));
        assertEquals("end", cp.getCookieByKey("LAST"));
        assertEquals("", cp.getCookieByKey("missing"));
        // An empty value and a null cookie string both read as the empty string, not null.
        assertEquals("", withCookies("a=;b=2").getCookieByKey("a"));
        assertEquals("", withCookies(null).getCookieByKey("a"));
    }

    @Test
    void theSystemProxyIsFoundForAnAddressWithoutPort() {
        // ProxySelector.setDefault changes state for the whole JVM, so the system selector is
        // saved here and restored in finally.
        ProxySelector system = ProxySelector.getDefault();
        Proxy proxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("proxy.local", 3128));
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                return List.of(proxy);
            }

            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        try {
            // A port of -1 leaves the port out of the address; hasProxySettings must still ask the
            // installed selector, which offers proxy.local:3128 for any URI.
            assertTrue(new ConnectionProperties(Protocol.HTTP, "127.0.0.1", -1, "/topaz/remoteProxy", null).hasProxySettings());
        } finally {
            ProxySelector.setDefault(system);
        }
    }

    @Test
    void setCookieByKeyAddsOrReplacesOnlyTheValue() {
        assertEquals("k=v;", withCookies(null).setCookieByKey("k", "v").getCookies());
        // Appending to 'a=1' first adds the missing ';' separator, and a key given as 'b=' is
        // written without its extra '='.
        assertEquals("a=1;b=2;", withCookies("a=1").setCookieByKey("b=", "2").getCookies());
        // The key is matched ignoring case, but the stored spelling 'Sid' is kept and only the
        // value changes.
        assertEquals("Sid=2;b=2;", withCookies("Sid=1;b=2;").setCookieByKey("SID", "2").getCookies());
        assertEquals("a=1;b=3", withCookies("a=1;b=2").setCookieByKey("b", "3").getCookies());
        // An empty or null key is ignored and leaves the string as it was.
        assertEquals("a=1", withCookies("a=1").setCookieByKey("", "x").getCookies());
        assertEquals("a=1", withCookies("a=1").setCookieByKey(null, "x").getCookies());
    }

    @Test
    void setCookieStringReadsEachPairOfASetCookieHeader() {
        ConnectionProperties cp = withCookies("JSESSIONID=old;");
        // The whole Set-Cookie text, including '; Path=/', replaces the old JSESSIONID pair and
        // ends with a ';'.
        cp.setCookieString("JSESSIONID=abc; Path=/");
        assertEquals("JSESSIONID=abc; Path=/;", cp.getCookies());
        // A pair without a name, an empty string and null each leave the cookies unchanged.
        cp.setCookieString("=ignored");
        cp.setCookieString("");
        cp.setCookieString(null);
        assertEquals("JSESSIONID=abc; Path=/;", cp.getCookies());
    }

    @Test
    void setSessionIdIsReadBackAsTheJsessionidCookie() {
        ConnectionProperties cp = withCookies("a=1");
        // The session id is written as a JSESSIONID pair after a ';' added to 'a=1', and
        // setSessionId returns the object, so the calls can be chained.
        cp.setSessionId("s1");
        assertEquals("a=1;JSESSIONID=s1;", cp.getCookies());
        assertEquals("s2", cp.setSessionId("s2").getSessionId());
    }

    @Test
    void setBasicAuthCredentialsDecodesAnAuthorizationValue() {
        // The decoded text 'user:pa:ss' holds two colons, so it must be split at the first colon
        // only, which keeps 'pa:ss' whole.
        String encoded = Base64.getEncoder().encodeToString("user:pa:ss".getBytes(StandardCharsets.UTF_8));
        ConnectionProperties cp = withCookies(null).setBasicAuthCredentials("Basic " + encoded);
        assertEquals("user", cp.getBasicAuthUser());
        assertEquals("pa:ss", cp.getBasicAuthPass());

        String noColon = Base64.getEncoder().encodeToString("nocolon".getBytes(StandardCharsets.UTF_8));
        // Text without a colon, a bare 'Basic' and null are all ignored, so the earlier user and
        // password stay; on a fresh object, 'Basic' leaves the user null.
        cp.setBasicAuthCredentials("Basic " + noColon).setBasicAuthCredentials("Basic").setBasicAuthCredentials(null);
        assertEquals("user", cp.getBasicAuthUser());
        assertEquals("pa:ss", cp.getBasicAuthPass());
        assertNull(withCookies(null).setBasicAuthCredentials("Basic").getBasicAuthUser());
    }
}
