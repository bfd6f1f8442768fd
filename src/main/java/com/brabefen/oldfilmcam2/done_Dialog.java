/*
 * Dialog shown after a frame is saved. It displays the image decoded from the newFrame path and
 * the saved file name. The share button posts on shareHandler and dismisses. The dismiss listener
 * posts on resumCamera and shows, then reloads, the static ad held by MainActivity.
 */
package com.brabefen.oldfilmcam2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class done_Dialog extends Dialog {
	private Context mContext;

	private Button shareBtn;
	private TextView mTextView1;
	private ImageView mImageView;
	private String mfileName;

	public done_Dialog(Context context, final Handler shareHandler,final  Handler resumCamera,
			String fileName, String newFrame) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.done_dialog);
		mContext = context;
		mfileName = fileName;

		shareBtn = (Button) findViewById(R.id.shareBtn);
		mTextView1 = (TextView) findViewById(R.id.textView1);
		mImageView = (ImageView) findViewById(R.id.imageView1);

		// BitmapFactory.decodeFile returns null when the path cannot be decoded, which leaves the
		// image view empty.
		mImageView.setImageBitmap(BitmapFactory.decodeFile(newFrame));
		mTextView1.setText("Saved file to: " + mfileName);
		shareBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareHandler.sendEmptyMessage(0);
				dismiss();
			}
		});

		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				resumCamera.sendEmptyMessage(0);
				// The ad is shown first and the next one is loaded afterwards, so each dismissal
				// shows an ad that was loaded earlier.
				MainActivity.startAppAd.showAd(); // show the ad
				MainActivity.startAppAd.loadAd(); // load the next ad

				dismiss();

			}
		});

		setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Back is consumed: the camera is told to resume and the dialog is cancelled.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					resumCamera.sendEmptyMessage(0);
					cancel();
					return true;
				} else {
					return false;
				}
			}
		});
	}
}
