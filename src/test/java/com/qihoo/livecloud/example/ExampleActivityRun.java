/*
 * Robolectric's setup runs the activity through create, start and resume, after which the test
 * prints getReport() and asserts nothing.
 */
package com.qihoo.livecloud.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the example Activity under Robolectric and prints what it did:
 * mvn -q test -Dtest=ExampleActivityRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleActivityRun {
    @Test
    public void run() {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        System.out.println(activity.getReport());
    }
}
