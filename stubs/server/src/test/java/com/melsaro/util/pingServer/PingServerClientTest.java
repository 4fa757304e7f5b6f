package com.melsaro.util.pingServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melsaro.util.proxy.ConnectionProperties;
import com.melsaro.util.proxy.Protocol;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import stubs.server.StandInServer;

class PingServerClientTest {
    @Test
    void pingsTheServerOnItsTimerUntilStopped() throws Exception {
        StandInServer server = new StandInServer(0, StandInServer.defaultJarDir(), null);
        server.start();
        try {
            PingServerClient client = new PingServerClient(
                    new ConnectionProperties(Protocol.HTTP, "127.0.0.1", server.getPort(), "/topaz/remoteProxy", null), 100);
            client.startPinging();
            Thread.sleep(1500);
            client.stopPinging();
            Thread.sleep(200); // a ping under way when stopped still ends
            int pings = server.getRemoteProxy().getPingCount();
            assertTrue(pings >= 3, "pings: " + pings);
            Thread.sleep(300);
            assertEquals(pings, server.getRemoteProxy().getPingCount());
        } finally {
            server.stop();
        }
    }

    @Test
    void aFailedPingDoesNotEndTheLaterOnes() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        PingServerClient client = new PingServerClient(
                new ConnectionProperties(Protocol.HTTP, "127.0.0.1", port, "/topaz/remoteProxy", null), 100);
        client.startPinging();
        Thread.sleep(1500); // pings fail: no server yet
        StandInServer server = new StandInServer(port, StandInServer.defaultJarDir(), null);
        server.start();
        try {
            Thread.sleep(1000);
            assertTrue(server.getRemoteProxy().getPingCount() > 0);
        } finally {
            client.stopPinging();
            server.stop();
        }
    }
}
