/*
 * Holds a digest algorithm name with the text of a digest, rejects null for either, and converts
 * both to and from a JSON object keyed "algorithm" and "value". Equality and hash code use both
 * strings.
 */
package org.aldabex.updater.commons.model;

import java.util.Objects;

import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

/**
 * A hash of a file: the digest algorithm and the upper-case hex text of the digest.
 */
public class HashHolder {
	private final String algorithm;
	private final String hash;

	public HashHolder(String algorithm, String hash) {
		this.algorithm = Objects.requireNonNull(algorithm);
		this.hash = Objects.requireNonNull(hash);
	}

	/**
	 * Reads the same keys that toJsonObject writes, so a round trip gives an equal holder.
	 */
	public HashHolder(JsonObject object) {
		this(object.getString("algorithm"), object.getString("value"));
	}

	public JsonObjectBuilder toJsonObject(JsonBuilderFactory factory) {
		return factory.createObjectBuilder().add("algorithm", algorithm).add("value", hash);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof HashHolder)) {
			return false;
		}
		final HashHolder other = (HashHolder) o;
		// Strings are compared exactly, so "ab" and "AB" are different hashes.
		return algorithm.equals(other.algorithm) && hash.equals(other.hash);
	}

	@Override
	public int hashCode() {
		return Objects.hash(algorithm, hash);
	}
}
