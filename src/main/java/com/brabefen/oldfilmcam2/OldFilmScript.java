package com.brabefen.oldfilmcam2;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import java.util.Random;

/**
 * The part the five filter scripts share, run on the CPU through the allocations' RGBA bytes.
 * Each kernel reads RGBABuffer around its pixel within imageWidth x imageHeight, and
 * update_state() moves the per-frame state of old film on: the grain, a small flicker of the
 * light, a scratch down the frame and a small vertical jitter.
 */
abstract class OldFilmScript {
	protected int imageWidth;
	protected int imageHeight;
	private Allocation RGBABuffer;

	private final Random random = new Random();
	private int grainSeed;
	private float flicker = 1f;
	private int scratchX = -1;
	private int jitter;

	OldFilmScript(RenderScript rs) {
	}

	public void set_imageWidth(int v) {
		imageWidth = v;
	}

	public void set_imageHeight(int v) {
		imageHeight = v;
	}

	public void set_RGBABuffer(Allocation v) {
		RGBABuffer = v;
	}

	public void invoke_update_state() {
		grainSeed = random.nextInt();
		flicker = 0.92f + 0.16f * random.nextFloat();
		// Most frames carry a scratch, at a new place each time.
		scratchX = random.nextInt(4) == 0 ? -1 : random.nextInt(imageWidth);
		jitter = random.nextInt(5) - 2;
	}

	public void forEach_filter(Allocation ain, Allocation aout) {
		byte[] in = new byte[imageWidth * imageHeight * 4];
		RGBABuffer.copyTo(in);
		byte[] out = new byte[in.length];
		int[] px = new int[3];
		for (int y = 0; y < imageHeight; y++) {
			int sy = Math.min(imageHeight - 1, Math.max(0, y + jitter));
			for (int x = 0; x < imageWidth; x++) {
				int i = (sy * imageWidth + x) * 4;
				px[0] = in[i] & 255;
				px[1] = in[i + 1] & 255;
				px[2] = in[i + 2] & 255;
				filter(px, x, y);
				int o = (y * imageWidth + x) * 4;
				out[o] = (byte) clamp(px[0]);
				out[o + 1] = (byte) clamp(px[1]);
				out[o + 2] = (byte) clamp(px[2]);
				out[o + 3] = (byte) 255;
			}
		}
		aout.copyFrom(out);
	}

	/** Turns px, the r, g and b of the pixel at x, y, into the script's look, in place. */
	protected abstract void filter(int[] px, int x, int y);

	static int clamp(float v) {
		return v < 0 ? 0 : v > 255 ? 255 : Math.round(v);
	}

	static float luma(int[] px) {
		return 0.299f * px[0] + 0.587f * px[1] + 0.114f * px[2];
	}

	/** Grain of this frame at x, y: from -amount to amount. */
	protected int grain(int x, int y, int amount) {
		int h = x * 73856093 ^ y * 19349663 ^ grainSeed;
		h ^= h >>> 13;
		h *= 0x5bd1e995;
		h ^= h >>> 15;
		return (h & 255) * (2 * amount + 1) / 256 - amount;
	}

	/** One channel value v through old film: flicker, a dark vignette, grain and the scratch. */
	protected float film(float v, int x, int y) {
		float dx = (x - imageWidth / 2f) / (imageWidth / 2f);
		float dy = (y - imageHeight / 2f) / (imageHeight / 2f);
		float vignette = 1f - 0.35f * (dx * dx + dy * dy);
		int scratch = Math.abs(x - scratchX) <= 1 ? 70 : 0;
		return v * flicker * vignette + grain(x, y, 18) + scratch;
	}

	/** Flicker and grain alone, for the looks without the worn frame. */
	protected float light(float v, int x, int y, int amount) {
		return v * flicker + grain(x, y, amount);
	}
}
