/*
 * Brings the files under a root path in line with one version from a version list, running
 * sub-tasks one after another on its own worker thread. It first decides which files to look at.
 * On a full check, or when no installed version is stored, it takes every file of the target. When
 * the entry resolves the stored version to the very object being checked, it takes none. Otherwise
 * it takes only the files that differ from the installed version, plus any files the target no
 * longer has, which it deletes. It then deletes, finds the changed files, checks free space and
 * downloads. Listeners on the FX thread mirror each sub-task's message and progress onto this
 * task, and on success the target is stored as CurrentVersion in the preferences node.
 */
package org.aldabex.updater.ui.service.tasks;

import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Task;

import org.aldabex.updater.commons.model.FileData;
import org.aldabex.updater.commons.model.FilesList;
import org.aldabex.updater.commons.model.UpdaterException;
import org.aldabex.updater.commons.model.download.DownloadableFileData;
import org.aldabex.updater.commons.model.download.DownloadableFilesList;
import org.aldabex.updater.commons.model.version.VersionData;
import org.aldabex.updater.commons.model.version.VersionList;
import org.aldabex.updater.commons.model.version.VersionListEntry;
import org.aldabex.updater.commons.util.ByteScale;
import org.aldabex.updater.commons.util.Util;
import org.aldabex.updater.ui.AutoUpdaterUI;

public class CheckFilesTask extends MultiTask<Void> {
	private static final Logger LOGGER = System.getLogger(CheckFilesTask.class.getName());
	
	private final Path rootPath;
	private final VersionList versionList;
	private final String versionType;
	private final VersionListEntry versionListEntry;
	private final VersionData versionToCheck;
	private final boolean fullCheck;
	private final Preferences registry;
	
	private final ChangeListener<String> messageChangeListener;
	private final ChangeListener<Number> progressChangeListener;
	
	private FilesList currentFiles;
	private DownloadableFilesList downloadableFiles;
	
	private Instant taskStart;
	private Instant taskFinish;
	private Duration taskDuration;
	
	private List<DownloadableFileData> filesToCheck;
	private List<DownloadableFileData> filesToDownload;
	private List<FileData> filesToDelete;
	
	private String extraEndMessage;
	
	public CheckFilesTask(Path rootPath, VersionList versionList, String versionType, Function<VersionListEntry, VersionData> versionGetter, boolean fullCheck) {
		this.rootPath = Objects.requireNonNull(rootPath, "rootPath");
		this.versionList = Objects.requireNonNull(versionList, "versionList");
		this.versionType = Objects.requireNonNull(versionType, "versionType");
		// Throws NoSuchElementException when the version list has no entry for versionType.
		this.versionListEntry = versionList.getVersionListEntry(versionType).orElseThrow();
		// The getter picks the target version out of the entry, and a null result is rejected here
		// as well.
		this.versionToCheck = Objects.requireNonNull(Objects.requireNonNull(versionGetter, "versionGetter").apply(versionListEntry), "versionToCheck");
		this.fullCheck = fullCheck;
		// The CurrentVersion key of this node is read to choose the check mode and written when
		// the task succeeds.
		this.registry = Util.getRegistryNode(versionType);
		
		messageChangeListener = (observable, oldValue, newValue) -> updateMessage(newValue);
		// The new value is reported against a maximum of 1, so sub-task progress in the 0 to 1
		// range passes straight through to this task.
		progressChangeListener = (observable, oldValue, newValue) -> updateProgress(observable.getValue().doubleValue(), 1);
	}
	
	@Override
	protected Void call() throws Exception {
		taskStart = Instant.now();
		
		// A false result means the stored version is already the target. Nothing is deleted or
		// downloaded, and succeeded reports that there was no change.
		if(initializeCheckFiles()) {
			checkFiles();
			// Downloading is skipped when the changed-files check returned null or found nothing
			// that differs.
			if(filesToDownload != null && !filesToDownload.isEmpty()) {
				downloadFiles();
			}
		}
		
		return null;
	}

	private boolean initializeCheckFiles() throws ExecutionException, InterruptedException {
		if(fullCheck) {
			// A full check examines every file of the target version on disk and never deletes
			// anything.
			downloadableFiles = runTaskAndGet(new FetchDownloadableFilesTask(versionToCheck));
			filesToCheck = downloadableFiles.getDownloadableFiles();
			filesToDelete = Collections.emptyList();
		} else {
			// The stored version is null when nothing has been stored yet for this type.
			VersionData currentVersion = versionListEntry.getVersion(registry.get("CurrentVersion", null));
			
			if(currentVersion == null) {
				LOGGER.log(Level.INFO, () -> "No current version found for: " + versionListEntry.getType());
				downloadableFiles = runTaskAndGet(new FetchDownloadableFilesTask(versionToCheck));
				filesToCheck = downloadableFiles.getDownloadableFiles();
				filesToDelete = Collections.emptyList();
			} else {
				// This compares references, so it holds only when the entry returns the same
				// VersionData object for both lookups.
				if(currentVersion == versionToCheck) {
					LOGGER.log(Level.INFO, () -> "No version change found. There is no need to check files.");
					return false;
				}
				
				LOGGER.log(Level.INFO, () -> "Checking version difference of type " + versionListEntry.getType() + " from version: " + currentVersion.getVersion() + " to: " + versionToCheck.getVersion());
				downloadableFiles = runTaskAndGet(new FetchDownloadableFilesTask(versionToCheck));
				// The installed version's files are fetched as a second list and cast to FileData,
				// so that a FilesList can be built to compare against.
				currentFiles = new FilesList(runTaskAndGet(new FetchDownloadableFilesTask(currentVersion)).getDownloadableFiles().stream().map(FileData.class::cast).collect(Collectors.toList()));
				// Only target files with no equal entry in the installed version are checked.
				// Files that are equal in both versions are not examined on disk at all.
				filesToCheck = downloadableFiles.getDownloadableFiles().stream().filter(currentFiles::hasNoEqualFileData).collect(Collectors.toList());
				// Installed files whose path the target no longer contains are queued for
				// deletion.
				filesToDelete = currentFiles.getFiles().stream().filter(downloadableFiles::hasMissingPath).collect(Collectors.toList());
			}
		}
		
		LOGGER.log(Level.INFO, () -> "Checking files to update from list of " + downloadableFiles.size() + " files.");
		return true;
	}
	
	private void checkFiles() throws Exception {
		LOGGER.log(Level.INFO, () -> "Deleting a total of " + filesToDelete.size() + " unused files.");
		// Progress is reset to 0 out of the number of files to check; mirrored sub-task progress
		// then overwrites it.
		updateProgress(0, filesToCheck.size());
		
		if(!filesToDelete.isEmpty()) {
			// Deletion runs before the changed-files check, and is skipped entirely when nothing
			// was queued.
			runTaskAndGet(new FilesDeleteTask(rootPath, filesToDelete));
		}
		
		Collection<DownloadableFileData> result = runTaskAndGet(new GetChangedFilesToDownloadTask(rootPath, filesToCheck));
		if(result != null) {
			// A null result leaves filesToDownload null, which skips downloading and later reports
			// an unfinished check.
			filesToDownload = new ArrayList<>(result);
		} else {
			LOGGER.log(Level.WARNING, "Failed to check files, the result was null.");
		}
	}
	
	private void downloadFiles() throws ExecutionException, InterruptedException {
		// English is chosen when the stored Language value contains LANGUAGE_ENGLISH or none is
		// stored; any other value selects the Russian messages.
		boolean isEnglish = Util.getRegistryRoot().get("Language", "LANGUAGE_ENGLISH").contains("LANGUAGE_ENGLISH");
		
		if(filesToDownload == null) {
			LOGGER.log(Level.WARNING, "Cannot download files. \"filesToDownload\" is null.");
			return;
		}
		
		// free space check
		LOGGER.log(Level.INFO, () -> "Checking free space in path: " + rootPath.toAbsolutePath());
		// The required space is the sum of the declared sizes of all files to download. Example:
		// files of 300 MB and 500 MB need more than 800 MB free at rootPath, or the task stops
		// here.
		long totalDownloadSize = filesToDownload.stream().mapToLong(FileData::getSize).sum();
		long freeSpace = rootPath.toFile().getFreeSpace();
		// The error is wrapped in ExecutionException so it fits the method's throws clause. It
		// then propagates out of call, the task fails, and failed appends extraEndMessage to its
		// message.
		if (totalDownloadSize > freeSpace) {
			LOGGER.log(Level.ERROR, "Not enough free space. Required: {0} ({1}), Available: {2} ({3}).", new Object[] { ByteScale.format(totalDownloadSize, 4), totalDownloadSize, ByteScale.format(freeSpace, 4), freeSpace });
			if(isEnglish) {
				extraEndMessage = "Not enough free space on device. " + ByteScale.format(totalDownloadSize, 4) + " required.";
				throw new ExecutionException(new UpdaterException("Not enough free space on device. " + ByteScale.format(totalDownloadSize, 4) + " required."));
			} else {
				extraEndMessage = "Недостаточно свободного места на устройстве. " + ByteScale.format(totalDownloadSize, 4) + " необходимо.";
				throw new ExecutionException(new UpdaterException("Недостаточно свободного места на устройстве. " + ByteScale.format(totalDownloadSize, 4) + " необходимо"));
			}
		}
		
		LOGGER.log(Level.INFO, "There is enough free space. Required: {0} ({1}), Available: {2} ({3}).", new Object[] { ByteScale.format(totalDownloadSize, 4), totalDownloadSize, ByteScale.format(freeSpace, 4), freeSpace });
		
		updateProgress(0, filesToDownload.size());
		
		LOGGER.log(Level.INFO, () -> "Checking a total of " + filesToDownload.size() + " files to be updated.");
		// Download messages and progress reach this task through the listeners that runTaskAndGet
		// attaches.
		runTaskAndGet(new FilesDownloadTask(rootPath, filesToDownload));
	}

	@Override
	protected <T extends Task<V>, V> V runTaskAndGet(T task) throws ExecutionException, InterruptedException {
		try {
			// The sub-task is listed in the inherited currentTasks while it runs, and the finally
			// block removes it even when it fails.
			currentTasks.add(task);
			// Task properties are updated on the FX thread, so the listeners are attached there.
			// Updates made before this queued action runs are not mirrored.
			Platform.runLater(() -> {
				task.messageProperty().addListener(messageChangeListener);
				task.progressProperty().addListener(progressChangeListener);
			});
			
			task.run();
			return task.get();
		} finally {
			currentTasks.remove(task);
			// Removal is queued after the attach, and runLater runs actions in order, so the FX
			// thread always removes listeners it has already added.
			Platform.runLater(() -> {
				task.messageProperty().removeListener(messageChangeListener);
				task.progressProperty().removeListener(progressChangeListener);
			});
		}
	}
	
	private void onFinished() {
		taskFinish = Instant.now();
		// The elapsed time is measured from the timestamp taken at the top of call.
		taskDuration = Duration.between(taskStart, taskFinish);
		
		// The elapsed time is logged only when there were files to download.
		if(filesToDownload != null && !filesToDownload.isEmpty()) {
			LOGGER.log(Level.INFO, "Checking files has finished. Time elapsed: " + taskDuration.toMinutes() + " minutes and " + taskDuration.toSecondsPart() + " seconds.");
		}
	}

	@Override
	protected void succeeded() {
		boolean isEnglish = Util.getRegistryRoot().get("Language", "LANGUAGE_ENGLISH").contains("LANGUAGE_ENGLISH");
		
		// This is read before any write, so it holds the version installed when the task began, or
		// null.
		String currentVersion = registry.get("CurrentVersion", null);
		// The stored version already equals the target after an early return, or after a full
		// check of the installed version. A check that did not finish stays here too, so its
		// target is not stored. The message then depends on what the check found.
		if(Objects.equals(currentVersion, versionToCheck.getVersion()) || (filesToCheck != null && filesToDownload == null)) {
			LOGGER.log(Level.INFO, "Check files task finished successfully. No version change. filesToDownload: {0}", new Object[] { filesToDownload != null ? filesToDownload.size() : "null" });
			// filesToCheck is null only after the early return from initializeCheckFiles, which
			// means the stored version was already the target.
			if(filesToCheck != null) {
				// A null list here means the changed-files check returned null.
				if(filesToDownload == null) {
					if(isEnglish) {
						updateMessage("File check failed to finish (Version " + versionToCheck.getVersion() + ")" + (extraEndMessage != null ? (" " + extraEndMessage) : ""));
					} else {
						updateMessage("Проверка файла не завершена (Версия " + versionToCheck.getVersion() + ")" + (extraEndMessage != null ? (" " + extraEndMessage) : ""));
					}
				} else if(filesToDownload.isEmpty()) {
					if(isEnglish) {
						updateMessage("Files are already up to date (Version " + versionToCheck.getVersion() + ")" + (extraEndMessage != null ? (" " + extraEndMessage) : ""));
					} else {
						updateMessage("Файлы уже обновлены (Версия " + versionToCheck.getVersion() + ")" + (extraEndMessage != null ? (" " + extraEndMessage) : ""));
					}
				} else {
					if(isEnglish) {
						updateMessage("File check finished successfully (Version " + versionToCheck.getVersion() + ")" + (extraEndMessage != null ? (" " + extraEndMessage) : ""));
					} else {
						updateMessage("Проверка файла завершена (Версия " + versionToCheck.getVersion() + ")" + (extraEndMessage != null ? (" " + extraEndMessage) : ""));
					}
				}
			} else {
				if(isEnglish) {
					updateMessage("Files are already up to date (Version " + versionToCheck.getVersion() + ")" + (extraEndMessage != null ? (" " + extraEndMessage) : ""));
				} else {
					updateMessage("Файлы уже обновлены (Версия " + versionToCheck.getVersion() + ")" + (extraEndMessage != null ? (" " + extraEndMessage) : ""));
				}
			}
		} else {
			// Reached after a check against a different stored version that produced a result,
			// including a first run with no stored version and full checks of another version.
			LOGGER.log(Level.INFO, "Check files task finished successfully. Version changing from {0} to {1}", new Object[] { currentVersion, versionToCheck.getVersion() });
			registry.put("CurrentVersion", versionToCheck.getVersion());
			
			// The value is read back from the node so the message reports what is now stored.
			String updatedVersion = registry.get("CurrentVersion", null);
			LOGGER.log(Level.INFO, "Updated current version of: {0} from version: {1} to version: {2}", new Object[] { versionListEntry.getType(), currentVersion, updatedVersion });
			
			if(isEnglish) {
				updateMessage("File check finished successfully. Version updated to " + updatedVersion);
			} else {
				updateMessage("Проверка файла завершена. Версия обновлена до " + updatedVersion);
			}
		}
		
		// Forces progress to full, however far the last sub-task reported.
		updateProgress(1, 1);
		onFinished();
	}

	@Override
	protected void failed() {
		boolean isEnglish = Util.getRegistryRoot().get("Language", "LANGUAGE_ENGLISH").contains("LANGUAGE_ENGLISH");
		if(isEnglish) {
			updateMessage("Failed to check files!" + (extraEndMessage != null ? (" " + extraEndMessage) : ""));
			// The error window gets only the plain text; extraEndMessage appears only in the task
			// message.
			AutoUpdaterUI.showErrorWindow(null, "Failed to check files!", true, null);
		} else {
			updateMessage("Невозможно проверить файлы!" + (extraEndMessage != null ? (" " + extraEndMessage) : ""));
			AutoUpdaterUI.showErrorWindow(null, "Невозможно проверить файлы!", true, null);
		}
		
		// getException holds the exception thrown out of call, such as the ExecutionException from
		// the free-space check.
		LOGGER.log(Level.WARNING, "Check files task failed to finish.", getException());
		onFinished();
	}

	@Override
	public void cancelled() {
		// The inherited handler runs before the message is set. Unlike succeeded and failed, this
		// path does not call onFinished, so no duration is recorded.
		super.cancelled();
		
		boolean isEnglish = Util.getRegistryRoot().get("Language", "LANGUAGE_ENGLISH").contains("LANGUAGE_ENGLISH");
		LOGGER.log(Level.INFO, () -> "Check files task has been cancelled.");
		LOGGER.log(Level.INFO, () -> "All sub-tasks of check files were cancelled.");
		if(isEnglish) {
			updateMessage("Download process was canceled." + (extraEndMessage != null ? (" " + extraEndMessage) : ""));
		} else {
			updateMessage("Процесс загрузки был отменен." + (extraEndMessage != null ? (" " + extraEndMessage) : ""));
		}
	}
}
