package com.melsaro.util.proxy;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melsaro.util.pingServer.PingServer;
import com.melsaro.util.session.HttpSessionClient;
import com.melsaro.util.session.HttpSessionClientFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.PasswordAuthentication;
import java.time.Duration;

import org.apache.commons.httpclient.auth.BasicScheme;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.server.StandInServer;

/** The 002 proxies against the stand-in server's remoteProxy endpoint. */
class RemoteProxyClientFactoryTest {
    static StandInServer server;

    public interface Store {
        String read(String name) throws IOException;

        void write(String name);
    }

    public static class StoreImpl implements Store {
        public String read(String name) throws IOException {
            throw new FileNotFoundException(name);
        }

        public void write(String name) {
        }
    }

    /** Answers Store.write with a checked exception that Store.write does not declare. */
    public static class UndeclaringStore {
        public String read(String name) {
            return "read " + name;
        }

        public void write(String name) throws Exception {
            throw new Exception("cannot write " + name);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        server = started(null);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static StandInServer started(String credentials) throws Exception {
        StandInServer s = new StandInServer(0, StandInServer.defaultJarDir(), credentials);
        s.start();
        return s;
    }

    static ConnectionProperties cp(StandInServer s, String path) {
        return new ConnectionProperties(Protocol.HTTP, "127.0.0.1", s.getPort(), path, "");
    }

    @Test
    void statefulFactoryGivesSessionProxiesSharingTheHandlersSessionUntilDisposed() {
        HttpSessionClient session = RemoteProxyClientFactory.createProxy2(cp(server, "/topaz/remoteProxy"),
                HttpSessionClientFactory.class).getHttpSession();
        session.setAttribute("k", "v");
        assertEquals("v", session.getAttribute("k"));
        String id = ((AbstractInvocationHandler) Proxy.getInvocationHandler(session)).getUniqueSessionID();
        assertEquals(id, session.getId());

        HttpSessionClient other = RemoteProxyClientFactory.createProxy2(cp(server, "/topaz/remoteProxy"),
                HttpSessionClientFactory.class).getHttpSession();
        assertNotEquals(id, other.getId());
        assertNull(other.getAttribute("k"));

        assertEquals(id, RemoteProxyClientFactory.disposeProxy(session));
        assertThrows(IllegalStateException.class, session::getId);
        assertEquals("", RemoteProxyClientFactory.disposeProxy(session));
        // a server's unchecked exception comes back as it is
        other.invalidate();
        assertThrows(IllegalStateException.class, other::getId);
    }

    @Test
    void declaredCheckedExceptionsAreRethrownAndUndeclaredOnesWrapped() {
        server.getRemoteProxy().register(Store.class, new StoreImpl());
        Store store = RemoteProxyClientFactory.createProxy(cp(server, "/topaz/remoteProxy"), Store.class);
        assertEquals("x", assertThrows(FileNotFoundException.class, () -> store.read("x")).getMessage());

        server.getRemoteProxy().register(Store.class, new UndeclaringStore());
        assertEquals("read y", assertDoesNotThrow(() -> store.read("y")));
        RuntimeException wrapped = assertThrows(RuntimeException.class, () -> store.write("y"));
        assertEquals("cannot write y", wrapped.getCause().getMessage());
    }

    @Test
    void testConnectionIsTrueFalseOrRaisesConnectExceptionOnANon200Answer() throws Exception {
        assertTrue(RemoteProxyClientFactory.testConnection(cp(server, "/topaz/remoteProxy")));
        // a page answers with 200 but no serialized result
        assertFalse(RemoteProxyClientFactory.testConnection(cp(server, "/index.html")));
        assertThrows(ConnectException.class, () -> RemoteProxyClientFactory.testConnection(cp(server, "/none")));
    }

    @Test
    void setCookieIsKeptAndSentWithTheNextCall() {
        ConnectionProperties cp = cp(server, "/topaz/remoteProxy");
        PingServer ping = RemoteProxyClientFactory.createProxy2(cp, PingServer.class);
        ping.ping();
        String session = cp.getCookieByKey("JSESSIONID");
        assertFalse(session.isEmpty());
        ping.ping();
        // the server sets a new cookie only on a call that came without one
        assertEquals(session, cp.getCookieByKey("JSESSIONID"));
    }

    @Test
    void basicCredentialsComeFromConnectionPropertiesOrTheDefaultAuthenticator() throws Exception {
        StandInServer guarded = started("demo:secret");
        StandInServer guarded2 = started("demo:secret");
        try {
            ConnectionProperties withCredentials = cp(guarded, "/topaz/remoteProxy").setBasicAuthUser("demo").setBasicAuthPass("secret");
            assertTrue(RemoteProxyClientFactory.testConnection(withCredentials));

            assertThrows(ConnectException.class, () -> RemoteProxyClientFactory.testConnection(cp(guarded2, "/topaz/remoteProxy")));
            // a handler made later with other credentials leaves an earlier one's as they were
            PingServer right = RemoteProxyClientFactory.createProxy2(cp(guarded, "/topaz/remoteProxy").setBasicAuthUser("demo").setBasicAuthPass("secret"), PingServer.class);
            RemoteProxyClientFactory.createProxy2(cp(guarded, "/topaz/remoteProxy").setBasicAuthUser("demo").setBasicAuthPass("wrong"), PingServer.class);
            assertDoesNotThrow(right::ping);
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication("demo", "secret".toCharArray());
                }
            });
            assertTrue(RemoteProxyClientFactory.testConnection(cp(guarded2, "/topaz/remoteProxy")));
        } finally {
            Authenticator.setDefault(null);
            guarded.stop();
            guarded2.stop();
        }
    }

    @Test
    void aRejectedPairIsNotGivenAgainSoWrongCredentialsEndInA401() throws Exception {
        StandInServer guarded = started("demo:secret");
        try {
            ConnectionProperties wrong = cp(guarded, "/topaz/remoteProxy").setBasicAuthUser("demo").setBasicAuthPass("wrong");
            ConnectException refused = assertTimeoutPreemptively(Duration.ofSeconds(20),
                    () -> assertThrows(ConnectException.class, () -> RemoteProxyClientFactory.testConnection(wrong)));
            assertTrue(refused.getMessage().contains("HTTP status is : 401"), refused.getMessage());
            assertTrue(guarded.getRequests().size() < 10, guarded.getRequests().toString());
        } finally {
            guarded.stop();
        }

        ConnectionProperties proxied = cp(server, "/topaz/remoteProxy");
        proxied.setProxyUsername("p");
        proxied.setProxyPassword("q");
        AuthenticatorCredentialsProvider provider = new AuthenticatorCredentialsProvider(proxied);
        assertEquals("p:q", provider.getCredentials(new BasicScheme(), "127.0.0.1", 1, true).toString());
        assertNull(provider.getCredentials(new BasicScheme(), "127.0.0.1", 1, true));
    }
}
