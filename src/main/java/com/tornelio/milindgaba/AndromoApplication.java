/*
 * Installs MultiDex before startup, caches the resources and application context in static fields
 * for code without its own Context, and initialises ads.
 */
package com.tornelio.milindgaba;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication {

	private static Resources resources;
	private static Context appContext;

	public static Context getAppContext() {
		return appContext;
	}
	
	/**
	 * Disabling passes the cached context, so call this after onCreate has run; before that
	 * appContext is null.
	 */
	static void configureTracking(boolean enableTracking) {
		if(enableTracking) {
			Tracking.enable();
		} else {
			Tracking.disable(appContext);
		}
	}
	
	@Override
	protected void attachBaseContext(Context context) {
		super.attachBaseContext(context);
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		resources = getResources();
		appContext = getApplicationContext();
		AdHelper.initialize(this);
	}

}
