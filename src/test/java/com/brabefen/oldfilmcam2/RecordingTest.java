/*
 * Records through the capture button with frames from Phone and checks the files in the
 * Old_Film_Camera folder of external storage: numbered JPEG frames while recording, then, after
 * stop, one mp4 beside a hidden first frame. It probes the video with the ffprobe command and
 * checks the done dialog's text and share button. It also covers the toast when an encode of no
 * frames fails, a frame lost while the folder is gone, and the counters once the dialog closes.
 */
package com.brabefen.oldfilmcam2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.brabefen.oldfilmcam2.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
	final File folder = new File(Environment.getExternalStorageDirectory(), "Old_Film_Camera");

	String[] names() {
		// The folder must exist, as list gives null otherwise and the sort would throw.
		String[] names = folder.list();
		Arrays.sort(names);
		return names;
	}

	/** Records that many frames. */
	static void record(MainActivity activity, int frames) throws Exception {
		// The same button starts and stops a recording: this first click starts it.
		activity.findViewById(R.id.btnCapture).performClick();
		for (int i = 0; i < frames; i++) {
			Phone.frame(activity, MainActivityTest.halves(200, 60));
		}
	}

	/** Stops the recording; returns the dialog on top once the encode has finished. */
	static Dialog stop(MainActivity activity) throws Exception {
		activity.findViewById(R.id.btnCapture).performClick();
		// Waits up to 600 times 50 ms, 30 s, while a ProgressDialog shows, idling the looper so
		// posts from the encode can run. It then returns the done dialog, or null when the encode
		// failed.
		for (int i = 0; i < 600 && Phone.topDialog() instanceof ProgressDialog; i++) {
			Thread.sleep(50);
			Phone.idle();
		}
		return Phone.topDialog();
	}

	@Test
	public void recordingWritesFramesAndStopEncodesThemIntoAVideo() throws Exception {
		MainActivity activity = Phone.start().get();
		record(activity, 13);
		assertEquals("REC", MainActivityTest.text(activity, R.id.REC));
		// Thirteen frames at about 1/12 s each are expected to read as one whole second, while
		// five frames still show 00 : 00.
		assertEquals("00 : 01", MainActivityTest.text(activity, R.id.FPS));
		assertEquals(13, names().length);
		assertEquals("frame_00000.jpg", names()[0]);
		// The numbers have five digits and start at 00000, so the sorted listing keeps recording
		// order.
		assertEquals("frame_00012.jpg", names()[12]);

		Dialog done = stop(activity);
		String[] names = names();
		assertEquals(2, names.length);
		assertEquals(".frame0.jpg", names[0]);
		// After the encode, the frame files are expected gone. The dot name sorts first, and the
		// video is named VID_ with eight and six digits.
		assertTrue(names[1].matches("VID_\\d{8}_\\d{6}\\.mp4"));
		File video = new File(folder, names[1]);
		Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
				"-show_entries", "stream=nb_read_frames,width", "-of", "csv=p=0", video.getPath()).start();
		// With csv=p=0, ffprobe prints width then frames read, so 640,13 means one video frame per
		// recorded frame. ffprobe must be on the PATH.
		assertEquals("640,13", new String(probe.getInputStream().readAllBytes()).trim());
		assertEquals("Saved file to: " + folder + "//" + names[1],
				((TextView) done.findViewById(R.id.textView1)).getText().toString());
	}

	@Test
	public void aRecordingUnderASecondIsEncodedAndAFailedEncodeIsShown() throws Exception {
		MainActivity activity = Phone.start().get();
		record(activity, 5);
		assertEquals("00 : 00", MainActivityTest.text(activity, R.id.FPS));
		assertTrue(stop(activity) instanceof done_Dialog);
		assertEquals(2, names().length);
		Phone.back(activity);

		record(activity, 0);
		// A recording of no frames is expected to fail the encode: no dialog, a toast, Ready again
		// and the preview running.
		assertEquals(null, stop(activity));
		assertEquals("Processing Video Failed", ShadowToast.getTextOfLatestToast());
		assertEquals("Ready", MainActivityTest.text(activity, R.id.REC));
		assertTrue(shadowOf(MainActivityTest.camera(activity)).isPreviewing());
	}

	@Test
	public void aFrameThatCannotBeSavedIsSkippedAndItsNumberGivenBack() throws Exception {
		MainActivity activity = Phone.start().get();
		record(activity, 0);
		assertTrue(folder.delete());
		Phone.frame(activity, MainActivityTest.halves(200, 60));
		assertTrue(folder.mkdir());
		Phone.frame(activity, MainActivityTest.halves(200, 60));
		// With the folder deleted, the first frame cannot be saved. The next one, after mkdir,
		// takes its number, so only frame_00000.jpg is there.
		assertArrayEquals(new String[] { "frame_00000.jpg" }, names());
	}

	@Test
	public void shareOffersTheVideoToTheFacebookAppOnlyWhenInstalled() throws Exception {
		MainActivity activity = Phone.start().get();
		record(activity, 13);
		stop(activity).findViewById(R.id.shareBtn).performClick();
		Phone.idle();
		assertEquals("Facebook app not found", ShadowToast.getTextOfLatestToast());
		// Without the package installed, share only toasts and starts nothing.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		// Registers the package and a resolver for SEND of video/mp4, so the share finds it.
		Phone.installShareApp(activity, "com.facebook.katana");
		record(activity, 13);
		stop(activity).findViewById(R.id.shareBtn).performClick();
		Phone.idle();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("video/mp4", send.getType());
		assertEquals("com.facebook.katana", send.getPackage());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// Expects a chooser around a SEND aimed at that package, whose stream is a content Uri
		// from the media store's external videos.
		assertTrue(stream.toString().startsWith("content://media/external/video/media/"));
	}

	@Test
	public void closingTheDoneDialogResumesThePreviewAndResetsTheCounters() throws Exception {
		MainActivity activity = Phone.start().get();
		record(activity, 13);
		stop(activity);
		// The preview stays stopped while the done dialog shows.
		assertTrue(!shadowOf(MainActivityTest.camera(activity)).isPreviewing());
		Phone.back(activity);
		assertEquals(null, Phone.topDialog());
		assertEquals("00 : 00", MainActivityTest.text(activity, R.id.FPS));
		assertEquals("Ready", MainActivityTest.text(activity, R.id.REC));
		assertTrue(shadowOf(MainActivityTest.camera(activity)).isPreviewing());

		activity.findViewById(R.id.btnCapture).performClick();
		Phone.frame(activity, MainActivityTest.halves(200, 60));
		// The next recording numbers from 00000 again. names()[1] is the earlier video, still
		// there, and so is .frame0.jpg.
		assertArrayEquals(new String[] { ".frame0.jpg", names()[1], "frame_00000.jpg" }, names());
	}
}
