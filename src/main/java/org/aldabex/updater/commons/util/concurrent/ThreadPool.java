/*
 * Creates and hands out three static executors: a fixed pool for general tasks, a growing pool for
 * long-running work and a single scheduling thread. initThreadPools fills the fields, and every
 * getter and submit method only reads them. A call made before initThreadPools finds null, so the
 * getters return null and the submit methods throw NullPointerException.
 */
package org.aldabex.updater.commons.util.concurrent;

import static java.lang.System.Logger.Level.INFO;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared executors of the updater. initThreadPools must run before any other method; the threads
 * are daemons, so they never keep the JVM alive.
 */
public final class ThreadPool {
	private static final System.Logger LOGGER = System.getLogger(ThreadPool.class.getName());

	private static ExecutorService threadPoolExecutor;
	private static ExecutorService longRunningThreadPoolExecutor;
	private static ScheduledExecutorService scheduledThreadPoolExecutor;

	private ThreadPool() {
	}

	public static void initThreadPools() {
		// There are at least two threads even on one processor: 1 CPU gives 2 threads and 8 CPUs
		// give 8.
		final int threads = Math.max(2, Runtime.getRuntime().availableProcessors());
		threadPoolExecutor = Executors.newFixedThreadPool(threads, daemonFactory("ThreadPool"));
		longRunningThreadPoolExecutor = Executors.newCachedThreadPool(daemonFactory("LongRunningThreadPool"));
		// One thread runs every scheduled task, so a slow task delays the tasks after it.
		scheduledThreadPoolExecutor = Executors.newScheduledThreadPool(1, daemonFactory("ScheduledThreadPool"));
		LOGGER.log(INFO, "Thread pools initialized with {} threads.", threads);
	}

	/**
	 * Each pool gets its own counter, so names restart at 1 for each pool, as in
	 * LongRunningThreadPool-1 and ThreadPool-1.
	 */
	private static ThreadFactory daemonFactory(String name) {
		final AtomicInteger counter = new AtomicInteger();
		return runnable -> {
			final Thread thread = new Thread(runnable, name + "-" + counter.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		};
	}

	public static ExecutorService getThreadPoolExecutor() {
		return threadPoolExecutor;
	}

	public static ExecutorService getLongRunningThreadPoolExecutor() {
		return longRunningThreadPoolExecutor;
	}

	public static void executeLongRunning(Runnable runnable) {
		longRunningThreadPoolExecutor.execute(runnable);
	}

	public static ScheduledFuture<?> schedule(Runnable runnable, long delay, TimeUnit unit) {
		return scheduledThreadPoolExecutor.schedule(runnable, delay, unit);
	}

	public static ScheduledFuture<?> scheduleAtFixedRate(Runnable runnable, long initialDelay, long period, TimeUnit unit) {
		// Runs are spaced by period from their planned start. As ScheduledExecutorService
		// specifies, a run that throws suppresses all later runs.
		return scheduledThreadPoolExecutor.scheduleAtFixedRate(runnable, initialDelay, period, unit);
	}
}
