package org.aldabex.updater.commons.model;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.JsonObject;
import javax.json.JsonString;

public class ExecHolder {
	private static final Pattern WINDOWS_ENVIRONMENT_VARIABLE_PATTERN = Pattern.compile("%(\\w+)%");

	private final String[] cmdarray;
	private final String[] envp;
	private final File dir;

	public ExecHolder(String[] cmdarray, String[] envp, File dir) {
		this.cmdarray = cmdarray;
		this.envp = envp;
		this.dir = dir;
	}

	public ExecHolder(JsonObject object) {
		cmdarray = object.getJsonArray("cmdarray").getValuesAs(JsonString::getString).toArray(new String[0]);
		envp = object.containsKey("envp") ? object.getJsonArray("envp").getValuesAs(JsonString::getString).toArray(new String[0]) : null;
		dir = object.containsKey("dir") ? Paths.get(processPathWithWindowsEnvVar(object.getString("dir"))).toFile() : null;
	}

	public ExecHolder(String[] cmdarray, String[] envp, String dir) {
		this(cmdarray, envp, Paths.get(processPathWithWindowsEnvVar(dir)).toFile());
	}

	/**
	 * WINDOWS ONLY: find all matches of pattern to form %envvar% and replace them
	 * in the provided string.
	 *
	 * @param input
	 *            the input string.
	 *
	 *            Environment variable representation is %envvar%
	 */
	private static String processPathWithWindowsEnvVar(String input) {
		Matcher matcher = WINDOWS_ENVIRONMENT_VARIABLE_PATTERN.matcher(input);
		return matcher.replaceAll((data) -> {
			// Get the environment variable.
			String envVarName = data.group(1);
			String envVarValue = System.getenv(envVarName);

			// Don't replace it if the environment value isn't found.
			return envVarValue != null ? Matcher.quoteReplacement(envVarValue) : data.group(0);
		});
	}

	public String[] getCmdarray() {
		return cmdarray;
	}

	public String[] getEnvp() {
		return envp;
	}

	public File getDir() {
		return dir;
	}

	public Process exec() throws IOException {
		return Runtime.getRuntime().exec(cmdarray, envp, dir);
	}
}
