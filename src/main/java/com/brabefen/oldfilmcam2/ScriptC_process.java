package com.brabefen.oldfilmcam2;

import android.renderscript.RenderScript;

/** Sepia old film: warm brown tones, grain, flicker, a scratch and a vignette. */
public class ScriptC_process extends OldFilmScript {
	public ScriptC_process(RenderScript rs) {
		super(rs);
	}

	@Override
	protected void filter(int[] px, int x, int y) {
		float r = px[0], g = px[1], b = px[2];
		px[0] = clamp(film(0.393f * r + 0.769f * g + 0.189f * b, x, y));
		px[1] = clamp(film(0.349f * r + 0.686f * g + 0.168f * b, x, y));
		px[2] = clamp(film(0.272f * r + 0.534f * g + 0.131f * b, x, y));
	}
}
