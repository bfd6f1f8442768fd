/*
 * Drives the custom colour dialog through Phone: it opens the dialog from the filter strip, moves
 * the red, green and blue sliders, and reads back the preview's centre pixel and the factors saved
 * in preferences. One test confirms with done and restarts the app to find the factors kept. The
 * other backs out and expects the earlier factors back with nothing saved.
 */
package com.brabefen.oldfilmcam2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brabefen.oldfilmcam2.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CustomRGBTest {
	/**
	 * Both halves at 128 give one even mid-grey frame, so any gap between red and blue comes from
	 * the factors.
	 */
	static final byte[] GREY = MainActivityTest.halves(128, 128);

	static void open(MainActivity activity) {
		activity.findViewById(R.id.filterBtn).performClick();
		Phone.find(activity, "customFilter").performClick();
		Phone.idle();
	}

	static void slide(MainActivity activity, String bar, int progress) {
		((SeekBar) Phone.find(activity, bar)).setProgress(progress);
		Phone.idle();
	}

	/** The centre pixel's red and blue in the preview after one more grey frame. */
	static int[] redBlue(MainActivity activity) throws InterruptedException {
		Phone.frame(activity, GREY);
		int pixel = MainActivityTest.shown(activity).getPixel(320, 240);
		return new int[] { Color.red(pixel), Color.blue(pixel) };
	}

	@Test
	public void slidersChangeThePreviewAndDoneKeepsTheFactorsAcrossARestart() throws Exception {
		ActivityController<MainActivity> controller = Phone.start();
		MainActivity activity = controller.get();
		open(activity);
		assertEquals("1.0", ((TextView) Phone.find(activity, "redValue")).getText().toString());
		slide(activity, "redSeekBar", 20);
		slide(activity, "blueSeekBar", 0);
		// Progress 20 is expected to read 2.0, and later 15 to give 1.5: the factor is progress
		// over ten.
		assertEquals("2.0", ((TextView) Phone.find(activity, "redValue")).getText().toString());
		int[] rb = redBlue(activity);
		// A grey near 128 with red doubled should pass 200, and blue times 0 must come out as
		// exactly 0.
		assertTrue(rb[0] > 200);
		assertEquals(0, rb[1]);

		Phone.find(activity, "doneBtn").performClick();
		Phone.idle();
		Phone.stop(controller);
		activity = Phone.start().get();
		open(activity);
		assertEquals(20, ((SeekBar) Phone.find(activity, "redSeekBar")).getProgress());
		// Green was never moved, so 10, a factor of 1.0, is the default that was kept.
		assertEquals(10, ((SeekBar) Phone.find(activity, "greenSeekBar")).getProgress());
		assertEquals(0, ((SeekBar) Phone.find(activity, "blueSeekBar")).getProgress());
		assertEquals("0.0", ((TextView) Phone.find(activity, "blueValue")).getText().toString());
	}

	@Test
	public void backRestoresTheFactorsHeldBeforeAndSavesNothing() throws Exception {
		MainActivity activity = Phone.start().get();
		open(activity);
		slide(activity, "blueSeekBar", 0);
		assertEquals(0, redBlue(activity)[1]);
		Phone.back(activity);
		assertNull(Phone.topDialog());
		int[] rb = redBlue(activity);
		// After back, red and blue both have factor 1 again, so the grey pixel stays close to
		// grey.
		assertTrue(Math.abs(rb[0] - rb[1]) < 10);
		// A null default here shows that no blue key was ever written.
		assertNull(PreferenceUtil.getValue(activity, Var.KEY_BLUE, null));

		// The slider moved in the cancelled dialog is not saved by a later done.
		open(activity);
		slide(activity, "redSeekBar", 15);
		Phone.find(activity, "doneBtn").performClick();
		Phone.idle();
		assertEquals("1.5", PreferenceUtil.getValue(activity, Var.KEY_RED, null));
		// Done stores all three factors, and blue is 1.0, not the 0 from the cancelled dialog.
		assertEquals("1.0", PreferenceUtil.getValue(activity, Var.KEY_BLUE, null));
	}
}
