/*
 * Hands out increasing ints from one shared AtomicInteger, so concurrent callers never get the
 * same value.
 */
package com.tornelio.milindgaba;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for pending intents, a new one on every call. The count starts from the clock, so
 * a restarted app does not reuse the codes of pending intents that are still alive.
 */
public class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

	public static int next() {
		return lastId.incrementAndGet();
	}
}
