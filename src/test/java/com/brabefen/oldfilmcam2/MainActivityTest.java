/*
 * Checks MainActivity under Robolectric, reading its private camera, imageWidth and
 * RenderScriptIsWorking fields by reflection. It covers what a start prepares, the filter strip
 * toggle, the choice of preview size, releasing the camera, the filtered preview and the frame
 * gate. Frames are NV21 buffers built by halves and fed through the shadow camera's preview
 * callback. The preview is read back as the bitmap in the output ImageView.
 */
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

	/** A 640x480 frame whose left half is light and right half dark, grey throughout. */
	static byte[] halves(int light, int dark) {
		return halves(640, 480, light, dark);
	}

	static byte[] halves(int width, int height, int light, int dark) {
		// NV21 has a full-size Y plane, then V and U at a quarter of the size, so it takes
		// width*height*3/2 bytes: 460800 for 640x480.
		byte[] nv21 = new byte[width * height * 3 / 2];
		// A chroma of 128 carries no colour, so the whole frame is grey.
		Arrays.fill(nv21, (byte) 128);
		for (int i = 0; i < width * height; i++) {
			// i % width is the column: for 640 wide, columns 0 to 319 take light and 320 to 639
			// take dark.
			nv21[i] = (byte) (i % width < width / 2 ? light : dark);
		}
		return nv21;
	}

	static boolean working(MainActivity activity) {
		return ReflectionHelpers.getField(activity, "RenderScriptIsWorking");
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
		File ffmpeg = new File("/data/data/com.brabefen.oldfilmcam2/ffmpeg");
		// A leftover frame file is planted and the ffmpeg binary is removed, so the asserts show
		// that the start deletes the one and writes the other, executable.
		ffmpeg.delete();

		MainActivity activity = Phone.start().get();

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
		/**
		 * Static, because Robolectric creates the shadow itself: each test sets it before
		 * Phone.start.
		 */
		static String sizes;

		@Implementation
		protected Camera.Parameters getParameters() {
			Camera.Parameters params = super.getParameters();
			if (!sizes.equals(params.get("preview-size-values"))) {
				params.set("preview-size", "176x144");
				params.set("preview-size-values", sizes);
			}
			return params;
		}
	}

	@Test
	@Config(shadows = SmallStartCamera.class)
	public void keepsTheSupportedPreviewSizeNearestTo640x480AndTheEarlierOnATie() {
		SmallStartCamera.sizes = "320x240,720x480,560x480";
		MainActivity activity = Phone.start().get();
		Camera.Size kept = camera(activity).getParameters().getPreviewSize();
		// Off 640x480, 320x240 is 320 wide and 240 high away, while 720x480 and 560x480 are both
		// 80 away. That is a tie, so the earlier one, 720x480, is expected to be kept.
		assertEquals(720, kept.width);
		assertEquals(480, kept.height);
		// The activity's imageWidth is expected to follow the kept size.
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
		// At row 240, x 160 falls in the light half and x 480 in the dark half.
		int light = shown.getPixel(160, 240), dark = shown.getPixel(480, 240);
		assertTrue(Color.red(light) > Color.red(dark) + 100);
		// The starting look is expected to leave red above blue on a grey input.
		assertTrue(Color.red(light) > Color.blue(light));
	}

	@Test
	@Config(shadows = SmallStartCamera.class)
	public void frameGateDropsFramesSoonerThanTheGateOrWhileAPassRuns() throws Exception {
		// One size only, and a small one, so a pass ends well within FRAME_MS.
		SmallStartCamera.sizes = "176x144"; // a pass far quicker than the gate
		MainActivity activity = Phone.start().get();
		Camera camera = camera(activity);
		byte[] light = halves(176, 144, 220, 220), dark = halves(176, 144, 20, 20);
		Phone.frame(activity, light);
		shadowOf(camera).invokePreviewCallback(dark);
		// Phone.frame set lastFrame just now, so this dark frame comes sooner than the gate and is
		// expected to start no pass.
		assertFalse(working(activity));

		Thread.sleep(Phone.FRAME_MS);
		shadowOf(camera).invokePreviewCallback(dark);
		// Past the gate, the dark frame is expected to start a pass that is still running when the
		// callback returns.
		assertTrue(working(activity));
		Thread.sleep(Phone.FRAME_MS);
		shadowOf(camera).invokePreviewCallback(light);
		Phone.finishPass(activity);
		assertFalse(working(activity));
		// Red under 100 at the centre, 88, 72, shows the dark frame is the one shown, so the light
		// frame that came while its pass ran was dropped.
		assertTrue(Color.red(shown(activity).getPixel(88, 72)) < 100);
	}
}
