package com.jalrador.ble.hrm;

import org.junit.Test;

/**
 * The start: runs the app from its launcher as its host would (see AppHost) and prints the screen
 * it reaches. Left out of the plain test run; run it with
 * mvn -B -q test-compile surefire:test -Dtest=AppStart
 */
public class AppStart extends AppHost.HostedTest {
    @Test
    public void start() {
        System.out.print(AppHost.start().describeScreen());
    }
}
