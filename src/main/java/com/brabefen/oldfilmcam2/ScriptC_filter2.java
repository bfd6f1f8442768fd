package com.brabefen.oldfilmcam2;

import android.renderscript.RenderScript;

/** Black-and-white old film: grey tones, grain, flicker, a scratch and a vignette. */
public class ScriptC_filter2 extends OldFilmScript {
	public ScriptC_filter2(RenderScript rs) {
		super(rs);
	}

	@Override
	protected void filter(int[] px, int x, int y) {
		int v = clamp(film(luma(px), x, y));
		px[0] = v;
		px[1] = v;
		px[2] = v;
	}
}
