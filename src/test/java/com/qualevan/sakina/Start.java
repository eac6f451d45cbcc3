package com.qualevan.sakina;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app with Robolectric as its host, at the route given by -Droute, and prints the URL
 * that the screen loaded. Not named like a test: run it with mvn -q test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("route", System.getProperty("route"));
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        System.out.println(shadowOf(screen.web).getLastLoadedUrl());
    }
}
