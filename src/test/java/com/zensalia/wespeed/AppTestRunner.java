/*
 * Runs every test under Robolectric against one StubServer, started when the class loads and
 * published as the wespeed.server system property. Keeping org.apache.http, stubserver and this
 * runner out of the instrumenting class loader lets tests and app code see the same SERVER object
 * rather than separate sandbox copies.
 */
package com.zensalia.wespeed;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubserver.StubServer;

/**
 * Runner of every test: starts the stand-in server once and points the app at it (the
 * "wespeed.server" setting). httpclient and the server are shared with the sandbox, not
 * instrumented.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public static final StubServer SERVER;

    static {
        try {
            SERVER = StubServer.start();
        } catch (Exception e) {
            // A failed start makes loading the runner fail, so no test runs without the server.
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("wespeed.server", SERVER.baseUrl());
    }

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquirePackage("stubserver.")
                .doNotAcquireClass(AppTestRunner.class.getName())
                .build();
    }
}
