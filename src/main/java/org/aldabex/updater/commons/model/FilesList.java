package org.aldabex.updater.commons.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.json.JsonArray;
import javax.json.JsonObject;

/**
 * This class is used to decode the {@link JsonObject} representation of the
 * file list.
 */
public class FilesList {
	/**
	 * The {@link List} of files represented by {@link FileData}.
	 */
	private final List<FileData> files;

	public FilesList(List<FileData> files) {
		this.files = Collections.unmodifiableList(files);
	}

	public FilesList(JsonObject object) {
		this.files = Collections.unmodifiableList(constructFilesList(object.getJsonArray("files_list")));
	}

	private static List<FileData> constructFilesList(JsonArray array) {
		List<FileData> list = new ArrayList<>(array.size());
		for (int i = 0; i < array.size(); i++) {
			list.add(i, new FileData(array.getJsonObject(i)));
		}
		return list;
	}

	/**
	 * @return the {@link List} of files represented by {@link FileData}.
	 */
	public List<FileData> getFiles() {
		return files;
	}

	/**
	 * Gets the total file length of the files list.
	 * 
	 * @return <b>( long )</b> - the total file length of the files list.
	 */
	public long getFilesTotalSize() {
		return files.stream().mapToLong(FileData::getSize).sum();
	}
	
	public boolean hasEqualFileData(FileData f) {
		return files.stream().anyMatch(f::isEqual);
	}
	
	public boolean hasNoEqualFileData(FileData f) {
		return !hasEqualFileData(f);
	}
}
