/*
 * Checks whether an installed file matches its expected data, testing existence, then size, and
 * hashing only if both pass. The result is false when the file is missing or its size differs. It
 * is null when hashing is interrupted or the task is cancelled. Otherwise it is true exactly when
 * a declared hash equals the local one, so an empty hash list gives false. Progress counts bytes
 * hashed against the expected size. The time taken is logged on every exit path.
 */
package org.aldabex.updater.ui.service.tasks;

import static java.util.Objects.requireNonNull;

import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.nio.channels.ClosedByInterruptException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;

import javafx.concurrent.Task;

import org.aldabex.updater.commons.model.FileData;
import org.aldabex.updater.commons.model.HashHolder;
import org.aldabex.updater.commons.util.Util;

/**
 * File match task.
 */
public class FileMatchTask extends Task<Boolean> {
    private static final Logger LOGGER = System.getLogger(FileMatchTask.class.getName());
    private final FileData fileData;
    private final Path localFilePath;
    /**
     * Running total of bytes hashed, fed by onRead and used as progress work done.
     */
    private long currentProgress;
    private Instant checkFileStart, checkFileFinish;
    private Duration checkFileDuration;

    /**
     * Instantiates the task.
     *
     * @param rootPath root installation directory path.
     * @param fileData file data.
     */
    public FileMatchTask(Path rootPath, FileData fileData) {
        localFilePath = requireNonNull(rootPath).resolve(fileData.getPath());
        this.fileData = requireNonNull(fileData);
    }

    @Override
    protected Boolean call() throws Exception {
        LOGGER.log(Level.INFO, "Checking file: {}", localFilePath.toAbsolutePath());

        if(Util.getRegistryRoot().get("Language", "LANGUAGE_ENGLISH").contains("LANGUAGE_ENGLISH"))
            updateMessage("Checking: " + fileData.getPath());
        else
            updateMessage("Проверка: " + fileData.getPath());

        checkFileStart = Instant.now();
        try {
            // If file does not exists.
            if (!Files.exists(localFilePath)) {
                return false;
            }

            // If file size does not match.
            if (Files.size(localFilePath) != fileData.getSize()) {
                return false;
            }

            // Generate hash holder from the local file.
            HashHolder fileHolder;
            try {
                // isCancelled and onRead are passed so that the hashing can see cancellation and
                // report the bytes it has read.
                fileHolder = Util.readFileAndGenerateHash(localFilePath, this::isCancelled, this::onRead);
            }
            catch(ClosedByInterruptException e) {
                LOGGER.log(Level.WARNING, "File check: {} has been aborted by interruption.", localFilePath.toAbsolutePath(), e);
                return null;
            }

            // A cancel that arrives after hashing also yields null, so callers must treat null as
            // "no answer", not as a mismatch.
            if (isCancelled()) {
                return null;
            }

            // Match hashes.
            return fileData.getHashes().stream().anyMatch(fileHolder::equals);
        }
        finally {
            // Runs after every return, including the null and false ones.
            checkFileFinish = Instant.now();
            checkFileDuration = Duration.between(checkFileStart, checkFileFinish);
            LOGGER.log(Level.INFO, "Check file: {} finished in {}s {}ms.", localFilePath, checkFileDuration.getSeconds(), checkFileDuration.toMillisPart());
        }
    }

    /**
     * Each call adds to the running total, so progress rises monotonically toward the expected
     * size.
     */
    private void onRead(int bytesRead) {
        currentProgress += bytesRead;
        updateProgress(currentProgress, fileData.getSize());
    }

    @Override
    public void cancelled() {
        LOGGER.log(Level.INFO, "Files match task for file: {} has been cancelled.", localFilePath.toAbsolutePath());
    }

    @Override
    public void failed() {
        LOGGER.log(Level.WARNING, "Files match task for file: {} has failed.", localFilePath.toAbsolutePath(), getException());
    }
}
