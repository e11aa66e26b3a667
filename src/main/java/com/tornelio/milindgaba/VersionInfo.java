/*
 * Asks the PackageManager for this app's own package info. A missing package and a null
 * versionName both give the same empty result.
 */
package com.tornelio.milindgaba;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version name from its package, or "" when it cannot be read.
 */
public class VersionInfo {
	public static String getVersionName(Context context) {
		try {
			String versionName = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName;
			return versionName != null ? versionName : "";
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
