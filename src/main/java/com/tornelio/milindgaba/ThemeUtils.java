/*
 * Resolves attributes against a context's theme. Every colour lookup goes through getColor, which
 * reads one attribute into a TypedArray and falls back to the colour the caller passes when the
 * theme does not set it.
 */
package com.tornelio.milindgaba;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public class ThemeUtils {
	/** The resource an attribute of the theme points to, or 0. */
	public static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows references, so resourceId names the final resource rather than
		// another attribute. A failed resolve gives 0.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context createThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	public static int getTextColor(Context context) {
		// The fallback is opaque black, for a theme that defines no primary text colour.
		return getColor(context, android.R.attr.textColorPrimary, 0xff000000);
	}

	/** The theme's secondary text colour, or the primary one when it has none. */
	public static int getSecondaryTextColor(Context context, int primaryColor) {
		return getColor(context, android.R.attr.textColorSecondary, primaryColor);
	}

	public static int getAttrColor(Context context, int attr) {
		return getColor(context, attr, 0);
	}

	private static int getColor(Context context, int attr, int defaultColor) {
		TypedArray array = context.obtainStyledAttributes(new int[] { attr });
		try {
			return array.getColor(0, defaultColor);
		} finally {
			// The array goes back to the pool even when getColor throws, because
			// obtainStyledAttributes hands out recycled arrays.
			array.recycle();
		}
	}
}
