/*
 * Groups a version string, a downloadable file list, a list of file moves and an optional command,
 * built directly or from one JSON object whose current_version, files_move_list and exec keys are
 * read here.
 */
package org.aldabex.updater.commons.model;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.json.JsonArray;
import javax.json.JsonObject;

import org.aldabex.updater.commons.model.download.DownloadableFilesList;

public class SelfUpdateHolder {
	private final String currentVersion;
	private final DownloadableFilesList downloadableFilesList;
	private final List<FileMoveHolder> moveList;
	private final ExecHolder exec;

	public SelfUpdateHolder(String currentVersion, DownloadableFilesList downloadableFilesList, List<FileMoveHolder> moveList, ExecHolder exec) {
		this.currentVersion = currentVersion;
		this.downloadableFilesList = downloadableFilesList;
		this.moveList = moveList;
		this.exec = exec;
	}

	public SelfUpdateHolder(JsonObject object) throws MalformedURLException {
		currentVersion = object.getString("current_version");
		// The whole object is passed, so DownloadableFilesList reads its keys from this same JSON
		// level; its MalformedURLException propagates.
		downloadableFilesList = new DownloadableFilesList(object);
		// An absent key gives an immutable empty list, while a present one gives a mutable
		// ArrayList.
		moveList = object.containsKey("files_move_list") ? constructMoveList(object.getJsonArray("files_move_list")) : Collections.emptyList();
		// An absent key leaves exec null, so callers must check getExec before running it.
		exec = object.containsKey("exec") ? new ExecHolder(object.getJsonObject("exec")) : null;
	}

	private static List<FileMoveHolder> constructMoveList(JsonArray array) {
		List<FileMoveHolder> list = new ArrayList<>(array.size());
		for (int i = 0; i < array.size(); i++) {
			list.add(i, new FileMoveHolder(array.getJsonObject(i)));
		}
		return list;
	}

	public String getCurrentVersion() {
		return currentVersion;
	}

	public DownloadableFilesList getDownloadableFilesList() {
		return downloadableFilesList;
	}

	public List<FileMoveHolder> getMoveList() {
		return moveList;
	}
	
	public ExecHolder getExec() {
		return exec;
	}
}
