/*
 * Places a TorchWidget through Robolectric's app widget shadow and clicks its view to check that
 * the background image and the camera flash mode follow each tap. It also checks that the widget
 * and MainActivity share one Led state. A change made in either shows in the other, and a fresh
 * launch shows a torch the widget already lit. tearDown resets the Led singleton after each test.
 */
package com.sonyericsson.androidapp.torchapp.ui.widget;

import static com.sonyericsson.androidapp.torchapp.TestSupport.flashMode;
import static com.sonyericsson.androidapp.torchapp.TestSupport.press;
import static com.sonyericsson.androidapp.torchapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.TextView;

import com.sonyericsson.androidapp.torchapp.R;
import com.sonyericsson.androidapp.torchapp.TestSupport;
import com.sonyericsson.androidapp.torchapp.ui.MainActivity;
import com.sonyericsson.androidapp.torchapp.ui.view.Clock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TorchWidgetTest {

    private ShadowAppWidgetManager widgets;
    private int widgetId;

    @Before
    public void placeWidget() {
        widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // A new widget is created before every test, so each test starts from the off image.
        widgetId = widgets.createWidget(TorchWidget.class, R.layout.widget_torch);
    }

    @After
    public void tearDown() {
        TestSupport.resetLed();
    }

    private int image() {
        // The resource the background was created from tells the on and off images apart.
        return shadowOf(widgets.getViewFor(widgetId).getBackground()).getCreatedFromResId();
    }

    private void click() {
        widgets.getViewFor(widgetId).performClick();
        // Idling lets work posted by the click run, so the checks after click need no waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clicksTurnTheTorchOnAndOff() {
        assertEquals(R.drawable.btn_widgettorch_off, image());
        click();
        assertEquals(R.drawable.btn_widgettorch_on, image());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        click();
        assertEquals(R.drawable.btn_widgettorch_off, image());
        assertNull(flashMode());
    }

    @Test
    public void widgetAndActivityFollowEachOther() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        press(activity.findViewById(R.id.btn_torch), 0);
        // The activity's press reaches the Led on another thread, so the widget image must be
        // waited for.
        waitFor(5000, () -> image() == R.drawable.btn_widgettorch_on);

        click();
        TextView label = activity.findViewById(R.id.tv_torch);
        // The widget click turns the torch off, and the activity label follows without any
        // waiting.
        assertEquals(activity.getString(R.string.tv_torch_off), label.getText().toString());
        assertEquals(R.drawable.btn_widgettorch_off, image());
        click();
        assertEquals(activity.getString(R.string.tv_torch_on), label.getText().toString());
    }

    @Test
    public void openingTheAppWhileTheWidgetIsLitShowsItOn() {
        // The torch is lit before the activity exists, so the launch must read the current Led
        // state rather than start in the off state.
        click();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TextView label = activity.findViewById(R.id.tv_torch);
        assertEquals(activity.getString(R.string.tv_torch_on), label.getText().toString());
        // STATE_ON rather than STATE_RUNNING, since a widget click lights the torch without the
        // one-minute timer.
        assertEquals(Clock.STATE_ON, (int) ReflectionHelpers.getField(activity.findViewById(R.id.clock), "state"));
    }
}
