/*
 * Starts one server before a class's tests, calls trust on it, and stops it after all of them;
 * every test in the class shares it through the static field.
 */
package com.evlatia.authenticator.otp;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubs.authserver.AuthServer;

/** Runs a test class's tests with the auth server stand-in on https://localhost, trusted. */
public abstract class WithAuthServer extends FreshInstall {

    protected static AuthServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AuthServer.start();
        server.trust();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }
}
