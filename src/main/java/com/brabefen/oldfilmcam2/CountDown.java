package com.brabefen.oldfilmcam2;

import android.os.CountDownTimer;
import android.os.Handler;
import android.widget.TextView;

public class CountDown {
	private Handler handler;
	private TextView timeView;
	public CountDownTimer timer;
	
	public void setTvTime(TextView timeView) {
		this.timeView = timeView;
	}

	public void setOnTickListener(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Replaces any running timer with a one-second one; when it finishes, it posts message 0 to
	 * the handler, so the handler must be set first.
	 */
	public void tick() {


		// Stop the last timer in order to start the new one.
		if (timer != null) {
			// Stop the timer
			timer.cancel();

		}

		// Interval equals duration, so onTick does no work.
		timer = new CountDownTimer(1000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				handler.sendEmptyMessage(0);

			}
		};

		// Start the timer
		timer.start();
		

	}
	
	public void cancel() {
		if(timer!=null)
			timer.cancel();
	}
}
