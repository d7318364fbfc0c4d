/*
 * Starts one AuthServer before the first test of a subclass, trusts its certificate and adds
 * alice, then stops it after the last test. The server is static and shared, so devices and
 * answers added by one test stay on it for the tests that follow in the same class.
 */
package com.evlatia.authenticator.push;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubs.authserver.AuthServer;

/**
 * A test on the app's screens with the auth server stand-in running on https://localhost, its
 * certificate trusted, and the user alice (password "secret") set up.
 */
public abstract class ServerPushScreen extends PushScreen {

    protected static AuthServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once per class; PushScreen's per-test freshProcess does not reset this server.
        server = AuthServer.start();
        server.trust();
        server.addUser("alice", "secret");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }
}
