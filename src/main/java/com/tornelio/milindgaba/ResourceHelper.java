/*
 * Looks up the app's label and string resources for code that holds only resource ids.
 */
package com.tornelio.milindgaba;

import android.content.Context;
import android.content.res.Resources;

/**
 * Names the app: its label resource, and the text of a string resource.
 */
public class ResourceHelper {
	public static int getAppNameResId(Context context) {
		// Is 0 when the app's label is not a resource.
		return context.getApplicationInfo().labelRes;
	}

	/** The string, or "" for -1 or an id that names none. */
	public static String getString(Context context, int resId) {
		try {
			// -1 marks "no string" and skips the lookup; any other id that names no string is
			// caught as NotFoundException.
			return resId != -1 ? context.getString(resId) : "";
		} catch (Resources.NotFoundException e) {
			return "";
		}
	}
}
