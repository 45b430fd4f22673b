/*
 * Drives MainActivity under Robolectric by pressing its torch and SOS buttons. It then checks the
 * labels, the Clock view's state, the SOS button image and the camera flash mode. Led work runs on
 * real threads, so checks after a press that turns something on wait with waitFor. tearDown resets
 * the Led singleton between tests. Two nested shadows replace Camera: one simulates a flash that
 * cannot be opened, the other one that rejects torch mode.
 */
package com.sonyericsson.androidapp.torchapp.ui;

import static com.sonyericsson.androidapp.torchapp.TestSupport.flashMode;
import static com.sonyericsson.androidapp.torchapp.TestSupport.led;
import static com.sonyericsson.androidapp.torchapp.TestSupport.press;
import static com.sonyericsson.androidapp.torchapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.widget.TextView;

import com.sonyericsson.androidapp.torchapp.R;
import com.sonyericsson.androidapp.torchapp.TestSupport;
import com.sonyericsson.androidapp.torchapp.core.Led;
import com.sonyericsson.androidapp.torchapp.ui.view.Clock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** A flash that can't be had: opening the camera throws. */
    @Implements(Camera.class)
    public static class ShadowBusyCamera {
        @Implementation
        protected static Camera open() {
            // Every open fails, so the Led can never obtain a camera and the activity must report
            // it.
            throw new RuntimeException("camera in use");
        }
    }

    /** A flash without torch mode: setting the flash parameters throws. */
    @Implements(Camera.class)
    public static class ShadowNoTorchCamera extends ShadowCamera {
        /**
         * Static so the test can reach, after the fact, the shadow of the camera the Led tried to
         * configure.
         */
        static ShadowNoTorchCamera lastSet;

        @Implementation
        @Override
        protected void setParameters(Camera.Parameters parameters) {
            // Recorded before throwing so the test can later check that this same camera was
            // released.
            lastSet = this;
            throw new RuntimeException("no torch mode");
        }
    }

    private MainActivity activity;

    @After
    public void tearDown() {
        TestSupport.resetLed();
    }

    private void launch() {
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Both labels must agree, so a half-updated screen counts as neither on nor off.
     */
    private boolean labelsOn() {
        return text(R.id.tv_torch).equals(activity.getString(R.string.tv_torch_on))
                && text(R.id.tv_tap_torch).equals(activity.getString(R.string.tv_tap_off));
    }

    private boolean labelsOff() {
        return text(R.id.tv_torch).equals(activity.getString(R.string.tv_torch_off))
                && text(R.id.tv_tap_torch).equals(activity.getString(R.string.tv_tap_on));
    }

    private int clockState() {
        // Reads the Clock's private field to compare it with the Clock.STATE_ constants.
        return ReflectionHelpers.getField(activity.findViewById(R.id.clock), "state");
    }

    private int sosImage() {
        // The resource the background was created from tells the three SOS images apart.
        return shadowOf(activity.findViewById(R.id.btn_SOS).getBackground()).getCreatedFromResId();
    }

    @Test
    public void launchShowsTheOffScreen() {
        launch();
        assertTrue(labelsOff());
        assertEquals(Clock.STATE_OFF, clockState());
        assertEquals(R.drawable.btn_sos_off, sosImage());
        // A positive width shows the activity went through layout, not just creation.
        assertTrue(activity.findViewById(R.id.clock).getWidth() > 0);
    }

    @Test
    public void tapTurnsTheTorchOnAndOff() throws Exception {
        launch();
        press(activity.findViewById(R.id.btn_torch), 0);
        waitFor(5000, this::labelsOn);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        assertEquals(Clock.STATE_ON, clockState());

        press(activity.findViewById(R.id.btn_torch), 0);
        // Turning off is checked without waiting, so the second tap must take effect before press
        // returns.
        assertTrue(labelsOff());
        assertNull(flashMode());
        assertFalse(led().isRunning());
    }

    @Test
    public void longPressLightsTheTorchForOneMinute() throws Exception {
        launch();
        // A one-second hold is taken as a long press, which starts the timed mode shown by
        // STATE_RUNNING.
        press(activity.findViewById(R.id.btn_torch), 1000);
        waitFor(5000, this::labelsOn);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        assertEquals(Clock.STATE_RUNNING, clockState());
        Clock clock = activity.findViewById(R.id.clock);
        // Progress above 1 shows the clock is actually advancing, not merely started.
        waitFor(5000, () -> (int) ReflectionHelpers.getField(clock, "currentProgress") > 1);

        long start = System.currentTimeMillis();
        // The 65 s wait leaves slack above one minute, and the 50 s bound below proves the torch
        // did not go off early.
        waitFor(65000, this::labelsOff);
        assertTrue(System.currentTimeMillis() - start > 50000);
        assertNull(flashMode());
        assertEquals(Clock.STATE_OFF, clockState());
    }

    @Test
    public void sosBlinksUntilTappedAgain() throws Exception {
        launch();
        press(activity.findViewById(R.id.btn_SOS), 0);
        // Each blink swaps the image along with the flash.
        waitFor(5000, () -> sosImage() == R.drawable.btn_sos_on
                && Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode()));
        // Seeing the on pair and then the off pair proves at least one full blink took place.
        waitFor(5000, () -> sosImage() == R.drawable.btn_sos_flash
                && Camera.Parameters.FLASH_MODE_OFF.equals(flashMode()));

        press(activity.findViewById(R.id.btn_SOS), 0);
        // Stopping SOS restores the off image at once, with no waiting.
        assertEquals(R.drawable.btn_sos_off, sosImage());
        assertFalse(led().isRunning());
        assertNull(flashMode());
    }

    @Test
    public void sosTakesOverATorchAndIgnoresTorchTaps() throws Exception {
        launch();
        press(activity.findViewById(R.id.btn_torch), 1000);
        waitFor(5000, this::labelsOn);

        press(activity.findViewById(R.id.btn_SOS), 0);
        // SOS replaces the running torch: the type switches and the torch labels and clock return
        // to off.
        waitFor(5000, () -> led().getCurrentType() == Led.TYPE_SOSLIGHT && labelsOff());
        assertEquals(Clock.STATE_OFF, clockState());

        // A torch tap during SOS must change nothing: SOS keeps running and the labels stay off.
        press(activity.findViewById(R.id.btn_torch), 0);
        assertEquals(Led.TYPE_SOSLIGHT, led().getCurrentType());
        assertTrue(led().isRunning());
        assertTrue(labelsOff());
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void unavailableFlashShowsAToast() throws Exception {
        launch();
        press(activity.findViewById(R.id.btn_torch), 0);
        // The toast appears only after the failed open is handled, so the test waits for one to
        // exist before reading its text.
        waitFor(5000, () -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.toast_led_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(led().isRunning());
        assertTrue(labelsOff());
    }

    @Test
    @Config(shadows = ShadowNoTorchCamera.class)
    public void flashWithoutTorchModeIsReleased() throws Exception {
        launch();
        press(activity.findViewById(R.id.btn_torch), 0);
        // The labels still turn on here; the check is only that the camera whose parameters were
        // rejected was released.
        waitFor(5000, this::labelsOn);
        assertTrue(ShadowNoTorchCamera.lastSet.isReleased());
    }
}
