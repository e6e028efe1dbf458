package com.ixlavan.callreminder;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The program's start in its host, Robolectric: {@code mvn -B -ntp test -Dtest=StartApp}.
 * It is named so that the plain test run leaves it out. It prints what the first screen shows.
 */
@RunWith(AppTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        System.out.println(Launcher.describe(Launcher.start()));
    }
}
