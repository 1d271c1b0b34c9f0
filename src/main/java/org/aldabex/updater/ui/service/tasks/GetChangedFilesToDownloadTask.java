/*
 * Compares each given file description with what is on disk under a root path and collects the
 * ones that differ. call() runs a FileMatchTask per file synchronously through runTaskAndGet on a
 * parallel stream. It gathers mismatches into a concurrent set and updates message and progress as
 * files are checked. The result is the set of changed files, or null when any check threw,
 * returned null or the task was cancelled.
 */
package org.aldabex.updater.ui.service.tasks;

import static java.lang.System.Logger.Level.INFO;
import static java.lang.System.Logger.Level.WARNING;
import static org.aldabex.updater.commons.util.Util.logTimeElapsed;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.aldabex.updater.commons.model.download.DownloadableFileData;
import org.aldabex.updater.commons.util.Util;

/**
 * Checks the given files against the current files on disk.
 */
public class GetChangedFilesToDownloadTask extends MultiTask<Collection<DownloadableFileData>>
{
	private static final System.Logger LOGGER = System.getLogger(GetChangedFilesToDownloadTask.class.getName());
	private final Path rootPath;
	private final Collection<DownloadableFileData> filesToCheck;
	private Instant taskStart;

	public GetChangedFilesToDownloadTask(Path rootPath, Collection<DownloadableFileData> filesToCheck)
	{
		this.rootPath = Objects.requireNonNull(rootPath, "rootPath");
		this.filesToCheck = Objects.requireNonNull(filesToCheck, "filesToCheck");
	}

	@Override
	protected Collection<DownloadableFileData> call() throws Exception
	{
		final boolean isEnglish = Util.getRegistryRoot().get("Language", "LANGUAGE_ENGLISH").contains("LANGUAGE_ENGLISH");

		taskStart = Instant.now();
		final int filesToCheckAmount = this.filesToCheck.size();
		LOGGER.log(INFO, "Starting changed files to download check task with {} files to check in path: {}", filesToCheckAmount, rootPath.toAbsolutePath());
		if(isEnglish)
		{
			updateMessage("Checking files... (0/" + filesToCheckAmount + ")");
		}
		else
		{
			updateMessage("Проверка файлов... (0/" + filesToCheckAmount + ")");
		}

		final AtomicInteger filesChecked = new AtomicInteger();
		// A concurrent set is used because parallel workers add to it at the same time.
		final Set<DownloadableFileData> changedFiles = ConcurrentHashMap.newKeySet();
		final boolean success = filesToCheck.stream() //
				.parallel() //
				.allMatch(dfd -> {
					if (isCancelled())
					{
						return false;
					}

					final Boolean fileMatches;
					try
					{
						// Exceptions, including cancellation of the match subtask, are stored via
						// setException and stop the stream.
						fileMatches = runTaskAndGet(new FileMatchTask(rootPath, dfd));
					}
					catch (Exception e)
					{
						setException(e);
						return false;
					}
					// A null match result or a cancel after the check ends the stream without
					// counting the file.
					if ((fileMatches == null) || isCancelled())
					{
						return false;
					}
					// A false match marks the file as changed.
					if (!fileMatches)
					{
						changedFiles.add(dfd);
					}

					int checked = filesChecked.incrementAndGet();
					if(isEnglish)
					{
						updateMessage("Checking files... (" + checked + " / " + filesToCheckAmount + ")");
					}
					else
					{
						updateMessage("Проверка файлов... (" + checked + " / " + filesToCheckAmount + ")");
					}
					updateProgress(checked, filesToCheckAmount);

					return true;
				});

		if(isEnglish)
		{
			updateMessage("Checking files " + ((success) ? "has succeeded." : "has failed."));
		}
		else
		{
			updateMessage("Проверка файлов " + ((success) ? "завершилась успешно." : "завершилась ошибкой."));
		}

		// Null signals failure to callers, while an empty set means every file matched.
		return (success) ? changedFiles : null;
	}

	/**
	 * Only logs elapsed time, with no log line naming the path.
	 */
	@Override
	protected void succeeded()
	{
		logTimeElapsed(LOGGER, this, taskStart);
	}

	@Override
	public void cancelled()
	{
		// Cancels the running FileMatchTask subtasks before logging.
		super.cancelled();
		LOGGER.log(INFO, "Files to download check task for path: {} has been cancelled.", rootPath.toAbsolutePath());
		logTimeElapsed(LOGGER, this, taskStart);
	}

	@Override
	public void failed()
	{
		LOGGER.log(WARNING, "Files to download check task for path: {} has failed.", rootPath.toAbsolutePath(), getException());
		logTimeElapsed(LOGGER, this, taskStart);
	}
}
