package com.torvaza.common;

/**
 * Measures elapsed time; while it runs, the elapsed time counts up to now.
 */
public class ALPStopwatch {
	private long startTime;
	private long stopTime;
	private boolean running;

	public void reset() {
		startTime = 0;
		stopTime = 0;
		running = false;
	}

	public void start() {
		startTime = System.currentTimeMillis();
		running = true;
	}

	public void stop() {
		stopTime = System.currentTimeMillis();
		running = false;
	}

	public double getElapsedTimeMin() {
		long end = running ? System.currentTimeMillis() : stopTime;
		return (end - startTime) / 60000.0;
	}
}
