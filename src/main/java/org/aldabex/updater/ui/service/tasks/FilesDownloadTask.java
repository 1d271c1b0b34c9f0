/*
 * Downloads a list of files under a root path in parallel and reports progress through the JavaFX
 * task message and progress. call() streams the file list in parallel, and each file goes through
 * tryDownloadFile. That method runs a FileDownloadTask synchronously via runTaskAndGet and retries
 * on ExecutionException with growing waits. A scheduled updateStatus refreshes read and write
 * speeds each second from byte counters summed over every task in allTasks, and updateMessage
 * joins file count, speeds and retry count into one line. Shared state lives in atomics and
 * concurrent sets, and stopTasks halts cached tasks, trackers and the schedule on success, cancel
 * or failure.
 */
package org.aldabex.updater.ui.service.tasks;

import static java.lang.System.Logger.Level.INFO;
import static java.lang.System.Logger.Level.WARNING;
import static org.aldabex.updater.commons.util.Util.logTimeElapsed;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javafx.concurrent.Task;

import org.aldabex.updater.commons.model.ByteIOSpeedTracker;
import org.aldabex.updater.commons.model.UpdaterException;
import org.aldabex.updater.commons.model.download.DownloadableFileData;
import org.aldabex.updater.commons.util.ByteScale;
import org.aldabex.updater.commons.util.Util;
import org.aldabex.updater.commons.util.concurrent.ThreadPool;
import org.aldabex.updater.ui.config.AppConfig;
import org.aldabex.updater.ui.service.FutureDownloadTasksCache;

public class FilesDownloadTask extends MultiTask<Boolean>
{
	private static final System.Logger LOGGER = System.getLogger(FilesDownloadTask.class.getName());
	private final Path rootPath;
	private final List<DownloadableFileData> filesToDownload;
	private final FutureDownloadTasksCache futureDownloadTasksCache;

	private final ByteIOSpeedTracker downloadSpeedTracker;
	private final ByteIOSpeedTracker writeSpeedTracker;
	/**
	 * Message parts are written by worker threads and the scheduler thread and read together in
	 * updateMessage; the two speed strings stay empty until the first status tick, so no speed
	 * text shows at first.
	 */
	private final AtomicReference<String> downloadFilesString = new AtomicReference<>("");
	private final AtomicReference<String> downloadSpeedString = new AtomicReference<>("");
	private final AtomicReference<String> writeSpeedString = new AtomicReference<>("");
	/**
	 * Number of files currently waiting out a retry delay; updateMessage adds a retry notice while
	 * it is above zero.
	 */
	private final AtomicInteger currentlyRetrying = new AtomicInteger();
	/**
	 * Holds every FileDownloadTask created, including those of failed attempts, so the speed
	 * trackers keep counting their bytes; it is sized at twice the file count.
	 */
	private final Set<FileDownloadTask> allTasks;
	private ScheduledFuture<?> updateStatusTask;
	private Instant taskStart;

	public FilesDownloadTask(Path rootPath, List<DownloadableFileData> filesToDownload)
	{
		this.rootPath = Objects.requireNonNull(rootPath, "rootPath");
		this.filesToDownload = Objects.requireNonNull(filesToDownload, "filesToDownload");
		this.allTasks = ConcurrentHashMap.newKeySet(filesToDownload.size() * 2);

		// The prefetch cache is built only when the configured size sum is positive; that sum is
		// given in megabytes and converted to bytes, and a null cache makes tryDownloadFile always
		// build a fresh task.
		this.futureDownloadTasksCache = (AppConfig.getFutureDownloadableFilesOpenedConnectionsMaxFileSizeSum() > 0) ? new FutureDownloadTasksCache(AppConfig.getFutureDownloadableFilesOpenedConnectionsMaxPoolSize(), ByteScale.MEGA.toBytes(AppConfig.getFutureDownloadableFilesOpenedConnectionsMaxFileSizeSum())) : null;
		// Each tracker gets a supplier that sums bytes over allTasks at call time, so tasks added
		// later are included.
		this.downloadSpeedTracker = new ByteIOSpeedTracker(() -> allTasks.stream().mapToLong(FileDownloadTask::getTotalBytesRead).sum());
		this.writeSpeedTracker = new ByteIOSpeedTracker(() -> allTasks.stream().mapToLong(FileDownloadTask::getTotalBytesWritten).sum());
	}

	@Override
	protected Boolean call() throws Exception
	{
		// The stored Language value, with LANGUAGE_ENGLISH as default when absent, picks English
		// or Russian texts.
		final boolean isEnglish = Util.getRegistryRoot().get("Language", "LANGUAGE_ENGLISH").contains("LANGUAGE_ENGLISH");

		taskStart = Instant.now();
		final int filesToDownloadAmount = filesToDownload.size();
		LOGGER.log(INFO, "Downloading {} files in path: {}", filesToDownloadAmount, rootPath.toAbsolutePath());
		if(isEnglish)
		{
			downloadFilesString.set("Downloading files... (0/" + filesToDownloadAmount + ")");
		}
		else
		{
			downloadFilesString.set("Загрузка файлов... (0/" + filesToDownloadAmount + ")");
		}
		updateMessage();
		// Speed refresh starts after one second and repeats each second until stopTasks cancels
		// it.
		updateStatusTask = ThreadPool.scheduleAtFixedRate(this::updateStatus, 1, 1, TimeUnit.SECONDS);
		// Reset stat count for new tasks.
		if(downloadSpeedTracker != null)
		{
			downloadSpeedTracker.resetTrackedBytes();
		}

		final AtomicInteger filesDownloaded = new AtomicInteger();
		// allMatch takes no new files once any lambda returns false, so one failed or cancelled
		// file ends the run with success false; files already running on other threads are not
		// interrupted by this.
		final boolean success = filesToDownload.stream() //
				.parallel() //
				.allMatch(data -> {
					if(isCancelled())
					{
						return false;
					}
					try
					{
						final Boolean downloaded = tryDownloadFile(data);
						// Null and false results are turned into exceptions with different texts,
						// so both reach setException below.
						if (downloaded == null)
						{
							if(isEnglish)
							{
								throw new UpdaterException("No download sources found for file: " + data.getPath());
							}
							else
							{
								throw new UpdaterException("Источник данных для загрузки файла не найден: " + data.getPath());
							}
						}
						else if (!downloaded)
						{
							if(isEnglish)
							{
								throw new UpdaterException("Downloading of file: " + data.getPath() + " has been cancelled.");
							}
							else
							{
								throw new UpdaterException("Загрузка файла: " + data.getPath() + " была отменена.");
							}
						}
					}
					catch (Exception e)
					{
						// Records the cause on this task and returns false so allMatch stops; a
						// CancellationException from a cancelled subtask also lands here.
						setException(e);
						return false;
					}

					// The count is incremented atomically because files complete on several
					// threads; e.g. the 3rd of 10 files sets progress to 3/10.
					final int current = filesDownloaded.incrementAndGet();
					if(isEnglish)
					{
						downloadFilesString.set("Downloading files... (" + current + " / " + filesToDownloadAmount + " completed)");
					}
					else
					{
						downloadFilesString.set("Загрузка файлов... (" + current + " / " + filesToDownloadAmount + " завершено)");
					}
					updateMessage();
					updateProgress(current, filesToDownloadAmount);

					return true;
				});

		// A cancelled run returns false before the final message is written.
		if (isCancelled())
		{
			return false;
		}

		if(isEnglish)
		{
			downloadFilesString.set("Downloading files " + ((success) ? "has succeeded." : "has failed."));
		}
		else
		{
			downloadFilesString.set("Загрузка файлов " + ((success) ? "завершилась успешно." : "завершилась ошибкой."));
		}
		updateMessage();

		return success;
	}

	/**
	 * Returns the FileDownloadTask result, or rethrows the last ExecutionException once the
	 * configured retry amount is used up; other exceptions are not retried. With an amount of 3,
	 * the first failure retries at once, the second waits 10 s, and the third is thrown.
	 */
	private Boolean tryDownloadFile(DownloadableFileData dataToDownload) throws InterruptedException, ExecutionException, UpdaterException
	{
		int retryNr = 1;
		while(true)
		{
			try
			{
				// The cache may hand back a task prepared ahead for this file and queue tasks for
				// upcoming entries of filesToDownload; on null a new task is built below.
				FileDownloadTask fileDownloadTask = (futureDownloadTasksCache == null) ? null : futureDownloadTasksCache.pollCachedTaskAndCacheFutureTasks(dataToDownload, filesToDownload, data -> new FileDownloadTask(rootPath, data));
				if(fileDownloadTask == null)
				{
					fileDownloadTask = new FileDownloadTask(rootPath, dataToDownload);
				}
				allTasks.add(fileDownloadTask);
				return runTaskAndGet(fileDownloadTask);
			}
			catch (ExecutionException e)
			{
				LOGGER.log(WARNING, "Failed downloading: {} ... retrying {}/{}...", dataToDownload.getPath(), retryNr, AppConfig.getCheckFilesTaskDownloadFileRetryAmount(), e);
				if(retryNr >= AppConfig.getCheckFilesTaskDownloadFileRetryAmount())
				{
					throw e;
				}
			}
			// Only if we need to retry load.
			final long sleepTimeMillis = (retryNr - 1) * 10 * 1000L; // 1 => 0s, 2 => 10s, ...
			if(sleepTimeMillis > 0)
			{
				try
				{
					currentlyRetrying.incrementAndGet();
					updateMessage();
					// The wait runs as a subtask, so cancelling this task also cancels the sleep.
					runTaskAndGet(new SleepTask(sleepTimeMillis));
				}
				finally
				{
					// Decremented in finally, so an interrupted or failed sleep does not leave the
					// retry notice showing.
					currentlyRetrying.decrementAndGet();
				}
			}

			if(retryNr < AppConfig.getCheckFilesTaskDownloadFileRetryAmount())
			{
				retryNr++;
			}
			else
			{
				// should never be hit...
				throw new UpdaterException("This should never happen");
			}
		}
	}

	/**
	 * Builds the message from the current parts; speed parts are added only when not empty, e.g.
	 * with two files waiting on retry in English the tail is " Retrying 2 failed downloads.".
	 */
	private void updateMessage()
	{
		final boolean isEnglish = Util.getRegistryRoot().get("Language", "LANGUAGE_ENGLISH").contains("LANGUAGE_ENGLISH");
		String statusString = "";
		String downloadSpeedText = downloadSpeedString.get();
		String writeSpeedText = writeSpeedString.get();
		if (!downloadSpeedText.isEmpty())
		{
			downloadSpeedText = "    (" + downloadSpeedText + ")";
		}
		if (!writeSpeedText.isEmpty())
		{
			writeSpeedText = " W:" + writeSpeedText;
		}

		final int curRetry = currentlyRetrying.get();
		if (curRetry > 0)
		{
			if(isEnglish)
			{
				statusString = " Retrying " + curRetry + " failed download" + ((curRetry > 1) ? "s." : ".");
			}
			else
			{
				statusString = " Повтор " + curRetry + " ошибка загрузки" + ((curRetry > 1) ? "s." : ".");
			}
		}

		updateMessage(downloadFilesString.get() + downloadSpeedText + writeSpeedText + statusString);
	}

	/**
	 * Runs on the scheduler thread; each call samples both trackers and formats them as per-second
	 * rates.
	 */
	private void updateStatus()
	{
		if(downloadSpeedTracker != null)
		{
			downloadSpeedString.set(ByteScale.format(downloadSpeedTracker.updateAndGetIOSpeed(), 4) + "/s");
		}
		if(writeSpeedTracker != null)
		{
			writeSpeedString.set(ByteScale.format(writeSpeedTracker.updateAndGetIOSpeed(), 4) + "/s");
		}
		updateMessage();
	}

	@Override
	public void succeeded()
	{
		LOGGER.log(INFO, "Download files task for path: {} has succeeded.", rootPath.toAbsolutePath());
		logTimeElapsed(LOGGER, this, taskStart);
		// stopTasks runs before updateMessage so the last message carries no speed text.
		stopTasks();
		updateMessage();
	}

	@Override
	public void cancelled()
	{
		// super.cancelled() cancels the subtasks MultiTask is currently running.
		super.cancelled();
		LOGGER.log(INFO, "Download files task for path: {} has been cancelled.", rootPath.toAbsolutePath());
		logTimeElapsed(LOGGER, this, taskStart);
		stopTasks();
		updateMessage();
	}

	@Override
	public void failed()
	{
		LOGGER.log(WARNING, "Download files task for path: {} has failed.", rootPath.toAbsolutePath(), getException());
		logTimeElapsed(LOGGER, this, taskStart);
		stopTasks();
		updateMessage();
	}

	/**
	 * Cancels cached prefetch tasks, zeroes and stops both trackers, clears the speed texts, and
	 * cancels the status schedule without interrupting a tick in progress.
	 */
	private void stopTasks()
	{
		if(futureDownloadTasksCache != null)
		{
			futureDownloadTasksCache.getCachedTasks().forEach(Task::cancel);
		}
		if(downloadSpeedTracker != null)
		{
			downloadSpeedTracker.resetTrackedBytes();
			downloadSpeedTracker.cancelUpdateTask();
			downloadSpeedString.set("");
		}
		if(writeSpeedTracker != null)
		{
			writeSpeedTracker.resetTrackedBytes();
			writeSpeedTracker.cancelUpdateTask();
			writeSpeedString.set("");
		}
		if(updateStatusTask != null)
		{
			updateStatusTask.cancel(false);
		}
	}
}
