// Example of the remote-proxy library against the stand-in server (see README):
//   java -cp "stubs/server/target/lib/*" 002_util/example/RemoteProxyExample.java <port> [user password]
import com.melsaro.util.pingServer.PingServer;
import com.melsaro.util.pingServer.PingServerClient;
import com.melsaro.util.proxy.ConnectionProperties;
import com.melsaro.util.proxy.Protocol;
import com.melsaro.util.proxy.RemoteProxyClientFactory;
import com.melsaro.util.session.HttpSessionClient;
import com.melsaro.util.session.HttpSessionClientFactory;

public class RemoteProxyExample {
    /**
     * The first argument is the server port; a user and a password are sent as basic
     * authentication only when both are given, that is, when there are more than two arguments.
     */
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        ConnectionProperties cp = new ConnectionProperties(Protocol.HTTP, "127.0.0.1", port, "/topaz/remoteProxy", "");
        if (args.length > 2) {
            cp.setBasicAuthUser(args[1]).setBasicAuthPass(args[2]);
        }
        System.out.println("testConnection: " + RemoteProxyClientFactory.testConnection(cp));

        // The returned object implements PingServer, and its ping call is made through the
        // connection described by cp.
        PingServer ping = RemoteProxyClientFactory.createProxy2(cp, PingServer.class);
        ping.ping();
        System.out.println("ping through a PingServer proxy: done");
        PingServerClient pinger = new PingServerClient(cp, 500);
        pinger.startPinging();
        // The 1200 ms sleep sets how long the pinger runs between startPinging and stopPinging,
        // with 500 given as its other setting.
        Thread.sleep(1200);
        pinger.stopPinging();
        System.out.println("PingServerClient: pinged for 1.2 s");

        HttpSessionClientFactory factory = RemoteProxyClientFactory.createProxy2(cp, HttpSessionClientFactory.class);
        HttpSessionClient session = factory.getHttpSession();
        session.setAttribute("greeting", "hello");
        System.out.println("session " + session.getId() + " greeting = " + session.getAttribute("greeting"));
        // Prints whatever cookie string cp holds after the session calls above.
        System.out.println("cookies kept: " + cp.getCookies());

        // Both proxies are disposed before exit, and System.exit ends the JVM even if threads
        // started by the pinger or the proxies are still running.
        System.out.println("disposed session: " + RemoteProxyClientFactory.disposeProxy(session));
        System.out.println("disposed ping proxy: " + RemoteProxyClientFactory.disposeProxy(ping));
        System.exit(0);
    }
}
