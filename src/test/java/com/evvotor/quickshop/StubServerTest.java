package com.evvotor.quickshop;

import java.io.IOException;
import java.net.BindException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import com.j256.ormlite.android.apptools.OpenHelperManager;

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

    /** The database helper is kept in a static; the next test's app opens its own. */
    @After
    public void releaseDatabase() {
        OpenHelperManager.releaseHelper();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }
}
