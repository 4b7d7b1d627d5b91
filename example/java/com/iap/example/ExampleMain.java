/*
 * Checks the argument count and passes the arguments to ExampleRun through a system property. It
 * then runs ExampleRun with JUnit and prints each failure's trace. The exit code is 0 on success,
 * 1 on a failed run and 2 on wrong usage.
 */
package com.iap.example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Command-line start of the example: runs {@link ExampleRun} under Robolectric with the given
 * arguments: catalogue file, config file, SKUs (comma list), SKU type, token, plugin version,
 * optionally "web" (no provider app: web mode).
 */
public final class ExampleMain {
    public static void main(String[] args) {
        if (args.length != 6 && args.length != 7) {
            System.err.println("usage: <catalogue.json> <config.json> <sku,sku> <inapp|subs> <token> <pluginVersion> [web]");
            System.exit(2);
        }
        // Joined with newlines because ExampleRun splits the property on newlines. An argument
        // that contains a newline would shift every later one.
        System.setProperty("example.args", String.join("\n", args));
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(ExampleRun.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
