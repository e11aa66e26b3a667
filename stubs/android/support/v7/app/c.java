// Stand-in for the support library's AlertDialog (android.support.v7.app, minified to c) and its
// Builder (c.a), minified names kept as the app calls them. The platform AlertDialog does the work.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

	protected c(Context context) {
		super(context);
	}

	public static class a {
		private final Context context;
		private CharSequence message;
		private View view;
		private DialogInterface.OnClickListener positive;
		private DialogInterface.OnClickListener negative;
		private DialogInterface.OnCancelListener cancelListener;

		public a(Context context) {
			this.context = context;
		}

		// setCancelable(true); a dialog is cancelable by default.
		public a a() {
			return this;
		}

		// setMessage
		public a b(CharSequence message) {
			this.message = message;
			return this;
		}

		// setPositiveButton(android.R.string.ok, listener)
		public a a(DialogInterface.OnClickListener listener) {
			positive = listener;
			return this;
		}

		// setNegativeButton(android.R.string.cancel, listener)
		public a b(DialogInterface.OnClickListener listener) {
			negative = listener;
			return this;
		}

		// setOnCancelListener
		public a a(DialogInterface.OnCancelListener listener) {
			cancelListener = listener;
			return this;
		}

		// setView
		public a a(View view) {
			this.view = view;
			return this;
		}

		// create
		public c b() {
			c dialog = new c(context);
			if (message != null) {
				dialog.setMessage(message);
			}
			if (view != null) {
				dialog.setView(view);
			}
			if (positive != null) {
				dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positive);
			}
			if (negative != null) {
				dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negative);
			}
			dialog.setOnCancelListener(cancelListener);
			return dialog;
		}
	}
}
