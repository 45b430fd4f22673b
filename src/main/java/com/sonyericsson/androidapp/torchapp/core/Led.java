/*
 * Drives the camera flash as a steady torch or an SOS blinker through one shared instance. openLed
 * opens the camera on first use and either lights it or starts a background thread that toggles it
 * with the pattern delays; closeLed stops that thread, releases the camera and resets the mode to
 * the torch. turnOn and turnOff report each change to the handler from the latest openLed, while
 * openLed, and closeLed for the torch, broadcast ACTION_UPDATE_FLASH so screens can redraw. Camera
 * and mode changes go through methods synchronized on this instance, so the blinking thread and UI
 * callers do not interleave camera calls.
 */
package com.sonyericsson.androidapp.torchapp.core;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import com.sonyericsson.androidapp.torchapp.util.Constants;
import com.sonyericsson.androidapp.torchapp.util.Logger;

public class Led {
    /*手电筒开灯*/
    public static final int LED_TORCH = 1;
    /*手电筒关灯*/
    public static final int LED_OFF = 0;
    /*手电筒*/
    public static final int TYPE_FLASHLIGHT = 0;
    /*SOS*/
    public static final int TYPE_SOSLIGHT = 1;
    private Handler mHandler;
    private Camera mCamera;
    /**
     * Fetched from the first camera seen by turnOn or turnOff and reused for every later
     * flash-mode change.
     */
    private Camera.Parameters parameters;
    //sos停顿的时间
    private int[] mSOSPattern = { 300, 300, 300, 300, 300, 300, 900, 300, 900, 
            300, 900, 300, 300, 300, 300, 300, 300, 2000 };
    private SOSThread sosThread;
    /**
     * closeLed sets this back to TYPE_FLASHLIGHT, so an idle Led reports the torch type.
     */
    private int currentType = TYPE_FLASHLIGHT;
    //闪光灯是否正在运行
    private boolean running = false;
    private static Led mLed;

    //LED设备的上下文，也可以是用于广播的
    private Context context;


    /**
     * 获取led实例
     * @param context
     * @return
     */
    public static Led getLed(Context context) {
        // The first caller's context is kept for the life of the instance; contexts passed on
        // later calls are ignored.
        if (mLed == null) {
            mLed = new Led(context);
        }
        return mLed;
    }

    private Led(Context context) {
        this.context = context;
    }

    public int getCurrentType() {
        return currentType;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * 打开LED，如果已经打开，则会按照选择进行模式的切换
     * 
     * @param type 0为Torch  1为SOS
     * @param handler
     * @return
     */
    public synchronized boolean openLed(int type, Handler handler) {
        // The camera stays open until closeLed or a failed parameter change releases it; an
        // exception from Camera.open makes the call return false.
        if (mCamera == null) {
            try {
                mCamera = Camera.open();
            } catch (Exception e) {
                return false;
            }
        }

        // Camera.open can also return null, which falls through to the false result.
        if (mCamera != null) {
            //如果闪光灯正在运行模式，我们将要切换该灯模式，现在是手电筒模式，需要切换到sos模式
            //如果现在已经是sos模式了，则我们不进行操作
            if (running) {
                // While lit, a repeat of the same mode does nothing, and a torch request during
                // SOS (currentType 1 > type 0) is ignored. Only torch-to-SOS falls through, which
                // hands the lit flash over to the blinking thread.
                if (type == currentType) {
                    return true;
                } else if (currentType > type) {
                    return true;
                }
            }
            // The handler is replaced on each accepted open, so only the latest caller gets on/off
            // messages.
            this.mHandler = handler;
            currentType = type;
            running = true;

            if (currentType == TYPE_SOSLIGHT) {
                sosThread = new SOSThread();
                sosThread.start();
            }
            if (currentType == TYPE_FLASHLIGHT) {
                turnOn();
            }
            // 向系统发送打开广播
            Intent intent = new Intent(Constants.ACTION_UPDATE_FLASH);
            context.sendBroadcast(intent);
            return true;
        }
        return false;
    }

    /**
     *  关闭灯光闪烁
     */
    public synchronized boolean closeLed() {
        // running is cleared first, so the light already reads as off when the broadcast below is
        // handled. The broadcast is sent only while the mode is TYPE_FLASHLIGHT, not when SOS
        // stops.
        running = false;
        if (currentType == TYPE_FLASHLIGHT) {
            // 向系统发送关闭广播
            Intent intent = new Intent(Constants.ACTION_UPDATE_FLASH);
            context.sendBroadcast(intent);
        }
        currentType = TYPE_FLASHLIGHT;
        Logger.D("currentType = " + currentType);
        if (sosThread != null) {
            // close only sets the flag and the thread is not joined. Any turnOn or turnOff the
            // thread still makes waits for this lock, then finds mCamera null and does nothing.
            sosThread.close();
            sosThread = null;
        }
        
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        mHandler = null;
        return true;
    }

    /**
     * SOS循环线程
     */
    private class SOSThread extends Thread {
        /**
         * Volatile so the write from close, made on another thread, is seen by the loop.
         */
        private volatile boolean flag = true;

        @Override
        public void run() {
            // Pattern entries are millisecond sleeps, used in turn for lit and dark phases: index
            // 0 lit 300, index 1 dark 300, and so on up to index 17, dark 2000, before wrapping to
            // 0. With 18 entries, even indexes stay lit and odd ones dark; an odd length would
            // swap them on each pass.
            int index = 0;
            while (flag) {
                turnOn();
                try {
                    Thread.sleep(mSOSPattern[index]);
                    if (flag) {
                        turnOff();
                        //如果到末尾，重新计时
                        if (index < mSOSPattern.length - 1) {
                            index++;
                        } else {
                            index = 0;
                        }
                        Thread.sleep(mSOSPattern[index]);
                        if (flag) {
                            //如果到末尾，重新计时
                            if (index < mSOSPattern.length - 1) {
                                index++;
                            } else {
                                index = 0;
                            }
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                } catch (InterruptedException e) {
                    // An interrupt only prints the trace, and the loop goes on from the current
                    // index.
                    e.printStackTrace();
                }
            }
        }

        public void close() {
            flag = false;
        }
    }

    /**
     * 关闭闪光灯
     */
    private synchronized void turnOff() {
        // Holds the same lock as openLed and closeLed, so a toggle from the SOS thread cannot
        // overlap a camera release.
        if (mCamera != null) {
            if (parameters == null) {
                parameters = mCamera.getParameters();
            }
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            try {
                mCamera.setParameters(parameters);
                if (mHandler != null) {
                    Message msg = new Message();
                    // arg1 carries the mode and arg2 the new state, 0 here and 1 in turnOn;
                    // MainActivity uses these to swap the SOS button image.
                    msg.arg1 = currentType;
                    msg.arg2 = 0;
                    mHandler.sendMessage(msg);
                }
            } catch (Exception e) {
                // A failed setParameters releases and drops the camera, so later turnOn and turnOff
                // calls do nothing until openLed opens a new one.
                mCamera.release();
                mCamera = null;
            }
        }
    }

    /**
     * 打开闪光灯
     */
    private synchronized void turnOn() {
        if (mCamera != null) {
            if (parameters == null) {
                parameters = mCamera.getParameters();
            }
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            try {
                mCamera.setParameters(parameters);
                if (mHandler != null) {
                    Message msg = new Message();
                    msg.arg1 = currentType;
                    msg.arg2 = 1;
                    mHandler.sendMessage(msg);
                }
            } catch (Exception e) {
                mCamera.release();
                mCamera = null;
            }
        }
    }
}
