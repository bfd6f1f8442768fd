/*
 * Runs each filter script over one frame of even grey, in the order the app uses, and checks what
 * each look must keep: the sepia channel order, equal channels for the black-and-white looks,
 * custom scaling with clamping, and a new result after each update_state.
 */
package com.brabefen.oldfilmcam2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {
	static final int W = 64, H = 48;
	final RenderScript rs = RenderScript.create(RuntimeEnvironment.getApplication());

	/** One frame of uniform grey through the script, as MainActivity joins it; RGBA bytes out. */
	byte[] run(OldFilmScript script, int grey) {
		// An ARGB_8888 bitmap gives W*H*4 bytes, the buffer size that forEach_filter copies out of
		// RGBABuffer.
		Allocation in = Allocation.createFromBitmap(rs, Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888));
		Allocation out = Allocation.createTyped(rs, in.getType(), Allocation.USAGE_SCRIPT);
		byte[] bytes = new byte[W * H * 4];
		// Alpha is filled with grey too, but forEach_filter never reads it and writes 255.
		Arrays.fill(bytes, (byte) grey);
		in.copyFrom(bytes);
		script.set_imageWidth(W);
		script.set_imageHeight(H);
		script.set_RGBABuffer(in);
		// Width must be set before this call, since the scratch position is drawn with
		// nextInt(imageWidth), which rejects 0.
		script.invoke_update_state();
		script.forEach_filter(in, out);
		out.copyTo(bytes);
		return bytes;
	}

	@Test
	public void sepiaKeepsRedOverGreenOverBlue() {
		byte[] px = run(new ScriptC_process(rs), 128);
		for (int i = 0; i < px.length; i += 4) {
			// The sepia rows sum to 1.351, 1.203 and 0.937, so grey 128 gives about 173, 154 and
			// 120. film applies the same flicker, vignette, grain and scratch to all three
			// channels at one x, y, and clamp keeps their order.
			assertTrue((px[i] & 255) >= (px[i + 1] & 255) && (px[i + 1] & 255) >= (px[i + 2] & 255));
			assertTrue((px[i] & 255) > (px[i + 2] & 255));
		}
	}

	@Test
	public void blackAndWhiteFiltersGiveEqualChannels() {
		for (OldFilmScript script : new OldFilmScript[] { new ScriptC_filter2(rs), new ScriptC_filter4(rs) }) {
			byte[] px = run(script, 90);
			for (int i = 0; i < px.length; i += 4) {
				assertEquals(px[i], px[i + 1]);
				assertEquals(px[i], px[i + 2]);
			}
		}
	}

	@Test
	public void customFactorsScaleEachChannelAndClamp() {
		ScriptC_custom_filter custom = new ScriptC_custom_filter(rs);
		custom.set_rR(2f);
		custom.set_gR(1f);
		custom.set_bR(0f);
		byte[] px = run(custom, 160);
		for (int i = 0; i < px.length; i += 4) {
			// Red is clamp(film) times 2, clamped again, and green is clamp(film) times 1. So red
			// is min(255, 2 * green): 160 filmed to 140 gives 255.
			assertEquals(Math.min(255, 2 * (px[i + 1] & 255)), px[i] & 255);
			assertEquals(0, px[i + 2]);
		}
	}

	@Test
	public void updateStateMovesTheFilmOnFromFrameToFrame() {
		ScriptC_filter2 script = new ScriptC_filter2(rs);
		// Each run calls update_state, which draws a new grain seed and scratch, so two runs of
		// the same frame should differ.
		assertFalse(Arrays.equals(run(script, 128), run(script, 128)));
	}
}
