// Stand-in for a server's remoteProxy endpoint (see README, stubs/server): it runs the calls the
// 002 library's proxies send on its own small implementations of the 002 interfaces.
package stubs.server;

import com.melsaro.util.pingServer.PingServer;
import com.melsaro.util.proxy.InvocationInfo;
import com.melsaro.util.proxy.InvocationResult;
import com.melsaro.util.proxy.ProxyUtils;
import com.melsaro.util.session.HttpSessionClient;
import com.melsaro.util.session.HttpSessionClientFactory;
import com.melsaro.util.session.RemoteProxyCleaner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class RemoteProxyService {
    /** The object that answers each interface; HttpSessionClient calls go to the caller's session. */
    private final Map<Class<?>, Object> implementations = new ConcurrentHashMap<>();
    /** One session per unique session id of the calling proxy. */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger pings = new AtomicInteger();

    public RemoteProxyService() {
        register(PingServer.class, (PingServer) () -> System.out.println("ping " + pings.incrementAndGet()));
        register(RemoteProxyCleaner.class, (RemoteProxyCleaner) id -> sessions.remove(id) == null ? "" : id);
    }

    public void register(Class<?> declaringClass, Object implementation) {
        implementations.put(declaringClass, implementation);
    }

    public int getPingCount() {
        return pings.get();
    }

    /** Reads a serialized InvocationInfo, runs it, and returns the serialized InvocationResult. */
    byte[] invoke(byte[] request) throws IOException, ClassNotFoundException {
        InvocationInfo info;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(request))) {
            info = (InvocationInfo) in.readObject();
        }
        InvocationResult result;
        try {
            Object target = target(info);
            // An object that does not implement the interface is called by the method's name alone.
            Class<?> type = info.getDeclaringClass().isInstance(target) ? info.getDeclaringClass() : target.getClass();
            Object value = type.getMethod(info.getMethodName(), info.getParameterTypes()).invoke(target, info.getArgs());
            if (target instanceof Session) {
                ((Session) target).touch();
            }
            // A stateful factory's product stays here; the client calls it through its own proxy.
            result = new InvocationResult(ProxyUtils.isStatefulFactory(info.getDeclaringClass()) ? null : value, null);
        } catch (InvocationTargetException e) {
            result = new InvocationResult(null, e.getCause());
        } catch (ReflectiveOperationException | RuntimeException e) {
            result = new InvocationResult(null, e);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(result);
        }
        return bytes.toByteArray();
    }

    private Object target(InvocationInfo info) {
        String id = info.getUniqueSessionID();
        if (info.getDeclaringClass() == HttpSessionClientFactory.class) {
            return (HttpSessionClientFactory) () -> sessions.computeIfAbsent(id, Session::new);
        }
        if (info.getDeclaringClass() == HttpSessionClient.class) {
            Session session = sessions.get(id);
            if (session == null || session.isExpired()) {
                sessions.remove(id);
                throw new IllegalStateException("No session for " + id);
            }
            return session;
        }
        Object implementation = implementations.get(info.getDeclaringClass());
        if (implementation == null) {
            throw new IllegalArgumentException("No remote object for " + info.getDeclaringClass().getName());
        }
        return implementation;
    }

    /** A session of one proxy: its attributes, times and maximal idle time. */
    public class Session implements HttpSessionClient {
        private final String id;
        private final long creationTime = System.currentTimeMillis();
        private long lastAccessedTime = creationTime;
        private int maxInactiveInterval = 1800;
        private boolean isNew = true;
        private final Map<String, Object> attributes = new ConcurrentHashMap<>();

        Session(String id) {
            this.id = id;
        }

        /** Ends a call: later calls see this one as the last access, and the session as joined. */
        void touch() {
            isNew = false;
            lastAccessedTime = System.currentTimeMillis();
        }

        boolean isExpired() {
            return maxInactiveInterval > 0 && System.currentTimeMillis() - lastAccessedTime > maxInactiveInterval * 1000L;
        }

        public long getCreationTime() {
            return creationTime;
        }

        public String getId() {
            return id;
        }

        public long getLastAccessedTime() {
            return lastAccessedTime;
        }

        public void setMaxInactiveInterval(int interval) {
            maxInactiveInterval = interval;
        }

        public int getMaxInactiveInterval() {
            return maxInactiveInterval;
        }

        public Object getAttribute(String name) {
            return attributes.get(name);
        }

        public void setAttribute(String name, Object value) {
            attributes.put(name, value);
        }

        public void removeAttribute(String name) {
            attributes.remove(name);
        }

        public void invalidate() {
            sessions.remove(id);
        }

        public boolean isNew() {
            return isNew;
        }
    }
}
