package com.brabefen.oldfilmcam2;

import android.renderscript.RenderScript;

/** Hard-contrast black and white: deep blacks, bright whites and coarse grain. */
public class ScriptC_filter4 extends OldFilmScript {
	public ScriptC_filter4(RenderScript rs) {
		super(rs);
	}

	@Override
	protected void filter(int[] px, int x, int y) {
		int v = clamp(light((luma(px) - 128) * 2.2f + 128, x, y, 24));
		px[0] = v;
		px[1] = v;
		px[2] = v;
	}
}
