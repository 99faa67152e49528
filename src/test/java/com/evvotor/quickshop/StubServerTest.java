package com.evvotor.quickshop;

import java.io.IOException;
import java.net.BindException;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubserver.StubServer;

/**
 * Runs the replacement servers on this machine's port 8765 for the tests of a class; another
 * checkout's test run holding the port is waited for.
 */
public abstract class StubServerTest {
    @BeforeClass
    public static void startServer() throws IOException, InterruptedException {
        for (int attempt = 0; ; attempt++) {
            try {
                StubServer.start(8765);
                return;
            } catch (BindException busy) {
                if (attempt == 600) {
                    throw busy;
                }
                Thread.sleep(1000);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }
}
