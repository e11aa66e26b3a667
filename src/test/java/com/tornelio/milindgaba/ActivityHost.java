/*
 * A Robolectric shadow for Activity that calls onPrepareDialog on the real activity and then hands
 * over to the base shadow's showDialog.
 */
package com.tornelio.milindgaba;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part of managed dialogs: as on Android, showDialog prepares a dialog every time it is
 * shown, not only when it is created (Robolectric's own shadow prepares it once).
 */
@Implements(Activity.class)
public class ActivityHost extends ShadowActivity {
	@Override
	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		// Only a dialog already created for this id is prepared here. On first show, the base
		// shadow creates and prepares it itself.
		Dialog dialog = getDialogById(id);
		if (dialog != null) {
			// onPrepareDialog is protected on Activity, so it is reached by reflection on the real
			// activity.
			ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
					ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
					ClassParameter.from(Bundle.class, args));
		}
		return super.showDialog(id, args);
	}
}
