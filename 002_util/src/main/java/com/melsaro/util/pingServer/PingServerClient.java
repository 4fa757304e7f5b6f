package com.melsaro.util.pingServer;

import com.hp.platform.annotations.PlatformAPI;
import com.melsaro.util.proxy.ConnectionProperties;
import com.melsaro.util.proxy.RemoteProxyClientFactory;

import java.util.Timer;
import java.util.TimerTask;

/**
 * PingServerClient pings the server represented by the PingServer interface in time interval defined in the PingServerClient constructor.
 * The ping operation is done in timer. In order to start and stop the pinging
 * use {@link #startPinging()} and {@link #stopPinging()}.
 */
public class PingServerClient {

    private Timer timer;
    public static final long SECOND = 1000;
    public static final long MINUTE = 60 * SECOND;
    private PingServer toPingServer;
    private long pingingInterval;

    public PingServerClient(ConnectionProperties cp) {
        this(cp, -1);
    }

    /**
     * Use to ping the server represented by the PingServer interface.
     * @param cp the connection properties of the server
     * @param pingingInterval of the pings in milliseconds
     */
    @PlatformAPI
    public PingServerClient(ConnectionProperties cp, long pingingInterval) {
        // The proxy is created once here and reused by every scheduled ping.
        toPingServer = RemoteProxyClientFactory.createProxy2(cp, PingServer.class);
        if (pingingInterval < 0) {
            // Any negative interval, including the -1 passed by the one-argument constructor,
            // selects 14 minutes (14 * 60000 = 840000 ms).
            pingingInterval = 14 * MINUTE;  // ping every 14 min by default

        }
        this.pingingInterval = pingingInterval;
    }

    /**
     * Starts to ping in a timer.
     */
    @PlatformAPI
    public void startPinging() {
        // Cancelling any earlier timer first keeps repeated calls from leaving several timers
        // pinging in parallel.
        stopPinging();

        TimerTask pingTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    toPingServer.ping();
                } catch (RuntimeException e) {
                    // a failed ping must not end the timer, and so the later pings
                }
            }
        };
        timer = new Timer();
        // The first ping fires one second after start, then every pingingInterval milliseconds;
        // with the default that is every 840000 ms.
        timer.schedule(pingTask, SECOND, pingingInterval);
    }

    /**
     * stops the pings
     */
    @PlatformAPI
    public void stopPinging() {
        if (timer != null) {
            // Timer.cancel stops future runs; a ping already running is allowed to finish.
            timer.cancel();
            timer = null;
        }
    }
}
