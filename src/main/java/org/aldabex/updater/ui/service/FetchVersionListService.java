/*
 * Fetches the version list from an HTTPS and an HTTP manifest URL on the ThreadPool executor. It
 * fans the Service's single success, failure and cancel callbacks out to lists of handlers that
 * callers add and remove. A one-shot handler can be queued to run after the listeners of the next
 * successful fetch, and a failure or cancellation discards it. The time of each start is stored so
 * callers can ask whether a given duration has elapsed since then.
 */
package org.aldabex.updater.ui.service;

import java.net.URL;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;

import org.aldabex.updater.commons.model.version.VersionList;
import org.aldabex.updater.commons.util.concurrent.ThreadPool;
import org.aldabex.updater.ui.service.tasks.FetchVersionListTask;

public class FetchVersionListService extends Service<VersionList> {
	private URL manifestHttps;
	private URL manifestHttp;
	
	/**
	 * These lists take the place of the Service's single onSucceeded, onFailed and onCancelled
	 * properties, which the constructor claims. Calling setOnSucceeded and the like from outside
	 * would replace the dispatchers below and cut every listed handler off.
	 */
	private final List<EventHandler<WorkerStateEvent>> onSucceeded = new ArrayList<>();
	private final List<EventHandler<WorkerStateEvent>> onFailed = new ArrayList<>();
	private final List<EventHandler<WorkerStateEvent>> onCancelled = new ArrayList<>();
	
	private AtomicReference<EventHandler<WorkerStateEvent>> runNextOnSuccess = new AtomicReference<>(null);
	
	private volatile Instant lastStart;
	
	public FetchVersionListService() {
		super();
		setExecutor(ThreadPool.getThreadPoolExecutor());
		
		setOnSucceeded(event -> {
			// The handler is taken and cleared before the listeners run. A listener that queues a
			// new one-shot handler therefore keeps it for the following success, instead of having
			// it run or cleared now.
			EventHandler<WorkerStateEvent> nextOnSuccess = runNextOnSuccess.getAndSet(null);
			onSucceeded.forEach(handler -> handler.handle(event));
			
			if(nextOnSuccess != null) {
				nextOnSuccess.handle(event);
			}
		});
		
		setOnFailed(event -> {
			// A failed or cancelled fetch drops the pending one-shot handler, so it never carries
			// over to a later success.
			runNextOnSuccess.set(null);
			onFailed.forEach(handler -> handler.handle(event));
		});
		
		setOnCancelled(event -> {
			runNextOnSuccess.set(null);
			onCancelled.forEach(handler -> handler.handle(event));
		});
	}
	
	public void setManifestHttpsURL(URL url) {
		manifestHttps = url;
	}
	
	public void setManifestHttpURL(URL url) {
		manifestHttp = url;
	}

	public void addOnSucceeded(EventHandler<WorkerStateEvent> handler) {
		onSucceeded.add(handler);
	}

	public boolean removeOnSucceeded(EventHandler<WorkerStateEvent> handler) {
		return onSucceeded.remove(handler);
	}

	public void addOnFailed(EventHandler<WorkerStateEvent> handler) {
		onFailed.add(handler);
	}

	public boolean removeOnFailed(EventHandler<WorkerStateEvent> handler) {
		return onFailed.remove(handler);
	}

	public void addOnCancelled(EventHandler<WorkerStateEvent> handler) {
		onCancelled.add(handler);
	}

	public boolean removeOnCancelled(EventHandler<WorkerStateEvent> handler) {
		return onCancelled.remove(handler);
	}
	
	/**
	 * This event handler will be run only once, after the next successfully finished instance of {@link FetchVersionListTask}.
	 * @param handler The event handler.
	 */
	public void setRunNextOnSuccess(EventHandler<WorkerStateEvent> handler) {
		runNextOnSuccess.set(handler);
	}
	
	/**
	 * Checks if the provided {@link Duration} of time has passed since the last start.
	 * @param duration The duration to check.
	 * @return True if time has passed, otherwise False.
	 */
	public boolean isTimePassedSinceLastStart(Duration duration) {
		// Returns false before the first start, so a service that has never run is not treated as
		// due. Example: if it was started at instant t with a 300-second duration, the result is
		// true only once now is strictly later than t plus 300 s.
		if(lastStart == null || duration == null) {
			return false;
		}
		
		return lastStart.plus(duration).isBefore(Instant.now());
	}
	
	@Override
	public void start() {
		// Stamped before delegating, so the elapsed time is measured from when start was requested
		// rather than from when the task begins on the executor.
		lastStart = Instant.now();
		super.start();
	}

	@Override
	protected Task<VersionList> createTask() {
		// A fresh task is built for each run from the URLs set at that moment. Changing the URLs
		// during a fetch affects only the next one.
		return new FetchVersionListTask(manifestHttps, manifestHttp);
	}
}
