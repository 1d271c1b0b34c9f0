/*
 * Describes one file by a path relative to a base directory, its size and a list of hash entries,
 * built either directly or from a JSON object and written back to JSON under the keys path, size
 * and hash. isEqual compares two descriptions by size, path and hash containment.
 */
package org.aldabex.updater.commons.model;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.aldabex.updater.commons.util.Util;

/**
 * This class represents a file by its relative path, size and {@link #hashes} used for comparison.
 *
 */
public class FileData {
	/**
	 * The relative {@link Path} from the main directory.
	 */
	private final Path path;
	/**
	 * The size of this {@link Path}.
	 */
	private final long size;
	/**
	 * The hashes of this {@link Path}.
	 */
	private final List<HashHolder> hashes;

	public FileData(Path path, long size, List<HashHolder> hashes) {
		Objects.requireNonNull(path);
		Objects.requireNonNull(hashes);

		this.path = path;
		this.size = size;
		// The list is wrapped, not copied, so later changes to the caller's list show through.
		this.hashes = Collections.unmodifiableList(hashes);
	}

	public FileData(JsonObject object) {
		path = requireRelative(Paths.get(object.getString("path")));
		// longValueExact throws ArithmeticException if the size has a fraction or does not fit in
		// a long.
		size = object.getJsonNumber("size").longValueExact();
		hashes = constructHashes(object.getJsonArray("hash"));
	}

	private static Path requireRelative(Path path) {
		// Example: "a/../../b" normalizes to "../b" and is rejected, "/x" is rejected for its
		// root; startsWith compares whole name elements, so "..x" passes.
		if ((path.getRoot() != null) || path.normalize().startsWith("..")) {
			throw new IllegalArgumentException("Path is not inside the main directory: " + path);
		}
		return path;
	}

	private static List<HashHolder> constructHashes(JsonArray array) {
		List<HashHolder> list = new ArrayList<>(array.size());
		for (int i = 0; i < array.size(); i++) {
			list.add(i, new HashHolder(array.getJsonObject(i)));
		}
		return list;
	}

	public Path getPath() {
		return path;
	}

	public long getSize() {
		return size;
	}

	public List<HashHolder> getHashes() {
		return hashes;
	}

	public JsonObjectBuilder toJsonObject(JsonBuilderFactory factory) {
		JsonArrayBuilder arrayBuilder = factory.createArrayBuilder();
		for (HashHolder hash : getHashes()) {
			arrayBuilder.add(hash.toJsonObject(factory));
		}
		return factory.createObjectBuilder().add("path", Util.pathToString(getPath())).add("size", getSize()).add("hash", arrayBuilder);
	}

	public boolean isEqual(FileData other) {
		if (other == null) {
			return false;
		}
		if (this.size != other.size) {
			return false;
		}
		if (!Objects.equals(this.path, other.path)) {
			return false;
		}
		// One-directional: each hash here must be in other's list by HashHolder equality, but
		// other may hold extra ones, and an empty list here matches any.
		for (HashHolder hash : this.hashes) {
			if (!other.hashes.contains(hash)) {
				return false;
			}
		}
		return true;
	}
}
