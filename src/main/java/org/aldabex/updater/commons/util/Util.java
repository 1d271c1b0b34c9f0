/*
 * Collects static helpers for the updater: file hashing over a reused buffer, URL and DNS TXT
 * lookups, user preference nodes, exception text, log file location, command-line parsing and a
 * machine fingerprint. Hashing reads a file in chunks through a per-thread direct buffer, feeding
 * a digest and reporting progress to an optional callback. The fingerprint helpers each swallow
 * their own errors and fall back to the text "null", so getFingerPrint always yields five
 * slash-separated fields. Log calls use {} placeholders, which Slf4jLogger passes through to
 * SLF4J.
 */
package org.aldabex.updater.commons.util;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.System.Logger.Level;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Iterator;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.prefs.Preferences;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

import org.aldabex.updater.commons.model.ArgumentParsingException;
import org.aldabex.updater.commons.model.HashHolder;
import org.slf4j.LoggerFactory;

public class Util {
	private static final System.Logger LOGGER = System.getLogger(Util.class.getName());
	/**
	 * Asks JNDI for the TXT attribute only, so getDNSTextRecord sees no other record types.
	 */
	private static final String[] DNS_TXT_RECORD_ATTRIBUTE_ID = {
			"TXT"
	};
	
	/**
	 * Preference node name and keys under it, used with getRegistryRoot and getRegistryNode.
	 */
	public static final String REGISTRY_ROOT = "eu.l2ertheia.updater";
	public static final String VERSION_TYPE = "VersionType";
	public static final String CURRENT_VERSION = "CurrentVersion";
	public static final String LAST_TIME_FULL_CHECK = "LastTimeFullCheck";
	public static final String LANGUAGE = "Language";
	public static final String LANGUAGE_RU = "LANGUAGE_RUSSIA";
	public static final String LANGUAGE_EN = "LANGUAGE_ENGLISH";
	public static final String CLIENT_FOLDER = "CLIENT_FOLDER";
	public static final String LAST_ERROR = "LAST_ERROR";
	public static final String LAST_USER = "LAST_USER";
	public static final String VCREDIST_FORCE = "FVCREDIST_FORCE";
	public static final String USE_HTTPS = "USE_HTTPS";
	
	
	
	public static final String TYPE_RAW = "raw";
	public static final String TYPE_XZ = "xz";
	public static final String REGEX_MATCH_UNTIL_LAST_SLASH = ".*\\/";
	public static final String SHA_512 = "SHA-512";
	/**
	 * One direct buffer per thread, sized by ByteScale.MEGA.toBytes(1) = 1 * 1048576 = 1048576
	 * bytes, so concurrent hashing threads never share a buffer and none allocates one per file.
	 */
	private static final ThreadLocal<ByteBuffer> DEFAULT_BYTE_BUFFER = ThreadLocal.withInitial(() -> ByteBuffer.allocateDirect((int) ByteScale.MEGA.toBytes(1)));
	
	private Util() {
		
	}
	
	public static String obfuscateUrlAddress(String url) {
		return url.replaceFirst(REGEX_MATCH_UNTIL_LAST_SLASH, "") + '[' + Base64.getEncoder().encodeToString(url.getBytes()) + ']';
	}
	
	public static HashHolder readFileAndGenerateHash(Path path) throws NoSuchAlgorithmException, IOException {
		return readFileAndGenerateHash(path, SHA_512, DEFAULT_BYTE_BUFFER.get(), null, null);
	}
	
	public static HashHolder readFileAndGenerateHash(Path path, BooleanSupplier predicate, IntConsumer function) throws NoSuchAlgorithmException, IOException {
		return readFileAndGenerateHash(path, SHA_512, DEFAULT_BYTE_BUFFER.get(), predicate, function);
	}
	
	/**
	 * Reads the file chunk by chunk into the digest until the file ends or {@code predicate} asks to stop; {@code function} receives the size of each chunk.
	 */
	public static HashHolder readFileAndGenerateHash(Path path, String digestAlg, ByteBuffer byteBuffer, BooleanSupplier predicate, IntConsumer function) throws NoSuchAlgorithmException, IOException {
		// An unknown algorithm name fails here with NoSuchAlgorithmException before the file is
		// opened.
		final MessageDigest digest = MessageDigest.getInstance(digestAlg);
		// Clearing first makes the method work whatever position or limit the reused buffer was
		// left with.
		byteBuffer.clear(); // Reset buffer
		try (SeekableByteChannel sbc = Files.newByteChannel(path)) {
			// The predicate is checked before each read, so when it returns true the loop stops
			// and the returned hash covers only the bytes read so far; a read of 0 or -1 ends the
			// file.
			while ((predicate == null || !predicate.getAsBoolean()) && (sbc.read(byteBuffer) > 0)) {
				byteBuffer.flip();
				// update consumes the buffer up to its limit, so position afterwards equals the
				// number of bytes in this chunk, which is what the callback receives.
				digest.update(byteBuffer);
				
				if (function != null) //
				{
					function.accept(byteBuffer.position());
				}
				
				byteBuffer.clear();
			}
		}
		return new HashHolder(digestAlg, hashBytesToHexString(digest.digest()));
	}
	
	public static String hashBytesToHexString(byte[] bytes) {
		final StringBuilder builder = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// %02X on a byte prints it unsigned in uppercase with two digits, e.g. -1 gives "FF";
			// a 64-byte SHA-512 digest gives 128 characters.
			builder.append(String.format("%02X", b));
		}
		return builder.toString();
	}
	
	/**
	 * The digest fills only as the returned stream is read; it must be read fully before the
	 * digest is taken.
	 */
	public static DigestInputStream createDigestInputStream(InputStream is) throws NoSuchAlgorithmException {
		final MessageDigest digest = MessageDigest.getInstance(SHA_512);
		return new DigestInputStream(is, digest);
	}
	
	/**
	 * Converts the path to string and replaces all backslashes with forward ones.
	 *
	 * @param path
	 * @return
	 */
	public static String pathToString(Path path) {
		return path.toString().replace("\\", "/");
	}
	
	public static String getFileExtension(Path path) {
		if (path == null) {
			return null;
		}
		final String filename = path.getFileName().toString();
		// Adding 1 turns "no dot" (-1) into 0, so index > 0 means a dot exists. "archive.tar.xz"
		// gives "xz", ".hidden" gives "hidden", while "file." and "noext" give null.
		final int index = filename.lastIndexOf('.') + 1;
		return (index > 0) && (filename.length() > index) ? filename.substring(index) : null;
	}
	
	public static Preferences getRegistryRoot() {
		// Preferences.node creates the node if it does not exist yet.
		return Preferences.userRoot().node(REGISTRY_ROOT);
	}
	
	public static Preferences getRegistryNode(String value) {
		return Preferences.userRoot().node(REGISTRY_ROOT).node(value);
	}
	
	/**
	 * @param e
	 * @return the exception message or empty string if it's not available in following format: " ExceptionType: ExceptionMessage".
	 */
	public static String getExceptionMessageAppendable(Throwable e) {
		final String message = getExceptionMessageNullable(e);
		return message == null ? "" : " " + message;
	}
	
	/**
	 * @param e
	 * @return the exception message or null if there is no exception in following format: "ExceptionType: ExceptionMessage".
	 */
	public static String getExceptionMessageNullable(Throwable e) {
		if (e == null) {
			return null;
		} else if (e.getMessage() == null) {
			// The class name loses a trailing "Exception", e.g. IllegalStateException without a
			// message becomes "IllegalState", and IOException("disk full") below becomes "IO: disk
			// full".
			return e.getClass().getSimpleName().replaceFirst("Exception$", "");
		}
		return e.getClass().getSimpleName().replaceFirst("Exception$", "") + ": " + e.getMessage();
	}
	
	/**
	 * Retrieves the directory where all the log files are located.
	 *
	 * @return the logs directory.
	 */
	public static Path getLoggerFileDirectory() {
		// The cast requires Logback to be the SLF4J backend; it returns the absolute path of the
		// file of the first FileAppender found, scanning loggers in context order.
		for (Logger logger : ((LoggerContext) LoggerFactory.getILoggerFactory()).getLoggerList()) {
			final Iterator<Appender<ILoggingEvent>> it = logger.iteratorForAppenders();
			while (it.hasNext()) {
				final Appender<ILoggingEvent> appender = it.next();
				if (appender instanceof FileAppender) {
					final FileAppender<?> fileAppender = (FileAppender<?>) appender;
					return new File(fileAppender.getFile()).toPath().toAbsolutePath();
				}
			}
		}
		// Without any file appender the relative current directory is returned.
		return Paths.get(".");
	}
	
	public static Attribute getDNSTextRecord(String hostname) throws NamingException {
		final InitialDirContext iDirC = new InitialDirContext();
		final Attributes attributes = iDirC.getAttributes(hostname, DNS_TXT_RECORD_ATTRIBUTE_ID);
		// Yields null when the host has no TXT record, so the callers' get() would then fail with
		// NullPointerException.
		return attributes.get("TXT");
	}
	
	public static String getDNSTextRecordString(String hostname) throws NamingException {
		return (String) getDNSTextRecord(hostname).get();
	}
	
	public static String getDNSTextRecordMergedString(String hostname) throws NamingException {
		// get() returns the first TXT value; its spaces are removed so a value split into
		// space-separated pieces is joined back.
		return ((String) getDNSTextRecord(hostname).get()).replace(" ", "");
	}
	
	public static URL parseURL(String mayBeAUrl) throws NamingException, MalformedURLException {
		// A string containing "dns:" is passed whole to JNDI, which resolves the dns: name and
		// uses the TXT text as the URL; any other string is parsed directly.
		return mayBeAUrl.contains("dns:") ? new URL(getDNSTextRecordMergedString(mayBeAUrl)) : new URL(mayBeAUrl);
	}
	
	public static void openUrlInWebBrowser(String url) {
		if ((url == null) || url.isEmpty()) {
			return;
		} else if (!Desktop.isDesktopSupported()) {
			LOGGER.log(Level.WARNING, "Failed to open URL: {} as desktop service is not supported.", url);
			return;
		}
		try {
			Desktop.getDesktop().browse(new URL(url).toURI());
		} catch (IOException | URISyntaxException e) {
			// With url filling the placeholder, SLF4J treats the trailing exception as the
			// throwable and logs its stack trace.
			LOGGER.log(Level.WARNING, "Failed to open URL: {}", url, e);
		}
	}
	
	/**
	 * Simple method to log time elapsed since provided time.
	 *
	 * @param logger the responsible logger.
	 * @param clazz  the instance of the class which is logging elapsed time.
	 * @param time   the time to be used for computations.
	 */
	public static void logTimeElapsed(System.Logger logger, Object clazz, Instant time) {
		final Duration duration = Duration.between(time, Instant.now());
		// toMinutes counts all whole minutes while the Part methods give the remainders, e.g.
		// 125.5 seconds logs 2 minutes, 5 seconds and 500 milliseconds. A String is logged as it
		// is; any other object by its class's simple name.
		logger.log(Level.INFO, "{}: Time elapsed: {} minutes, {} seconds and {} milliseconds.", //
				clazz instanceof String ? clazz : clazz.getClass().getSimpleName(), //
				duration.toMinutes(), //
				duration.toSecondsPart(), //
				duration.toMillisPart());
	}
	
	/**
	 * Parses and processes the provided <b><i>args</i></b>, any non <b>null</b> argument ({@code arg}) will be processed following the following rules:<br>
	 * <ol start=1>
	 * <li>The <i>argument must start with</i> {@code --}; and</li>
	 * <li>The <i>argument should be in following format</i> {@code key=value}, the <i>key</i> is mandatory while the <i>value</i> is optional.</li>
	 * </ol>
	 *
	 * @param args    the arguments.
	 * @param handler the handler responsible for handling the keys and values.<br>
	 *                <i><b>Key</b> is the first argument.</i><br>
	 *                <i><b>Value</b> is the second argument.</i>
	 * @throws ArgumentParsingException if the provided {@code args} didn't follow the aforementioned rules.
	 */
	public static void forEachArgument(String[] args, BiConsumer<String, String> handler) throws ArgumentParsingException {
		if (args == null) {
			return;
		}
		
		// Exceptions from the handler or from a null element (startsWith on null) are also caught
		// and turned into ArgumentParsingException.
		try {
			for (String arg : args) {
				if (!arg.startsWith("--")) {
					throw new ArgumentParsingException("Failed to load argument " + arg + " because it doesn't start with '--'");
				}
				
				final int equalsIndex = arg.indexOf('=');
				// The key keeps its "--" prefix: "--lang=en" gives key "--lang" and value "en",
				// "--flag" gives value null, and "--x=" gives an empty value.
				final String key = (equalsIndex >= 0 ? arg.substring(0, equalsIndex) : arg);
				final String value = ((equalsIndex >= 0) && (equalsIndex < arg.length()) ? arg.substring(equalsIndex + 1) : null);
				
				handler.accept(key, value);
			}
		} catch (Exception e) {
			throw e instanceof ArgumentParsingException ? (ArgumentParsingException) e : new ArgumentParsingException(e);
		}
	}
	
	public static String getMacAdress() {
		String mac_adress = "";
		try {
			final InetAddress ip = InetAddress.getLocalHost();
			// A missing interface or hardware address makes the following lines throw, which the
			// catch turns into the "null" result.
			final NetworkInterface network = NetworkInterface.getByInetAddress(ip);
			final byte[] mac = network.getHardwareAddress();
			
			final String[] hexBytes = new String[mac.length];
			for (int i = 0; i < mac.length; i++) {
				hexBytes[i] = String.format("%02X", mac[i]);
			}
			// Bytes are joined as uppercase hex pairs with dashes, e.g. "00-1A-2B-3C-4D-5E".
			mac_adress = String.join("-", hexBytes);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The MAC adress cannot be resolved.");
		}
		if (mac_adress.isBlank()) {
			mac_adress = "null";
		}
		return mac_adress;
	}
	
	public static String getHarddiscId() {
		String hdd_id = "";
		try {
			final File tempFile = File.createTempFile("temp", ".vbs");
			tempFile.deleteOnExit();
			final FileWriter fwriter = new FileWriter(tempFile);
			final BufferedWriter out = new BufferedWriter(fwriter);
			// The script asks for the serial number of the drive whose letter is the first
			// character of the temp file path, i.e. the drive holding the temp directory.
			final String vbsScript = "Set objFSO = CreateObject(\"Scripting.FileSystemObject\")\n" + "Set colDrives = objFSO.Drives\n" + "Set objDrive = colDrives.item(\"" + tempFile.getPath().charAt(0) + "\")\n" + "Wscript.Echo objDrive.SerialNumber";
			out.write(vbsScript);
			out.close();
			// Runs the script through the Windows cscript host; where it is missing, exec throws
			// and the result becomes "null".
			final Process process = Runtime.getRuntime().exec(new String[] { "cscript", "//NoLogo", tempFile.getPath() });
			final BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = null;
			while ((line = input.readLine()) != null) {
				hdd_id += line;
			}
			input.close();
			hdd_id = hdd_id.trim();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The HDD_ID cannot be resolved.");
		}
		if (hdd_id.isBlank()) {
			hdd_id = "null";
		}
		return hdd_id;
	}
	
	public static String getMotherboardSN() {
	    String result = "";
	    try {
	        final StringBuffer sb = new StringBuffer();
	        final String command = "wmic csproduct get UUID";
	        final String[] commandLine = command.split("\\s+");
	        final Process process = Runtime.getRuntime().exec(commandLine);
	        // The command is split on whitespace into separate arguments, and the code waits for
	        // exit before reading the output.
	        process.waitFor();
	        final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	        String line = "";
	        while ((line = reader.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	        reader.close();
	        result = sb.toString();
	    } catch (Exception e) {
			LOGGER.log(Level.WARNING, "The Mother board SN cannot be resolved.");
	    }
	    result = result.replaceAll("\n", "");
	    result = result.replaceAll(" ", "");
	    // Newlines, spaces and the "UUID" column header are removed, leaving only the value.
	    result = result.replaceAll("UUID", "");
	    if (result.isBlank()) {
	        result = "null";
	    }
	    return result;
	}
	
	public static String getFingerPrint() {
	    final StringBuilder fingerPrint = new StringBuilder();
	    // Fields are joined with "/"; a missing environment variable is appended as "null", and
	    // each helper returns "null" on failure, so the layout stays the same.
	    fingerPrint.append(System.getProperty("user.name"));
	    fingerPrint.append("/");
	    fingerPrint.append(System.getenv("COMPUTERNAME")); //<-- not part of vbs this one
	    fingerPrint.append("/");
	    fingerPrint.append(getMacAdress());
	    fingerPrint.append("/");
	    fingerPrint.append(getHarddiscId());
	    fingerPrint.append("/");
	    fingerPrint.append(getMotherboardSN());
	    return fingerPrint.toString();
	}
}
