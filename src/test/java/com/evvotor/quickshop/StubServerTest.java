package com.evvotor.quickshop;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubserver.StubServer;

/** Runs the replacement servers on this machine's port 8765 for the tests of a class. */
public abstract class StubServerTest {
    @BeforeClass
    public static void startServer() throws IOException {
        StubServer.start(8765);
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }
}
