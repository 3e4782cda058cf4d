/*
 * Base for Robolectric tests that talk to BackendStub. Before each test it starts the backend,
 * installs an http handler once per JVM and registers Picasso's provider. Subclasses use prefs and
 * await to set state and wait for answers.
 */
package com.evlavio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.squareup.picasso.PicassoProvider;

import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStub;

/**
 * The host's part: the backend stand-in, Android's own http handler (which knows PATCH), and
 * waiting for requests to come back to the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * URL.setURLStreamHandlerFactory may be set only once per JVM and throws an Error on a second
     * call, so this flag stops later tests from setting it again.
     */
    private static boolean sAndroidHttp;

    protected BackendStub backend;

    @Before
    public void startHost() throws Exception {
        backend = BackendStub.start();
        if (!sAndroidHttp) {
            // Returning null for other protocols leaves the JDK's default handlers in place.
            URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new com.android.okhttp.HttpHandler() : null);
            sAndroidHttp = true;
        }
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds, each sleeping 20 ms and moving the paused main looper on by 20 ms, so
        // a condition gets about ten seconds before the assert fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }
}
