// Stand-in for the ad SDK helper, which cannot be had: there is no ad network, so no ad is shown.
package com.tornelio.milindgaba;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class AdHelper {

	public static void initialize(Context context) {
	}

	public static void loadContentAd(Activity activity, LinearLayout container) {
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}

	public static void onActivityRestart() {
	}
}
