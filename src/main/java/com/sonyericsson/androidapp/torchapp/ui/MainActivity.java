/*
 * Screen for the torch and SOS buttons that drives the shared Led and keeps the labels, the Clock
 * view and the SOS button image in step with it. Touch releases choose the action and pass the
 * camera work to LedTask, whose background step calls openLed and whose UI step redraws or shows a
 * toast. Updates come back three ways: the ACTION_UPDATE_FLASH receiver for the torch, handler
 * messages from Led for each SOS blink, and a CLOCK_OFF message when the long-press timer closes
 * the light. flashOn records what the labels show, so the receiver redraws only on a change.
 */
package com.sonyericsson.androidapp.torchapp.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sonyericsson.androidapp.torchapp.R;
import com.sonyericsson.androidapp.torchapp.core.Led;
import com.sonyericsson.androidapp.torchapp.core.ThemeFinder;
import com.sonyericsson.androidapp.torchapp.ui.view.Clock;
import com.sonyericsson.androidapp.torchapp.util.Constants;
import com.sonyericsson.androidapp.torchapp.util.Logger;
import com.sonyericsson.androidapp.torchapp.util.Utility;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {

    private TextView tvTorch;
    private TextView tvTap;
    private Clock myClock;
    private Led led;
    private Button btnSOS; 
    /**
     * True while the labels show the torch as on; only flashOpen and flashClose change it.
     */
    private boolean flashOn = false;
    private Drawable sosFlash; 
    private Drawable sosOn;
    private Timer timer;
    private TimerTask timerTask;
    private Button btnTorch;
    /**
     * Both flash modes open the steady torch, and only MODE_FLASH_LONG adds the timed close; the
     * one mode above MODE_FLASH_SHORT opens SOS.
     */
    private static final int MODE_FLASH_LONG = 0;
    private static final int MODE_FLASH_SHORT = 1;
    private static final int MODE_SOS = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before setContentView so the inflated layout uses it.
        setTheme(ThemeFinder.getThemeNoTitleId(getResources()));
        setContentView(R.layout.main);
        initControl();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.ACTION_UPDATE_FLASH);
        // Paired with the unregisterReceiver call in onDestroy.
        registerReceiver(receiver, intentFilter);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // clean up
        led.closeLed();
        // Cancelling drops any pending auto-close, whose CLOCK_OFF message would otherwise reach a
        // destroyed screen.
        if (timer != null) {
            timer.cancel();
        }
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Runs on the main thread, though SOS messages are sent from the SOS thread with arg2 1 for
     * lit and 0 for dark.
     */
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == Led.TYPE_SOSLIGHT) {
                if (msg.arg2 == 0) {
                    btnSOS.setBackgroundDrawable(sosFlash);
                } else {
                    btnSOS.setBackgroundDrawable(sosOn);
                }
            }
            // CLOCK_OFF: the long-press timer has closed the torch
            if (msg.arg1 == Constants.CLOCK_OFF) {
                // Checked again here because the state may have changed after the timer's close; a
                // steady torch found running keeps its labels.
                if (led.getCurrentType() != Led.TYPE_FLASHLIGHT || !led.isRunning()) {
                    flashClose();
                }
            }
            super.handleMessage(msg);
        }

    };

    private void initControl() {

        sosFlash = this.getResources().getDrawable(R.drawable.btn_sos_flash);
        sosOn = this.getResources().getDrawable(R.drawable.btn_sos_on);

        // The singleton keeps the first context it gets, so the application context is passed, not
        // this activity.
        led = Led.getLed(this.getApplicationContext());
        myClock = (Clock) findViewById(R.id.clock);
        btnSOS = (Button) findViewById(R.id.btn_SOS);
        btnTorch = (Button) findViewById(R.id.btn_torch);
        tvTorch = (TextView) findViewById(R.id.tv_torch);
        tvTap = (TextView) findViewById(R.id.tv_tap_torch);
        Logger.D("Clock = " + myClock);
        // 判断闪光灯状态,处理按钮临界状态问题
        int type = led.getCurrentType();
        // Shows the on labels if the shared Led already has a steady torch running, without
        // waiting for a broadcast.
        if (type == Led.TYPE_FLASHLIGHT && led.isRunning()) {
            Logger.D("init flash is open");
            flashOpen();
            myClock.setState(Clock.STATE_ON);
        }
        
        

        btnTorch.setOnTouchListener(new View.OnTouchListener() {
            // Time of the last ACTION_DOWN, compared on ACTION_UP to tell a hold from a tap.
            private long down_time;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    down_time = System.currentTimeMillis();
                }

                // A hold of at least LONG_CLICK starts the timed torch unless SOS is running;
                // otherwise a tap toggles the torch. A tap or hold during SOS fails the first
                // test, reaches the SOS case below and is ignored.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // long press to on
                    if (System.currentTimeMillis() - down_time >= Constants.LONG_CLICK
                            && !(led.getCurrentType() == Led.TYPE_SOSLIGHT && led.isRunning())) {
                        LedTask task = new LedTask();
                        task.execute(new Integer[] { MODE_FLASH_LONG, });
                    } else if (led.isRunning()) {
                        Logger.D("is running");
                        // 如果正在运行，那么就关掉，如果是sos就放过，让sos直接点触中止
                        if (led.getCurrentType() != Led.TYPE_SOSLIGHT) {
                            led.closeLed();

                            // closeLed has just cleared running, so this test passes and the
                            // labels are reset; the pending auto-close is dropped as well.
                            if (!(led.getCurrentType() == Led.TYPE_FLASHLIGHT && led
                                    .isRunning())) {
                                flashClose();
                            }
                            if (timerTask != null) {
                                timerTask.cancel();
                            }
                        }
                    } else {
                        Logger.D("is not running");
                        // 可以打开闪光灯
                        LedTask task = new LedTask();
                        task.execute(new Integer[] { MODE_FLASH_SHORT, });
                    }
                }

                // Returning false leaves the event to the button's own handling.
                return false;
            }
        });
        btnSOS.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (led.isRunning() && led.getCurrentType() == Led.TYPE_SOSLIGHT) {
                        led.closeLed();
                        // Set directly, since closeLed sends no broadcast when SOS stops.
                        btnSOS.setBackgroundResource(R.drawable.btn_sos_off);
                    } else {
                        int type = led.getCurrentType();
                        //如果手电筒打开SOS，需要关闭timer
                        if (type == Led.TYPE_FLASHLIGHT) {
                            myClock.setState(Clock.STATE_OFF);
                            if (timerTask != null) {
                                timerTask.cancel();
                            }
                        }
                        LedTask task = new LedTask();
                        task.execute(new Integer[] { MODE_SOS, });
                    }
                }
                return false;
            }
        });
    }

    /**
     * flashOpen leaves the Clock to its callers, which set STATE_ON or STATE_RUNNING, while
     * flashClose turns it off itself.
     */
    private void flashOpen() {
        // 设置文字和图片状态
        tvTorch.setText(R.string.tv_torch_on);
        tvTap.setText(R.string.tv_tap_off);
        flashOn = true;
    }

    private void flashClose() {
        // 设置文字和图片状态
        tvTorch.setText(R.string.tv_torch_off);
        tvTap.setText(R.string.tv_tap_on);
        myClock.setState(Clock.STATE_OFF);
        flashOn = false;

    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Redraws only when the Led state and flashOn disagree, so repeated broadcasts leave
            // the labels alone.
            if (Constants.ACTION_UPDATE_FLASH.equals(action)) {
                int type = led.getCurrentType();
                if (type == Led.TYPE_FLASHLIGHT && led.isRunning() && !flashOn) {
                    // 打开
                    flashOpen();
                    myClock.setState(Clock.STATE_ON);
                }

                if ((!(type == Led.TYPE_FLASHLIGHT && led.isRunning()) && flashOn)) {
                    // 关闭
                    flashClose();
                }
            }
        }
    };

    /**
     * 灯的闪烁处理，这个方法里面的代码一定要在onPostExecute这个方法里面处理UI变化
     */
    class LedTask extends AsyncTask<Integer, Void, Boolean> {
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on
         * the main thread.
         */
        private int mode;

        @Override
        protected Boolean doInBackground(Integer... params) {
            mode = params[0];
            boolean flag = false;
            if (mode > MODE_FLASH_SHORT) {
                flag = led.openLed(Led.TYPE_SOSLIGHT, mhandler);
            } else {
                flag = led.openLed(Led.TYPE_FLASHLIGHT, mhandler);
            }
            return flag;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            switch (mode) {
            // LONG CLICK OPEN LED
            case MODE_FLASH_LONG:
                // openLed also returns true without switching when SOS is already running, so the
                // torch labels are drawn only after checking that a steady torch is really on.
                if (!result) {
                    Utility.showToast(getApplicationContext(), R.string.toast_led_unavailable);
                } else {
                    // 如果手电筒正在运行，那么渲染界面
                    if (led.getCurrentType() == Led.TYPE_FLASHLIGHT && led.isRunning()) {
                        flashOpen();
                        // 修改Clock样式
                        myClock.setState(Clock.STATE_RUNNING);
                    }
                    // 关灯
                    // 需要保证开关灯的timer只有一个
                    if (timerTask != null) {
                        timerTask.cancel();
                        timer.cancel();
                    }
                    timer = new Timer();
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the Timer's own thread. The UI reset is posted through
                            // mhandler with arg1 CLOCK_OFF rather than done here.
                            led.closeLed();
                            Message msg = new Message();
                            msg.arg1 = Constants.CLOCK_OFF;
                            mhandler.sendMessage(msg);
                        }
                    };
                    // DELAYED_CLOSE is 60000 ms, so a long press lights the torch for one minute.
                    timer.schedule(timerTask, Constants.DELAYED_CLOSE);
                }
                break;
            // SHORT CLICK OPEN LED
            case MODE_FLASH_SHORT:
                if (!result) {
                    Utility.showToast(getApplicationContext(), R.string.toast_led_unavailable);
                } else {
                    if (led.getCurrentType() == Led.TYPE_FLASHLIGHT && led.isRunning()) {
                        // 如果手电筒正在运行，那么渲染界面
                        flashOpen();
                        myClock.setState(Clock.STATE_ON);
                    }
                }
                break;

            case MODE_SOS:
                if (!result) {
                    Utility.showToast(getApplicationContext(), R.string.toast_led_unavailable);
                } else {
                    if (!(led.getCurrentType() == Led.TYPE_FLASHLIGHT && led.isRunning())) {
                        tvTorch.setText(R.string.tv_torch_off);
                        tvTap.setText(R.string.tv_tap_on);
                    }
                }
                break;
            }
            super.onPostExecute(result);
        }
    }
}
