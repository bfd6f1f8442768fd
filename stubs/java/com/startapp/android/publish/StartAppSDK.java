/*
 * Stand-in for the StartApp ad SDK: no network, no ads. Each call logs one line naming itself,
 * so a run shows when the SDK would act.
 */
package com.startapp.android.publish;

import android.content.Context;
import android.util.Log;

public class StartAppSDK {
	public static void init(Context context, String appId, boolean returnAds) {
		Log.i("StartAppSDK", "init " + appId);
	}
}
