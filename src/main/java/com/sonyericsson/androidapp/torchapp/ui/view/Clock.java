/*
 * Renders a round countdown dial from two bitmaps. Off shows the background image, on shows the
 * fill image, and running shows the fill with a clockwise wedge of background that grows from
 * twelve o'clock. setState switches the mode, and for running it starts or restarts a CountTimer
 * thread that turns elapsed time into degrees in currentProgress. The thread does not redraw the
 * view itself: it sends a message to handler, which calls invalidate, and onDraw then reads
 * currentProgress.
 */
package com.sonyericsson.androidapp.torchapp.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.sonyericsson.androidapp.torchapp.R;
import com.sonyericsson.androidapp.torchapp.util.Constants;
import com.sonyericsson.androidapp.torchapp.util.Logger;

public class Clock extends View {
	public static final int STATE_OFF = 0;
	public static final int STATE_ON = 1;
	public static final int STATE_RUNNING = 2;
	
	private static final int INVALIDATE = 101;
	private static final int MAX_PROGRESS = 360;
	private static final int START_ANGLE = 270;
	private int state = STATE_OFF;
	/**
	 * Written by the timer thread and read by onDraw, hence volatile. It holds swept degrees, not
	 * milliseconds.
	 */
	private volatile int currentProgress = 0;
	/**
	 * Created with no Looper, so it binds to the thread that constructs the view, and invalidate
	 * runs on that thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.arg1 == INVALIDATE) {
				invalidate();
			}
			super.handleMessage(msg);
		};
	};
	private Rect bgRect;
	private Bitmap background;
	private Bitmap foreground;
	private CountTimer timer;
	private Paint paint;
	private int width;
	private int height;

	public Clock(Context context, AttributeSet attrs) {
		super(context, attrs);
		background = BitmapFactory.decodeResource(getResources(),
				R.drawable.torch_bg);
		foreground = BitmapFactory.decodeResource(getResources(),
				R.drawable.torch_fill);
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (state == STATE_OFF) {
			canvas.drawBitmap(background, null, bgRect, paint);
		} else if (state == STATE_ON) {
			canvas.drawBitmap(foreground, null, bgRect, paint);
		} else if (state == STATE_RUNNING){
			canvas.drawBitmap(foreground, null, bgRect, paint);
			// Clips the canvas to the wedge from 270 degrees (the top, since cos 270 = 0 and sin
			// 270 = -1 with y pointing down) to 270 + progress, so the next background draw covers
			// only elapsed time.
			getSectorClip(canvas, width/2.0F, height/2.0F, width/2.0F, START_ANGLE, currentProgress + START_ANGLE);
			Logger.D("angle = " + currentProgress);
			canvas.drawBitmap(background, null, bgRect, paint);
		}
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the measure specs, so the view is always the background bitmap's size. bgRect is
		// set only here, so onDraw relies on an earlier measure pass.
		height = background.getHeight();
		width = background.getWidth();
		bgRect = new Rect(0, 0, width, height);
		Logger.D("height = " + height + ", width = " + width);
		setMeasuredDimension(width, height);
	}
	
	/**
	 * The arc spans endAngle - startAngle degrees.
	 * Triangle plus arc form one wedge-shaped clip.
	 */
	private void getSectorClip(Canvas canvas,float center_X,float center_Y, float r, float startAngle,float endAngle){
		Path path = new Path();
		path.moveTo(center_X, center_Y);
		path.lineTo((float)(center_X + r*Math.cos(startAngle*Math.PI/180)),
				(float)(center_Y + r*Math.sin(startAngle*Math.PI/180)));
		path.lineTo((float)(center_X + r*Math.cos(endAngle*Math.PI/180)),
				(float)(center_Y + r*Math.sin(endAngle*Math.PI/180)));
		path.close();
		// 扇形的半径以内的剪切一个新的画布出来
		RectF rectF = new RectF(center_X-r, center_Y-r, center_X+r, center_Y+r);
		path.addArc(rectF, startAngle, endAngle - startAngle);
		canvas.clipPath(path);
	}

	public void setState(int state) {
		this.state = state;
		if (state == STATE_RUNNING) {
			currentProgress = 0;
			// A live thread just has its start time reset, which restarts the count without
			// starting a second thread.
			if (timer != null && timer.runing) {
				timer.refresh();
			} else {
				timer = new CountTimer();
				timer.start();
				Logger.D("start !!");
			}
		} else {
			if (timer != null) {
				// The loop sees this at its next check, after at most one 100 ms sleep.
				timer.runing = false;
			}
		}
		invalidate();
	}

	class CountTimer extends Thread{
		long clock;
		volatile boolean runing = true;
		private volatile long startTime;
		private int lastProgress;
		@Override
		public void run() {
			while(runing){
				clock = (System.nanoTime() - startTime)/1000000;
				if(clock <= Constants.DELAYED_CLOSE){
					// One progress step per DELAYED_STEP (166) ms, so 60000 ms gives at most 60000/166 = 361.
					currentProgress = (int)clock/Constants.DELAYED_STEP;
					// Posts a redraw only when the degree changes. For example, 500 ms gives
					// 500/166 = 3, which stays 3 until 664 ms.
					if(lastProgress != currentProgress){
						lastProgress = currentProgress;
						Message msg = handler.obtainMessage();
						msg.arg1 = INVALIDATE;
						handler.sendMessage(msg);
						Logger.D("time = " + clock + " ; progress" + currentProgress);
					}
					try {
						sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					// Past DELAYED_CLOSE the thread ends on its own, while state stays running and
					// the last progress stays drawn.
					runing = false;
					Logger.D("end");
					break;
				}
			}
		}
		/**
		 * 开始计时
		 */
		public synchronized void start() {
			// startTime is set before the thread begins, so the first elapsed reading is near
			// zero.
			startTime = System.nanoTime();
			super.start();
		}
		
		/**
		 * 刷新计时器
		 */
		public void refresh(){
			startTime = System.nanoTime();
		}
	}
}
