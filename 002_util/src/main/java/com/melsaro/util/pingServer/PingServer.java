package com.melsaro.util.pingServer;

import com.hp.platform.annotations.PlatformAPI;

/**
 * The PingServer interface ping the server. 
 */
public interface PingServer {
    /**
     * ping the server represented by the interface. 
     */
    @PlatformAPI
    void ping();
}
