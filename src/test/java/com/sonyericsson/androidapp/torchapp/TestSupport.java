/*
 * Gives tests one way to reach the process-wide Led, read the flash mode straight from the camera
 * it holds, simulate a finger press, and wait for work that finishes on other threads. Tests call
 * waitFor after an action whose effect arrives later. They call resetLed after each test so that
 * Led state never leaks into the next one.
 */
package com.sonyericsson.androidapp.torchapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.sonyericsson.androidapp.torchapp.core.Led;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** Helpers for tests where LedTask, the SOS thread and the timers run on real threads. */
public final class TestSupport {

    /** Idles the main looper until the condition holds, or fails after the given time. */
    public static void waitFor(long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Idling first lets messages posted to the main looper from background threads run
            // before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The timeout is checked only after idling and testing the condition, so a condition
            // that already holds passes even with a zero timeout.
            assertTrue("condition not met in " + millis + " ms", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    public static Led led() {
        return Led.getLed(RuntimeEnvironment.getApplication());
    }

    /** The flash mode of the camera Led holds, or null when it holds none. */
    public static String flashMode() {
        // Reads the private field directly, so null means the Led holds no open camera at this
        // moment.
        Camera camera = ReflectionHelpers.getField(led(), "mCamera");
        return camera == null ? null : camera.getParameters().getFlashMode();
    }

    /** A press held for the given time, as the finger gives it. */
    public static void press(View view, long millis) throws InterruptedException {
        // Both events carry time 0, so only the real sleep separates them; passing 0 ms gives a
        // tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Thread.sleep(millis);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Led is a process-wide singleton: close it and drop it so the next test starts afresh. */
    public static void resetLed() {
        led().closeLed();
        ReflectionHelpers.setStaticField(Led.class, "mLed", null);
    }
}
