/*
 * Holds a source path, a target path and copy options for one file move, given directly or read
 * from a JSON object.
 */
package org.aldabex.updater.commons.model;

import java.nio.file.CopyOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;

import javax.json.JsonObject;
import javax.json.JsonString;

public class FileMoveHolder {
	private final Path from;
	private final Path to;
	private final List<CopyOption> copyOptions;

	public FileMoveHolder(Path from, Path to, List<CopyOption> copyOptions) {
		this.from = from;
		this.to = to;
		this.copyOptions = copyOptions;
	}

	public FileMoveHolder(JsonObject object) {
		from = Paths.get(object.getString("from"));
		to = Paths.get(object.getString("to"));
		// Each entry must exactly name a StandardCopyOption constant such as REPLACE_EXISTING; an
		// unknown name throws IllegalArgumentException, and a missing key yields an empty list.
		copyOptions = object.containsKey("copyOptions") ? object.getJsonArray("copyOptions").getValuesAs(v -> StandardCopyOption.valueOf(((JsonString) v).getString())) : Collections.emptyList();
	}
	
	public Path getFrom() {
		return from;
	}
	
	public Path getTo() {
		return to;
	}
	
	public List<CopyOption> getCopyOptions() {
		return copyOptions;
	}
}
