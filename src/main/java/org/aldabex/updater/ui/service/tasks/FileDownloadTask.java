/*
 * Downloads one file from the first listed source into the installation root, decompressing it
 * when the source type is "xz", and checks its hash. Bytes flow from the network through a
 * TrackingInputStream that counts compressed reads, then an optional XZInputStream, then a
 * DigestInputStream. From there a TrackingOutputStream counts written bytes, reports progress
 * against the declared size, and writes to the file. The digest is taken over the decompressed
 * bytes, the same bytes written to disk. The open streams are kept in fields so that cancelled()
 * and failed() can close them. call() returns false when it notices cancellation, returns true on
 * success, and throws on a hash mismatch.
 */
package org.aldabex.updater.ui.service.tasks;

import static java.util.Objects.requireNonNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.DigestInputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ExecutionException;

import javafx.concurrent.Task;

import org.aldabex.updater.commons.model.HashHolder;
import org.aldabex.updater.commons.model.UpdaterException;
import org.aldabex.updater.commons.model.download.DownloadableFileData;
import org.aldabex.updater.commons.model.download.DownloadableFileSource;
import org.aldabex.updater.commons.model.download.TrackingInputStream;
import org.aldabex.updater.commons.model.download.TrackingOutputStream;
import org.aldabex.updater.commons.util.Util;
import org.aldabex.updater.ui.NetClients;
import org.tukaani.xz.XZInputStream;

/**
 * File download task.
 */
public class FileDownloadTask extends Task<Boolean> {
    private static final Logger LOGGER = System.getLogger(FileDownloadTask.class.getName());
    private final DownloadableFileData downloadableFile;
    private final Path filePath;
    private final DownloadableFileSource downloadSource;
    /**
     * First holds the raw network stream and is then replaced by the digest stream, so close()
     * shuts whichever stream is outermost at that moment.
     */
    private InputStream inputStream;
    private TrackingOutputStream outputStream;
    private Instant downloadFileStart, downloadFileFinish;
    private Duration downloadFileDuration;
    /**
     * totalBytesRead counts bytes received before decompression, and totalBytesWritten counts
     * bytes after it; only the written count drives progress.
     */
    private long totalBytesWritten, totalBytesRead;

    /**
     * Instantiates the task.
     *
     * @param rootPath root directory.
     * @param downloadableFile file data used to download this file.
     */
    public FileDownloadTask(Path rootPath, DownloadableFileData downloadableFile) {
        this.downloadableFile = requireNonNull(downloadableFile);
        filePath = requireNonNull(rootPath).resolve(downloadableFile.getPath());
        // Only the first source is ever used, and the sources list must be non-empty or get(0)
        // throws.
        downloadSource = downloadableFile.getSources().get(0);
    }

    @Override
    protected Boolean call() throws Exception {
        // Checked before any logging or I/O so that a task cancelled before it starts returns at
        // once.
        if (isCancelled()) {
            return false;
        }

        LOGGER.log(Level.INFO, "Downloading file: {}", filePath.toAbsolutePath());

        if(Util.getRegistryRoot().get("Language", "LANGUAGE_ENGLISH").contains("LANGUAGE_ENGLISH"))
            updateMessage("Downloading: " + downloadableFile.getPath());
        else
            updateMessage("Загрузка: " + downloadableFile.getPath());

        // Initialize the progress with zero bytes written.
        onWrite(0);

        // The start time is taken before connecting, so the logged duration includes connection
        // time.
        downloadFileStart = Instant.now();
        try {
            // Reuses a stream already opened by an earlier public call to connectInputStream.
            connectInputStream();
            if (isCancelled()) {
                return false;
            }
            // The resources are closed in reverse order, digest stream first; the finally block
            // below runs after them on every path.
            try (final TrackingInputStream trackingInput = new TrackingInputStream(inputStream, this::onRead, this::onReadSkip);
                 final DigestInputStream digestStream = (DigestInputStream) (inputStream = Util.createDigestInputStream("xz".equalsIgnoreCase(downloadSource.getType()) ? new XZInputStream(trackingInput) : trackingInput))) {

                // Delete the file, if we have one.
                Files.deleteIfExists(filePath);

                // Create directory structure of the file.
                Files.createDirectories(filePath.getParent());

                // CREATE_NEW throws if the file exists, which is why the delete above must come
                // first.
                try (final OutputStream fileStream = Files.newOutputStream(filePath, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                     final TrackingOutputStream trackingStream = (outputStream = new TrackingOutputStream(fileStream, this::onWrite))) {
                    // Write the bytes to file.
                    digestStream.transferTo(trackingStream);
                }

                // A cancel seen after copying skips the hash check and reports false.
                if (isCancelled()) {
                    return false;
                }

                // digest() finalizes the digest; the hex string is wrapped with the label
                // "SHA-512" so it can be compared with HashHolder.equals.
                final HashHolder hashHolder = new HashHolder("SHA-512", Util.hashBytesToHexString(digestStream.getMessageDigest().digest()));

                // Check for non matching hashes for digested stream and file.
                if ((!downloadableFile.getHashes().isEmpty() && downloadableFile.getHashes().stream().noneMatch(hashHolder::equals))) {
                    // Throwing moves the task to failed(), which closes the streams; when no
                    // hashes are declared, the check is skipped and the file is accepted.
                    throw new UpdaterException("Downloaded file: " + downloadableFile.getPath() + " has failed the hash check.");
                }
                return true;
            }
        }
        finally {
            downloadFileFinish = Instant.now();
            downloadFileDuration = Duration.between(downloadFileStart, downloadFileFinish);
            // toMillisPart gives only the 0-999 remainder, so 2345 ms is logged as "2s 345ms".
            LOGGER.log(Level.INFO, "Downloaded file: {} finished in {}s {}ms.", filePath.toAbsolutePath(), downloadFileDuration.getSeconds(), downloadFileDuration.toMillisPart());
        }
    }

    /**
     * Opens the {@link #inputStream} of the download source, unless it is already open.
     */
    public void connectInputStream() throws IOException, URISyntaxException, InterruptedException, ExecutionException {
        // Public so that callers can open the connection ahead of call(); it does nothing once the
        // task is cancelled or the stream is open.
        if (isCancelled()) {
            return;
        }

        if (inputStream == null) {
            inputStream = NetClients.connectInputStreamSync(downloadSource.getUrl());
        }
    }

    public DownloadableFileSource getDownloadSource() {
        return downloadSource;
    }

    /**
     * Counts bytes after decompression, the same figure used as progress work done.
     */
    public long getTotalBytesWritten() {
        return totalBytesWritten;
    }

    /**
     * Counts bytes received from the network before decompression, so for an xz source it is
     * normally smaller than the written count.
     */
    public long getTotalBytesRead() {
        return totalBytesRead;
    }

    @Override
    public void cancelled() {
        close();
        LOGGER.log(Level.INFO, "File download task for file: {} has been cancelled.", filePath.toAbsolutePath());
    }

    @Override
    protected void failed() {
        close();
        LOGGER.log(Level.WARNING, "Failed to download file: {}.", filePath.toAbsolutePath(), getException());
        super.failed();
    }

    /**
     * Each stream is closed on its own and its IOException is only logged, so a failure on one
     * still lets the other close.
     */
    private void close() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (final IOException e) {
                LOGGER.log(Level.WARNING, "Failed to close download task input stream for file: {}", filePath.toAbsolutePath(), e);
            }
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (final IOException e) {
                LOGGER.log(Level.WARNING, "Failed to close download task output stream for file: {}", filePath.toAbsolutePath(), e);
            }
        }
    }

    /**
     * Called by TrackingInputStream with each count of bytes pulled from the network.
     */
    private void onRead(long byteRead) {
        // Increase the total bytes read.
        totalBytesRead += byteRead;
    }

    private void onReadSkip(long bytesSkipped) {
        // Skipped bytes are not counted.
    }

    /**
     * Called by TrackingOutputStream; with a declared size of 2048, a running total of 512 gives
     * progress 0.25.
     */
    private void onWrite(int byteWritten) {
        // Increase the total bytes written.
        totalBytesWritten += byteWritten;
        updateProgress(totalBytesWritten, downloadableFile.getSize());
    }
}
