/*
 * Holds the parameters for one file check and builds a new CheckFilesTask from them each time this
 * JavaFX Service starts, running it on the executor obtained from ThreadPool.
 */
package org.aldabex.updater.ui.service;

import java.nio.file.Path;
import java.util.function.Function;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.aldabex.updater.commons.model.version.VersionData;
import org.aldabex.updater.commons.model.version.VersionList;
import org.aldabex.updater.commons.model.version.VersionListEntry;
import org.aldabex.updater.commons.util.concurrent.ThreadPool;
import org.aldabex.updater.ui.service.tasks.CheckFilesTask;

public class CheckFilesService extends Service<Void> {
	private Path rootPath;
	private VersionList versionList;
	private String versionType;
	private Function<VersionListEntry, VersionData> versionGetter;
	private boolean fullCheck;

	public CheckFilesService() {
		super();
		// Without this, Service would use its own default executor; here every task it creates is
		// handed to ThreadPool's executor instead.
		setExecutor(ThreadPool.getThreadPoolExecutor());
	}

	public void setRootPath(Path rootPath) {
		this.rootPath = rootPath;
	}

	public void setVersionList(VersionList versionList) {
		this.versionList = versionList;
	}

	public void setVersionType(String versionType) {
		this.versionType = versionType;
	}

	public void setVersionGetter(Function<VersionListEntry, VersionData> versionGetter) {
		this.versionGetter = versionGetter;
	}

	public void setFullCheck(boolean fullCheck) {
		this.fullCheck = fullCheck;
	}

	@Override
	protected Task<Void> createTask() {
		// The task reads the fields as they are at creation, so setters affect only later runs.
		// Its constructor rejects null values and a version type the list has no entry for.
		return new CheckFilesTask(rootPath, versionList, versionType, versionGetter, fullCheck);
	}
}
