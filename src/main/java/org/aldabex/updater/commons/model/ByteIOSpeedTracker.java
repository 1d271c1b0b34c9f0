/*
 * Measures a byte transfer rate by sampling a cumulative byte count from a supplier and dividing
 * its growth since the previous sample by the elapsed time. Samples are taken either on demand
 * through updateAndGetIOSpeed, which is allowed only when no listener was given, or by a
 * fixed-rate ThreadPool task that hands each new rate to the listener. Each sample replaces the
 * stored time and byte baseline, and resetTrackedBytes restarts that baseline at zero bytes from
 * now.
 */
package org.aldabex.updater.commons.model;

import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.DoubleConsumer;
import java.util.function.LongSupplier;

import org.aldabex.updater.commons.util.concurrent.ThreadPool;

public class ByteIOSpeedTracker {
	/**
	 * Kept as a double so the elapsed-time division in updateIOSpeed is floating-point.
	 */
	private static final double NANOS_IN_SECOND = TimeUnit.SECONDS.toNanos(1L);
	
	private final LongSupplier supplier;
	private final DoubleConsumer onUpdate;

	private long updateTimeInterval;
	private TimeUnit updateTimeUnit;
	private ScheduledFuture<?> task;
	
	private long lastUpdateNanos;
	private long lastUpdateBytes;
	private double lastUpdateIOSpeed;

	public ByteIOSpeedTracker(LongSupplier supplier) {
		this.supplier = Objects.requireNonNull(supplier);
		this.onUpdate = null;
	}

	public ByteIOSpeedTracker(LongSupplier supplier, DoubleConsumer onUpdate) {
		this.supplier = Objects.requireNonNull(supplier);
		this.onUpdate = onUpdate;
	}

	/**
	 * Interval and unit are stored before the already-scheduled check, so a call that throws still
	 * changes what the getters return.
	 */
	public synchronized void scheduleUpdateTask(long updateTimeInterval, TimeUnit updateTimeUnit) {
		this.updateTimeInterval = updateTimeInterval;
		this.updateTimeUnit = updateTimeUnit;

		if (task != null) {
			throw new IllegalStateException("The task has already been scheduled.");
		}

		// The initial delay of 0 makes the first sample run at once; without a listener the task
		// samples nothing.
		task = ThreadPool.scheduleAtFixedRate(this::updateIOSpeedListener, 0, updateTimeInterval, updateTimeUnit);
	}

	public synchronized void cancelUpdateTask() {
		if (task != null) {  	  
			// Clearing the field lets scheduleUpdateTask be called again afterwards.
			task.cancel(true);
			task = null;
		}
	}
	
	public long getUpdateTimeInterval() {
		return updateTimeInterval;
	}

	public TimeUnit getUpdateTimeUnit() {
		return updateTimeUnit;
	}

	/**
	 * The next sample counts every byte the supplier reports as new, from 0, over the time since
	 * this call.
	 */
	public synchronized void resetTrackedBytes() {
		lastUpdateNanos = System.nanoTime();
		lastUpdateBytes = 0;
	}

	/**
	 * Throws when a listener exists; otherwise takes one sample, moving the baseline, and returns
	 * its rate.
	 */
	public double updateAndGetIOSpeed() {
		if (onUpdate != null) {
			throw new UnsupportedOperationException("A listener has already been provided and this method cannot be called externally.");
		}
		return updateIOSpeed();
	}

	private synchronized double updateIOSpeed() {
		final long startNanos = System.nanoTime();
		final long prevStartNanos = lastUpdateNanos;
		final long prevStartBytes = lastUpdateBytes;
		final long startBytes = supplier.getAsLong();
		
		// Update the last time and bytes.
		lastUpdateNanos = startNanos;
		lastUpdateBytes = startBytes;

		// Example: baseline 1,000 bytes, now 3,000 bytes after 0.5 s gives 2,000 / 0.5 = 4,000
		// bytes per second; a falling count is clamped to 0. With no elapsed time the double
		// division yields Infinity, or NaN when no bytes were added.
		final double currentIOSpeed = Math.max(startBytes - prevStartBytes, 0) / ((startNanos - prevStartNanos) / NANOS_IN_SECOND);
		lastUpdateIOSpeed = currentIOSpeed;
		return currentIOSpeed;
	}

	private void updateIOSpeedListener() {
		if (onUpdate != null) {
			onUpdate.accept(updateIOSpeed());
		}
	}

	public double getLastUpdateIOSpeed() {
		return lastUpdateIOSpeed;
	}
}
