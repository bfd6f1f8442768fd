/*
 * Stand-in for the phone that starts the app: it launches MainActivity under Robolectric, creates
 * the preview surface, plays the steps given on the command line and prints what the screen says.
 * Run by stubs/start: Phone STORAGE [NV21FILE [step ...]], the steps being
 *   frames N | tap ID | slide ID P | back | wait S | restart | app PACKAGE | shot FILE
 */
package com.brabefen.oldfilmcam2.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brabefen.oldfilmcam2.MainActivity;
import com.brabefen.oldfilmcam2.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
	/** Real time between two camera frames: a little over the app's frame gate of 1/12 s. */
	public static final long FRAME_MS = 90;
	private static long lastFrame;

	public static void main(String[] args) {
		System.setProperty("phone.args", String.join("\n", args));
		Result result = new JUnitCore().run(Phone.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		String[] args = System.getProperty("phone.args").split("\n");
		ShadowLog.stream = System.out;
		File storage = new File(args[0]).getAbsoluteFile();
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		byte[] nv21 = args.length > 1 ? Files.readAllBytes(Paths.get(args[1])) : null;
		ActivityController<MainActivity> controller = start();
		for (int i = 2; i < args.length; i++) {
			MainActivity activity = controller.get();
			switch (args[i]) {
			case "frames":
				int n = Integer.parseInt(args[++i]);
				for (int f = 0; f < n; f++) {
					frame(activity, nv21);
				}
				break;
			case "tap":
				find(activity, args[++i]).performClick();
				idle();
				break;
			case "slide":
				View bar = find(activity, args[++i]);
				((SeekBar) bar).setProgress(Integer.parseInt(args[++i]));
				idle();
				break;
			case "back":
				back(activity);
				break;
			case "wait":
				long until = System.currentTimeMillis() + (long) (Double.parseDouble(args[++i]) * 1000);
				while (System.currentTimeMillis() < until) {
					Thread.sleep(50);
					idle();
				}
				break;
			case "restart":
				stop(controller);
				controller = start();
				break;
			case "app":
				installShareApp(activity, args[++i]);
				break;
			case "shot":
				shot(activity, new File(args[++i]));
				break;
			default:
				throw new IllegalArgumentException("unknown step " + args[i]);
			}
		}
		MainActivity activity = controller.get();
		System.out.println("FPS: " + ((TextView) activity.findViewById(R.id.FPS)).getText());
		System.out.println("REC: " + ((TextView) activity.findViewById(R.id.REC)).getText());
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		Intent started = shadowOf(activity).peekNextStartedActivity();
		if (started != null) {
			Intent offered = started.getParcelableExtra(Intent.EXTRA_INTENT);
			System.out.println("started: " + started.getAction() + (offered == null ? "" : " of "
					+ offered.getAction() + " " + offered.getType() + " " + offered.getPackage() + " "
					+ offered.getParcelableExtra(Intent.EXTRA_STREAM)));
		}
		File[] files = new File(storage, "Old_Film_Camera").listFiles();
		Arrays.sort(files);
		for (File file : files) {
			System.out.println("file: " + file.getName() + " " + file.length());
		}
	}

	/** Launches the app as its launcher does, and creates its preview surface. */
	public static ActivityController<MainActivity> start() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		SurfaceHolder holder = ((SurfaceView) controller.get().findViewById(R.id.inputSurfaceView)).getHolder();
		for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		idle();
		lastFrame = System.currentTimeMillis();
		return controller;
	}

	/** Destroys the preview surface, then finishes the activity. */
	public static void stop(ActivityController<MainActivity> controller) {
		SurfaceHolder holder = ((SurfaceView) controller.get().findViewById(R.id.inputSurfaceView)).getHolder();
		for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
		controller.pause().stop().destroy();
	}

	/**
	 * The camera delivers one frame, a little over the frame gate after the last; the pass it
	 * starts is let finish and show, and the looper's clock moves on by that time too.
	 */
	public static void frame(MainActivity activity, byte[] nv21) throws InterruptedException {
		long wait = lastFrame + FRAME_MS - System.currentTimeMillis();
		if (wait > 0) {
			Thread.sleep(wait);
		}
		lastFrame = System.currentTimeMillis();
		shadowOf((android.hardware.Camera) ReflectionHelpers.getField(activity, "camera")).invokePreviewCallback(nv21);
		finishPass(activity);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000 / 12));
	}

	/** Lets the pass under way, if any, finish and show. */
	public static void finishPass(MainActivity activity) throws InterruptedException {
		for (int i = 0; i < 5000 && ReflectionHelpers.<Boolean>getField(activity, "RenderScriptIsWorking"); i++) {
			Thread.sleep(2);
			idle();
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The dialog on top, or null when none shows. */
	public static Dialog topDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The view of that id in the dialog on top, else in the activity. */
	public static View find(MainActivity activity, String name) {
		int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		Dialog dialog = topDialog();
		View view = dialog == null ? null : dialog.findViewById(id);
		return view != null ? view : activity.findViewById(id);
	}

	/** The back key, to the dialog on top, else to the activity. */
	public static void back(MainActivity activity) {
		Dialog dialog = topDialog();
		if (dialog != null) {
			dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		} else {
			activity.onBackPressed();
		}
		idle();
	}

	/** Installs an app of that package whose one activity takes SEND of video/mp4. */
	public static void installShareApp(MainActivity activity, String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(activity.getPackageManager()).installPackage(info);
		ResolveInfo resolve = new ResolveInfo();
		resolve.activityInfo = new ActivityInfo();
		resolve.activityInfo.packageName = packageName;
		resolve.activityInfo.name = packageName + ".ShareActivity";
		shadowOf(activity.getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("video/mp4"), resolve);
	}

	/** A PNG of the dialog on top, else of the activity's window. */
	public static void shot(MainActivity activity, File file) throws Exception {
		Dialog dialog = topDialog();
		View root = (dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
