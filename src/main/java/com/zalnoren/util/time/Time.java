package com.zalnoren.util.time;

/** Time source for timeouts. */
public final class Time {

	private Time() {
	}

	/** A monotonic millisecond clock; only differences between two ticks are meaningful. */
	public static long getTick() {
		return System.nanoTime() / 1000000L;
	}
}
