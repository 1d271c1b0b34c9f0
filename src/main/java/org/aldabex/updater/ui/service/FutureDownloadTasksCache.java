/*
 * Prefetches download tasks for files ahead of the current position in a download list, keyed by
 * file data, and connects their input streams in the background before the downloader reaches
 * them. The window is bounded by a number of tasks and by the sum of their source sizes. A
 * consumer polls the task for the file it is about to download, which frees a slot, and the
 * combined call then refills the window from that file's position.
 */
package org.aldabex.updater.ui.service;

import java.io.IOException;
import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import org.aldabex.updater.commons.model.download.DownloadableFileData;
import org.aldabex.updater.commons.util.concurrent.ThreadPool;
import org.aldabex.updater.ui.service.tasks.FileDownloadTask;

public class FutureDownloadTasksCache {
	private static final Logger LOGGER = System.getLogger(FutureDownloadTasksCache.class.getName());
	
	private final Map<DownloadableFileData, FileDownloadTask> cache = new ConcurrentHashMap<>();
	
	private final int maxPoolSize;
	private final long maxFileSizeSum;

	public FutureDownloadTasksCache(int maxPoolSize, long maxFileSizeSum) {
		this.maxPoolSize = maxPoolSize;
		this.maxFileSizeSum = maxFileSizeSum;
	}

	public void cacheFutureFileDownloadTask(int currentIndex, List<DownloadableFileData> filesToDownload, Function<DownloadableFileData, FileDownloadTask> downloadTaskCreator) {
		// Refills are serialised so that two callers cannot read the same cache size and start
		// from the same index.
		synchronized (this) {
			// Starts past the entries already cached, taking them to be the files right after
			// currentIndex. Example: with currentIndex 3, 2 cached tasks and maxPoolSize 4, it
			// starts at 6 and adds at most files 6 and 7. The size check runs before each
			// addition, so the last task added can push the sum over maxFileSizeSum.
			for (int nextIndex = currentIndex + cache.size() + 1; (cache.size() < maxPoolSize) && (nextIndex < filesToDownload.size()) && (isCacheBelowTotalFileSize()); ++nextIndex) {
				DownloadableFileData nextFile = filesToDownload.get(nextIndex);
				// If the file is already a key, its existing task is reused, so duplicate entries
				// in the list share one cached task.
				FileDownloadTask nextTask = cache.computeIfAbsent(nextFile, file -> downloadTaskCreator.apply(nextFile));
				ThreadPool.executeLongRunning(() -> {
					try {
						LOGGER.log(Level.INFO, () -> "Prematurely connecting to downloadable file: " + nextFile.getPath());
						// A connection failure is only logged. The task stays in the cache and
						// pollCachedTask still returns it.
						nextTask.connectInputStream();
					} catch (IOException | URISyntaxException | InterruptedException | ExecutionException e) {
						LOGGER.log(Level.WARNING, "Failed to cache future file download.", e);
					}
				});
			}
		}
	}

	private boolean isCacheBelowTotalFileSize() {
		return cache.values().stream().mapToLong(task -> task.getDownloadSource().getSize()).sum() < maxFileSizeSum;
	}

	public FileDownloadTask pollCachedTask(DownloadableFileData file) {
		return cache.remove(file);
	}

	public FileDownloadTask pollCachedTaskAndCacheFutureTasks(DownloadableFileData file, List<DownloadableFileData> filesToDownload, Function<DownloadableFileData, FileDownloadTask> downloadTaskCreator) {
		FileDownloadTask task = pollCachedTask(file);
		// This runs after the poll, so the freed slot can be refilled. For a file not in the list,
		// indexOf gives -1 and the refill starts at index cache.size().
		cacheFutureFileDownloadTask(filesToDownload.indexOf(file), filesToDownload, downloadTaskCreator);
		return task;
	}

	public Collection<FileDownloadTask> getCachedTasks() {
		// This is a live view of the map's values, not a copy, so later polls and additions show
		// through it.
		return cache.values();
	}
}
