/*
 * Keeps one Record per service class name in static maps tied to the current application. A
 * service is created on its first start or bind and destroyed when it stops itself or loses its
 * last binding without having been started. A start only records with the shadow and posts its
 * delivery, so onStartCommand runs when a test idles the main looper, for example through
 * idleUntil. records() empties the maps whenever Robolectric hands out a new application, so no
 * service instance outlives its test.
 */
package com.tornelio.milindgaba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Android itself plays for the app under Robolectric, which only records
 * service starts and binds: a started intent reaches the real service's onStartCommand on the main
 * looper, a bind is answered with the real service's binder, a service that stops itself (and is
 * not bound) is destroyed, and one that was only bound is destroyed when its last client unbinds.
 * Installed for every test and the start runner through robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ServiceHost extends ShadowContextImpl {

	/**
	 * controller holds the one live instance. binder is cached while connections is above zero,
	 * lastStartId counts delivered starts, and started keeps an unbind from destroying a service
	 * that was also started.
	 */
	private static final class Record {
		ServiceController<? extends Service> controller;
		IBinder binder;
		int lastStartId;
		int connections;
		boolean started;
	}

	private static Application application;
	private static final Map<String, Record> records = new HashMap<>();
	/**
	 * Maps each client connection to its service's class name so unbindService can find the
	 * Record.
	 */
	private static final Map<ServiceConnection, String> bindings = new HashMap<>();

	@Override
	@Implementation
	protected ComponentName startService(Intent intent) {
		ComponentName component = super.startService(intent);
		// Posted rather than delivered at once, so a start made from inside another callback runs
		// after that callback returns.
		new Handler(Looper.getMainLooper()).post(() -> deliver(intent));
		return component;
	}

	@Override
	@Implementation
	protected ComponentName startForegroundService(Intent intent) {
		return startService(intent);
	}

	@Override
	@Implementation
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		String name = intent.getComponent().getClassName();
		Record record = record(name);
		// onBind runs once per binding period and its binder is shared by later clients.
		// Registering it with the application shadow lets super.bindService hand that binder to
		// the connection.
		if (record.binder == null) {
			record.binder = record.controller.get().onBind(intent);
			shadowOf(RuntimeEnvironment.getApplication())
					.setComponentNameAndServiceForBindService(intent.getComponent(), record.binder);
		}
		record.connections++;
		bindings.put(connection, name);
		return super.bindService(intent, connection, flags);
	}

	@Override
	@Implementation
	protected void unbindService(ServiceConnection connection) {
		super.unbindService(connection);
		String name = bindings.remove(connection);
		// A connection that was never bound here maps to no name and changes nothing.
		Record record = name != null ? records.get(name) : null;
		// The last unbind calls onUnbind with a null intent and drops the binder, so the next bind
		// calls onBind again. The service is destroyed only if it was never started.
		if (record != null && --record.connections == 0) {
			record.controller.get().onUnbind(null);
			record.binder = null;
			if (!record.started) {
				destroy(name);
			}
		}
	}

	/** The running instance of a service, or null. */
	public static <T extends Service> T get(Class<T> serviceClass) {
		// Goes through records(), so an instance left from an earlier test's application is never
		// returned.
		Record record = records().get(serviceClass.getName());
		return record != null ? serviceClass.cast(record.controller.get()) : null;
	}

	/** Runs the main looper until the condition holds; false after the timeout. */
	public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
		// The condition is checked after each looper pass, so it is tried at least once even with
		// a zero timeout. The 10 ms sleeps give background threads time to post. An interrupt ends
		// the wait with false.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Runs the main looper for a while, letting background work post its results. */
	public static void idleFor(long millis) {
		// The condition never holds, so this always idles for the full time.
		idleUntil(() -> false, millis);
	}

	private static void deliver(Intent intent) {
		String name = intent.getComponent().getClassName();
		Record record = records().get(name);
		// Android destroys a service whose stopSelf id equals its latest start id, so the next
		// start gets a new instance. With lastStartId 3, stopSelf(3) destroys it, while
		// stopSelf(2) leaves it running.
		if (record != null && stoppedSelf(record) && getStopSelfId(record) == record.lastStartId) {
			destroy(name);
		}
		record = record(name);
		record.started = true;
		ShadowService shadow = shadowOf(record.controller.get());
		// The shadow's stop flags are cleared through reflection so a stopSelf from an earlier
		// start is not read again after this one.
		ReflectionHelpers.setField(shadow, "selfStopped", false);
		ReflectionHelpers.setField(shadow, "stopSelfId", 0);
		// Start ids count from 1 for each Record, so a recreated service starts again at 1.
		record.controller.get().onStartCommand(intent, 0, ++record.lastStartId);
		// stopSelf() with no id during onStartCommand stops the service at once.
		if (stoppedSelf(record) && getStopSelfId(record) == 0 && record.connections == 0) {
			destroy(name);
		}
	}

	private static boolean stoppedSelf(Record record) {
		return shadowOf(record.controller.get()).isStoppedBySelf();
	}

	private static int getStopSelfId(Record record) {
		return shadowOf(record.controller.get()).getStopSelfId();
	}

	/**
	 * The services of this test's application. A new application starts with none, and its media
	 * player learns of every data source: a song lasts three minutes, a live stream has no end.
	 */
	private static Map<String, Record> records() {
		if (application != RuntimeEnvironment.getApplication()) {
			application = RuntimeEnvironment.getApplication();
			records.clear();
			bindings.clear();
			ShadowMediaPlayer.setMediaInfoProvider(source -> {
				// The private dataSource field is read through reflection, and any source ending
				// in "/live" is treated as a stream.
				if (!ReflectionHelpers.<String>getField(source, "dataSource").endsWith("/live")) {
					return new ShadowMediaPlayer.MediaInfo(180000, 0);
				}
				// A live stream reports no duration and plays until it is paused or stopped. The
				// shadow completes a source once no event lies ahead, so the completion it puts at
				// the duration gives way to one that does nothing, at the end of its time.
				ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 0);
				live.events.clear();
				// An event at Integer.MAX_VALUE milliseconds keeps the shadow from ever reaching
				// its completion.
				live.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
				return live;
			});
		}
		return records;
	}

	@SuppressWarnings("unchecked")
	private static Record record(String name) {
		Record record = records().get(name);
		if (record == null) {
			record = new Record();
			try {
				record.controller = Robolectric.buildService(
						(Class<? extends Service>) Class.forName(name));
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			// Stored before onCreate runs, so a service that binds to itself or is looked up
			// during onCreate finds this Record instead of building a second one.
			records.put(name, record);
			// Not the controller's create() or destroy(): they idle the main looper, which would
			// deliver later starts ahead of the one being delivered, to a second instance.
			record.controller.get().onCreate();
		}
		return record;
	}

	private static void destroy(String name) {
		// Removed first, so the next start or bind builds a new instance. An unknown name does
		// nothing.
		Record record = records.remove(name);
		if (record != null) {
			record.controller.get().onDestroy();
		}
	}
}
