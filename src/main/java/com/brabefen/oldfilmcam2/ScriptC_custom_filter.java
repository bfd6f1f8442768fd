package com.brabefen.oldfilmcam2;

import android.renderscript.RenderScript;

/** Colour old film with the red, green and blue channels multiplied by rR, gR and bR. */
public class ScriptC_custom_filter extends OldFilmScript {
	private float rR = 1f, gR = 1f, bR = 1f;

	public ScriptC_custom_filter(RenderScript rs) {
		super(rs);
	}

	public void set_rR(float v) {
		rR = v;
	}

	public void set_gR(float v) {
		gR = v;
	}

	public void set_bR(float v) {
		bR = v;
	}

	@Override
	protected void filter(int[] px, int x, int y) {
		px[0] = clamp(clamp(film(px[0], x, y)) * rR);
		px[1] = clamp(clamp(film(px[1], x, y)) * gR);
		px[2] = clamp(clamp(film(px[2], x, y)) * bR);
	}
}
