/*
 * Moves one file within an installation root, resolving both endpoints against the root and
 * passing the holder's copy options to Files.move. The result is the path Files.move returns,
 * which is the target. A move exception fails the task. failed() then sets a localized message
 * naming both endpoints and logs the error.
 */
package org.aldabex.updater.ui.service.tasks;

import static java.util.Objects.requireNonNull;

import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.concurrent.Task;

import org.aldabex.updater.commons.model.FileMoveHolder;
import org.aldabex.updater.commons.util.Util;

/**
 * File move task.
 */
public class FileMoveTask extends Task<Path> {
    private static final Logger LOGGER = System.getLogger(FileMoveTask.class.getName());
    private final Path rootPath;
    private final FileMoveHolder fileMoveHolder;
    /**
     * Both paths are resolved once in the constructor, so call() and failed() log the same
     * locations.
     */
    private final Path fromPath, toPath;

    /**
     * Instantiates the task.
     *
     * @param rootPath root installation directory path.
     * @param fileMoveHolder file move holder.
     */
    public FileMoveTask(Path rootPath, FileMoveHolder fileMoveHolder) {
        this.rootPath = requireNonNull(rootPath);
        this.fileMoveHolder = requireNonNull(fileMoveHolder);
        this.fromPath = rootPath.resolve(fileMoveHolder.getFrom());
        this.toPath = rootPath.resolve(fileMoveHolder.getTo());
    }

    @Override
    protected Path call() throws Exception {
        LOGGER.log(Level.INFO, "Moving file from: {} to: {}", fromPath.toAbsolutePath(), toPath);

        if(Util.getRegistryRoot().get("Language", "LANGUAGE_ENGLISH").contains("LANGUAGE_ENGLISH"))
            updateMessage("Moving: " + fileMoveHolder.getFrom() + " -> " + fileMoveHolder.getTo());
        else
            updateMessage("Перемещение: " + fileMoveHolder.getFrom() + " -> " + fileMoveHolder.getTo());

        // An empty option set becomes an empty array; without REPLACE_EXISTING, an existing target
        // makes Files.move throw FileAlreadyExistsException and the task fails.
        final Path path = Files.move(fromPath, toPath, fileMoveHolder.getCopyOptions().toArray(new CopyOption[0]));
        LOGGER.log(Level.INFO, "Moved file from: {} to: {}", fromPath.toAbsolutePath(), toPath);

        return path;
    }

    @Override
    protected void failed() {
        // Uses the same language test as the other tasks, with English when no Language value is
        // stored.
        if(Util.getRegistryRoot().get("Language", "LANGUAGE_ENGLISH").contains("LANGUAGE_ENGLISH"))
            updateMessage("Failed moving: " + fileMoveHolder.getFrom() + " -> " + fileMoveHolder.getTo());
        else
            updateMessage("Невозможно переместить: " + fileMoveHolder.getFrom() + " -> " + fileMoveHolder.getTo());

        LOGGER.log(Level.WARNING, "Failed to move file from: {} to: {}", fromPath.toAbsolutePath(), toPath, getException());
        super.failed();
    }
}
