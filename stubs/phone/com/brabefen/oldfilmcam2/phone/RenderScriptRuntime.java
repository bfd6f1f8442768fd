/*
 * Stand-in for the RenderScript runtime, which Robolectric lacks: Robolectric shadows, registered
 * in robolectric.properties. Allocations keep their bytes and hand them to their bitmap on
 * syncAll(USAGE_SHARED); the YUV-to-RGB intrinsic converts NV21 to RGBA and the blur intrinsic
 * blurs with the radius set, both on the CPU.
 */
package com.brabefen.oldfilmcam2.phone;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicYuvToRGB;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

public class RenderScriptRuntime {

	static byte[] bytes(Allocation a) {
		ShadowAllocation shadow = Shadow.extract(a);
		if (shadow.data == null) {
			shadow.data = new byte[a.getType().getX() * a.getType().getY() * 4];
		}
		return shadow.data;
	}

	static int clamp(float v) {
		return v < 0 ? 0 : v > 255 ? 255 : Math.round(v);
	}

	@Implements(Allocation.class)
	public static class ShadowAllocation {
		@RealObject
		private Allocation real;
		private byte[] data;

		@Implementation
		protected void copyFrom(byte[] d) {
			data = d.clone();
		}

		@Implementation
		protected void copyTo(byte[] d) {
			byte[] from = bytes(real);
			System.arraycopy(from, 0, d, 0, Math.min(from.length, d.length));
		}

		@Implementation
		protected void syncAll(int srcLocation) {
			Bitmap bitmap = ReflectionHelpers.getField(real, "mBitmap");
			if (srcLocation != Allocation.USAGE_SHARED || bitmap == null) {
				return;
			}
			int w = bitmap.getWidth(), h = bitmap.getHeight();
			byte[] rgba = bytes(real);
			int[] argb = new int[w * h];
			for (int i = 0; i < argb.length; i++) {
				argb[i] = (rgba[4 * i + 3] & 255) << 24 | (rgba[4 * i] & 255) << 16
						| (rgba[4 * i + 1] & 255) << 8 | rgba[4 * i + 2] & 255;
			}
			bitmap.setPixels(argb, 0, w, 0, 0, w, h);
		}
	}

	@Implements(ScriptIntrinsicYuvToRGB.class)
	public static class ShadowScriptIntrinsicYuvToRGB {
		@RealObject
		private ScriptIntrinsicYuvToRGB real;

		/** NV21: a full plane of Y, then V and U interleaved for each 2x2 block. */
		@Implementation
		protected void forEach(Allocation aout) {
			byte[] yuv = bytes(ReflectionHelpers.getField(real, "mInput"));
			int w = aout.getType().getX(), h = aout.getType().getY();
			byte[] out = new byte[w * h * 4];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					float luma = yuv[y * w + x] & 255;
					int c = w * h + (y / 2) * w + (x / 2) * 2;
					float v = (yuv[c] & 255) - 128, u = (yuv[c + 1] & 255) - 128;
					int o = (y * w + x) * 4;
					out[o] = (byte) clamp(luma + 1.402f * v);
					out[o + 1] = (byte) clamp(luma - 0.344f * u - 0.714f * v);
					out[o + 2] = (byte) clamp(luma + 1.772f * u);
					out[o + 3] = (byte) 255;
				}
			}
			aout.copyFrom(out);
		}
	}

	@Implements(ScriptIntrinsicBlur.class)
	public static class ShadowScriptIntrinsicBlur {
		@RealObject
		private ScriptIntrinsicBlur real;
		private float radius = 5f;

		@Implementation
		protected void setRadius(float radius) {
			this.radius = radius;
		}

		/** A gaussian blur of the input, across and then down. */
		@Implementation
		protected void forEach(Allocation aout) {
			byte[] in = bytes(ReflectionHelpers.getField(real, "mInput"));
			int w = aout.getType().getX(), h = aout.getType().getY();
			int r = (int) Math.ceil(radius);
			float sigma = 0.4f * radius + 0.6f;
			float[] weights = new float[2 * r + 1];
			float sum = 0;
			for (int i = -r; i <= r; i++) {
				weights[i + r] = (float) Math.exp(-i * i / (2 * sigma * sigma));
				sum += weights[i + r];
			}
			for (int i = 0; i < weights.length; i++) {
				weights[i] /= sum;
			}
			byte[] across = pass(in, w, h, weights, 4, w);
			aout.copyFrom(pass(across, w, h, weights, 4 * w, h));
		}

		/** One blur pass along lines step bytes apart from pixel to pixel, length pixels long. */
		private static byte[] pass(byte[] in, int w, int h, float[] weights, int step, int length) {
			byte[] out = new byte[in.length];
			int r = weights.length / 2;
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int pos = step == 4 ? x : y;
					int base = (y * w + x) * 4 - pos * step;
					for (int ch = 0; ch < 4; ch++) {
						float acc = 0;
						for (int k = -r; k <= r; k++) {
							int p = Math.min(length - 1, Math.max(0, pos + k));
							acc += weights[k + r] * (in[base + p * step + ch] & 255);
						}
						out[(y * w + x) * 4 + ch] = (byte) clamp(acc);
					}
				}
			}
			return out;
		}
	}
}
