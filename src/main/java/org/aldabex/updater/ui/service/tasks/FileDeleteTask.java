/*
 * Deletes one file below an installation root, then removes any directories above it that are now
 * empty. The cleanup walks up the ancestors of the file's relative path and stops at the first
 * directory that is not empty. For example, with "lib/a/b.jar", it tries root/lib/a and then
 * root/lib. A file that is already missing is not an error. FilesDeleteTask runs one of these
 * tasks for each file.
 */
package org.aldabex.updater.ui.service.tasks;

import static java.util.Objects.requireNonNull;

import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.concurrent.Task;

import org.aldabex.updater.commons.model.FileData;
import org.aldabex.updater.commons.util.Util;

/**
 * File delete task.
 */
public class FileDeleteTask extends Task<Void> {
    private static final Logger LOGGER = System.getLogger(FileDeleteTask.class.getName());
    private final FileData fileData;
    private final Path rootPath;
    /**
     * Resolved once in the constructor and used for both the delete and every log line.
     */
    private final Path localFilePath;

    /**
     * Instantiates the task.
     *
     * @param rootPath root installation directory path.
     * @param fileData file data.
     */
    public FileDeleteTask(Path rootPath, FileData fileData) {
        this.rootPath = requireNonNull(rootPath);
        this.fileData = requireNonNull(fileData);
        localFilePath = requireNonNull(rootPath).resolve(fileData.getPath());
    }

    @Override
    protected Void call() throws Exception {
        LOGGER.log(Level.INFO, "Deleting file: {}", localFilePath.toAbsolutePath());

        if(Util.getRegistryRoot().get("Language", "LANGUAGE_ENGLISH").contains("LANGUAGE_ENGLISH"))
            updateMessage("Deleting: " + fileData.getPath());
        else
            updateMessage("Удаление: " + fileData.getPath());

        // deleteIfExists returns false instead of throwing when the file is already gone.
        Files.deleteIfExists(localFilePath);
        LOGGER.log(Level.INFO, "Deleted file: {}", localFilePath.toAbsolutePath());

        // Delete empty parent directories.
        Path parent = fileData.getPath().getParent();
        // The isDirectory test also ends the walk when an ancestor no longer exists, for example
        // one removed by another delete task running in parallel.
        while (parent != null && Files.isDirectory(rootPath.resolve(parent))) {
            try {
                final Path path = rootPath.resolve(parent);
                // For a directory that still has entries, deleteIfExists throws
                // DirectoryNotEmptyException rather than returning false; that exception is what
                // stops the walk.
                if (Files.deleteIfExists(path)) {
                    LOGGER.log(Level.INFO, "Deleted empty directory: {}", path);
                }
            } catch (final DirectoryNotEmptyException e) {
                // Stop at the first non-empty directory.
                break;
            }
            // Get upper directory path.
            parent = parent.getParent();
        }
        // Task<Void> requires a return value, and null is the only one.
        return null;
    }

    @Override
    public void cancelled() {
        LOGGER.log(Level.INFO, "Delete file task for file: {} has been cancelled.", localFilePath.toAbsolutePath());
    }

    @Override
    public void failed() {
        LOGGER.log(Level.WARNING, "Delete file task for file: {} has failed.", localFilePath.toAbsolutePath(), getException());
    }
}
