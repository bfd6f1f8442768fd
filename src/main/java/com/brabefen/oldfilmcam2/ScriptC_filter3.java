package com.brabefen.oldfilmcam2;

import android.renderscript.RenderScript;

/** Faded warm colour: low contrast, lifted blacks leaning to red and yellow, light grain. */
public class ScriptC_filter3 extends OldFilmScript {
	public ScriptC_filter3(RenderScript rs) {
		super(rs);
	}

	@Override
	protected void filter(int[] px, int x, int y) {
		px[0] = clamp(light(0.70f * px[0] + 62, x, y, 8));
		px[1] = clamp(light(0.68f * px[1] + 45, x, y, 8));
		px[2] = clamp(light(0.55f * px[2] + 30, x, y, 8));
	}
}
