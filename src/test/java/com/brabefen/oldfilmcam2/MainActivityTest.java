package com.brabefen.oldfilmcam2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabefen.oldfilmcam2.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static Camera camera(MainActivity activity) {
		return ReflectionHelpers.getField(activity, "camera");
	}

	/** A frame whose left half is light and right half dark, grey throughout. */
	static byte[] halves(int light, int dark) {
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		Arrays.fill(nv21, (byte) 128);
		for (int i = 0; i < 640 * 480; i++) {
			nv21[i] = (byte) (i % 640 < 320 ? light : dark);
		}
		return nv21;
	}

	static Bitmap shown(MainActivity activity) {
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.outputImageView)).getDrawable()).getBitmap();
	}

	@Test
	public void startPreparesFfmpegFolderCameraAndLabels() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "Old_Film_Camera");
		folder.mkdirs();
		File stale = new File(folder, "frame_00007.jpg");
		stale.createNewFile();

		MainActivity activity = Phone.start().get();

		File ffmpeg = new File("/data/data/com.brabefen.oldfilmcam2/ffmpeg");
		assertTrue(ffmpeg.length() > 0 && ffmpeg.canExecute());
		assertFalse(stale.exists());
		assertEquals("00 : 00", text(activity, R.id.FPS));
		assertEquals("Ready", text(activity, R.id.REC));
		assertEquals(View.GONE, activity.findViewById(R.id.hsv).getVisibility());
		Camera camera = camera(activity);
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(ImageFormat.NV21, camera.getParameters().getPreviewFormat());
	}

	@Test
	public void filterButtonShowsAndHidesTheStrip() {
		MainActivity activity = Phone.start().get();
		activity.findViewById(R.id.filterBtn).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.hsv).getVisibility());
		activity.findViewById(R.id.filterBtn).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.hsv).getVisibility());
	}

	/** A camera that starts at 176x144, so that every size it supports is nearer to 640x480. */
	@Implements(Camera.class)
	public static class SmallStartCamera extends ShadowCamera {
		static final String SIZES = "320x240,720x480,560x480";

		@Implementation
		protected Camera.Parameters getParameters() {
			Camera.Parameters params = super.getParameters();
			if (!SIZES.equals(params.get("preview-size-values"))) {
				params.set("preview-size", "176x144");
				params.set("preview-size-values", SIZES);
			}
			return params;
		}
	}

	@Test
	@Config(shadows = SmallStartCamera.class)
	public void keepsTheSupportedPreviewSizeNearestTo640x480AndTheEarlierOnATie() {
		MainActivity activity = Phone.start().get();
		Camera.Size kept = camera(activity).getParameters().getPreviewSize();
		assertEquals(720, kept.width);
		assertEquals(480, kept.height);
		assertEquals(720, (int) ReflectionHelpers.getField(activity, "imageWidth"));
	}

	@Test
	public void destroyingTheSurfaceReleasesTheCamera() {
		ActivityController<MainActivity> controller = Phone.start();
		Camera camera = camera(controller.get());
		Phone.stop(controller);
		assertTrue(shadowOf(camera).isReleased());
		assertFalse(shadowOf(camera).isPreviewing());
	}

	@Test
	public void previewShowsTheCameraPictureThroughTheFilter() throws Exception {
		MainActivity activity = Phone.start().get();
		Phone.frame(activity, halves(220, 30));
		Bitmap shown = shown(activity);
		int light = shown.getPixel(160, 240), dark = shown.getPixel(480, 240);
		assertTrue(Color.red(light) > Color.red(dark) + 100);
		assertTrue(Color.red(light) > Color.blue(light));
	}

	@Test
	public void frameGateDropsFramesWhileAPassRunsOrSoonerThanTheGate() throws Exception {
		MainActivity activity = Phone.start().get();
		Phone.frame(activity, halves(220, 220));
		int lightRed = Color.red(shown(activity).getPixel(320, 240));

		// A pass runs until its result is shown on the main thread.
		Thread.sleep(Phone.FRAME_MS);
		Camera camera = camera(activity);
		shadowOf(camera).invokePreviewCallback(halves(220, 220));
		Thread.sleep(Phone.FRAME_MS);
		shadowOf(camera).invokePreviewCallback(halves(20, 20));
		while (ReflectionHelpers.<Boolean>getField(activity, "RenderScriptIsWorking")) {
			Thread.sleep(2);
			Phone.idle();
		}
		// Sooner than the gate after the pass before.
		shadowOf(camera).invokePreviewCallback(halves(20, 20));
		Phone.idle();
		assertTrue(Math.abs(Color.red(shown(activity).getPixel(320, 240)) - lightRed) < 60);

		Phone.frame(activity, halves(20, 20));
		assertTrue(Color.red(shown(activity).getPixel(320, 240)) < lightRed - 100);
	}
}
