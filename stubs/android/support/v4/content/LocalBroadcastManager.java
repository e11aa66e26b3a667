// Stand-in for the support library's LocalBroadcastManager (android.support.v4.content).
// In-process broadcasts, delivered on the main looper.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {

	private static LocalBroadcastManager instance;

	private final Context appContext;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Registration> registrations = new ArrayList<>();

	private static final class Registration {
		final BroadcastReceiver receiver;
		final IntentFilter filter;

		Registration(BroadcastReceiver receiver, IntentFilter filter) {
			this.receiver = receiver;
			this.filter = filter;
		}
	}

	private LocalBroadcastManager(Context appContext) {
		this.appContext = appContext;
	}

	// One instance per application (a new application, as in each host test, gets a fresh one).
	public static synchronized LocalBroadcastManager getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		// The support library keeps its first instance for the whole process; this stub replaces
		// it whenever the application context changes.
		if (instance == null || instance.appContext != appContext) {
			instance = new LocalBroadcastManager(appContext);
		}
		return instance;
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		synchronized (registrations) {
			registrations.add(new Registration(receiver, filter));
		}
	}

	public void unregisterReceiver(BroadcastReceiver receiver) {
		synchronized (registrations) {
			for (int i = registrations.size() - 1; i >= 0; i--) {
				if (registrations.get(i).receiver == receiver) {
					registrations.remove(i);
				}
			}
		}
	}

	public boolean sendBroadcast(final Intent intent) {
		String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
		final List<Registration> matched = new ArrayList<>();
		synchronized (registrations) {
			for (Registration r : registrations) {
				if (r.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
						intent.getCategories(), "LocalBroadcastManager") >= 0) {
					matched.add(r);
				}
			}
		}
		if (matched.isEmpty()) {
			return false;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (Registration r : matched) {
					boolean registered;
					synchronized (registrations) {
						registered = registrations.contains(r);
					}
					if (registered) {
						r.receiver.onReceive(appContext, intent);
					}
				}
			}
		});
		return true;
	}
}
