/*
 * Dialog with three sliders that edit red, green and blue factors, which are kept in preferences
 * as decimal strings. The constructor reads the saved factors, copies them to the _TMP keys and
 * sets each slider to ten times its factor. Each slider move writes progress divided by ten to its
 * _TMP key and posts a message on changingRGB. The done button copies the three _TMP values into
 * the saved keys, posts changedRGB and dismisses. Back or cancel posts dismissChangeRGB instead,
 * so the saved keys keep their old values.
 */
package com.brabefen.oldfilmcam2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

public class customeRGB extends Dialog {
	private Context mContext;
	private Boolean acceptChange;


	private ImageButton doneBtn;
	private TextView redValue, greenValue, blueValue;
	private SeekBar redSeekBar, greenSeekBar, blueSeekBar;

	public customeRGB(Context context, final Handler changingRGB,
			final Handler changedRGB, final Handler dismissChangeRGB) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.rgb_cutom_setting);
		mContext = context;
		acceptChange = false;
		
		// Factors are stored as strings, and "1" is passed as the fallback; parseFloat throws
		// NumberFormatException on stored text that is not a number.
		Float rR = Float.parseFloat(PreferenceUtil.getValue(mContext, Var.KEY_RED, "1"));
		Float gR = Float.parseFloat(PreferenceUtil.getValue(mContext, Var.KEY_GREEN, "1"));
		Float bR = Float.parseFloat(PreferenceUtil.getValue(mContext, Var.KEY_BLUE, "1"));

		doneBtn = (ImageButton) findViewById(R.id.doneBtn);

		redValue = (TextView) findViewById(R.id.redValue);
		greenValue = (TextView) findViewById(R.id.greenValue);
		blueValue = (TextView) findViewById(R.id.blueValue);

		redSeekBar = (SeekBar) findViewById(R.id.redSeekBar);
		greenSeekBar = (SeekBar) findViewById(R.id.greenSeekBar);
		blueSeekBar = (SeekBar) findViewById(R.id.blueSeekBar);

		// One progress step stands for 0.1 of the factor.
		redSeekBar.incrementProgressBy(1);
		// Progress is the factor times ten, truncated: 1.25 becomes 12. Listeners are attached
		// afterwards, so the _TMP keys start from the saved factors here, not from a slider
		// moved in an earlier dialog that was cancelled.
		PreferenceUtil.setValue(mContext, Var.KEY_RED_TMP, Float.toString(rR));
		PreferenceUtil.setValue(mContext, Var.KEY_GREEN_TMP, Float.toString(gR));
		PreferenceUtil.setValue(mContext, Var.KEY_BLUE_TMP, Float.toString(bR));
		// SeekBar clamps progress to its own range, so a factor outside that range shows its full
		// value in the text while the slider sits at the end.
		redSeekBar.setProgress((int) (rR * 10));
		redValue.setText(Float.toString(rR));

		greenSeekBar.incrementProgressBy(1);
		greenSeekBar.setProgress((int) (gR * 10));
		greenValue.setText(Float.toString(gR));

		blueSeekBar.incrementProgressBy(1);
		blueSeekBar.setProgress((int) (bR * 10));
		blueValue.setText(Float.toString(bR));

		redSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progresValue, boolean fromUser) {
						// Progress 12 gives 12 / 10.0 = 1.2 and the string "1.2", which parseFloat
						// reads back the next time the dialog opens. fromUser is ignored, so
						// changes made in code are stored too.
						String tmp = Double.toString(progresValue / 10.0);
						redValue.setText(tmp);
						// The saved KEY_RED stays as it was until done is pressed, so a preview
						// driven by changingRGB sees the new value only through KEY_RED_TMP.
						PreferenceUtil.setValue(mContext, Var.KEY_RED_TMP, tmp);
						changingRGB.sendEmptyMessage(0);
					}
				});

		greenSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progresValue, boolean fromUser) {
						// Same conversion as red: progress 7 is stored as "0.7".
						String tmp = Double.toString(progresValue / 10.0);
						greenValue.setText(tmp);
						PreferenceUtil.setValue(mContext, Var.KEY_GREEN_TMP, tmp);
						changingRGB.sendEmptyMessage(0);
					}
				});

		blueSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progresValue, boolean fromUser) {
						// Same conversion as red, written to the blue temporary key.
						String tmp = Double.toString(progresValue / 10.0);
						blueValue.setText(tmp);
						PreferenceUtil.setValue(mContext, Var.KEY_BLUE_TMP, tmp);
						changingRGB.sendEmptyMessage(0);
					}
				});

		doneBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The constructor wrote all three _TMP keys before any listener was attached, so
				// these reads return the latest slider values.
				String rR = PreferenceUtil.getValue(mContext, Var.KEY_RED_TMP, "1");
				String gR = PreferenceUtil.getValue(mContext, Var.KEY_GREEN_TMP, "1");
				String bR = PreferenceUtil.getValue(mContext, Var.KEY_BLUE_TMP, "1");
				
				PreferenceUtil.setValue(mContext, Var.KEY_RED, rR);
				PreferenceUtil.setValue(mContext, Var.KEY_GREEN, gR);
				PreferenceUtil.setValue(mContext, Var.KEY_BLUE, bR);

				// changedRGB is posted only after all three saved keys are written, so its handler
				// reads the committed factors.
				changedRGB.sendEmptyMessage(0);
				dismiss();
			}
		});

		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				dismiss();

			}
		});

		// Cancelling reports on dismissChangeRGB and does not copy the _TMP values into the saved
		// keys.
		setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dismissChangeRGB.sendEmptyMessage(0);
				cancel();
			}
		});

		setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Back is consumed here, so the dialog's default back handling does not run and
				// the saved factors stay unchanged.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dismissChangeRGB.sendEmptyMessage(0);
					cancel();
					return true;
				} else {
					return false;
				}
			}
		});
	}
}
