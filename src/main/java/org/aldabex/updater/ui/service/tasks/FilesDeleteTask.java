/*
 * Deletes a collection of files by running one FileDeleteTask per file through runTaskAndGet,
 * spread over a parallel stream. A shared counter drives the "(n / total)" message and the
 * progress. The result is true only when allMatch sees every delete succeed. The first
 * cancellation or failed delete gives false, which stops allMatch from starting further elements.
 * A failing delete's exception is stored with setException. An empty collection gives true, shown
 * as "(0/0)" and then "has succeeded".
 */
package org.aldabex.updater.ui.service.tasks;

import static java.util.Objects.requireNonNull;

import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.nio.file.Path;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import org.aldabex.updater.commons.model.FileData;
import org.aldabex.updater.commons.util.Util;

/**
 * Files delete task.
 */
public class FilesDeleteTask extends MultiTask<Boolean> {
    private static final Logger LOGGER = System.getLogger(FilesDeleteTask.class.getName());
    private final Path rootPath;
    private final Collection<FileData> filesToDelete;

    /**
     * Instantiates the task.
     *
     * @param rootPath root installation directory path.
     * @param filesToDelete collection of files to delete.
     */
    public FilesDeleteTask(Path rootPath, Collection<FileData> filesToDelete) {
        this.rootPath = requireNonNull(rootPath, "rootPath");
        this.filesToDelete = requireNonNull(filesToDelete, "filesToDelete");
    }

    @Override
    protected Boolean call() throws Exception {
        // Taken once as the fixed denominator for the message and the progress.
        final int size = filesToDelete.size();

        LOGGER.log(Level.INFO, "Deleting {} files in path: {}", size, rootPath.toAbsolutePath());

        // Read once before the parallel stream so that every worker uses the same language choice.
        final boolean langIsEng = Util.getRegistryRoot().get("Language", "LANGUAGE_ENGLISH").contains("LANGUAGE_ENGLISH");

        if(langIsEng)
            updateMessage("Deleting files... (0/" + size + ")");
        else
            updateMessage("Удаление файлов... (0/" + size + ")");

        // Atomic because parallel workers finish in any order; with 3 files, the counts 1, 2 and 3
        // are each handed out once, whichever file ends first.
        final AtomicInteger filesDeleted = new AtomicInteger();
        final boolean match = filesToDelete.stream().parallel().allMatch(data -> {
            // A cancelled task makes the remaining elements yield false instead of deleting more
            // files.
            if (isCancelled()) {
                return false;
            }

            try {
                runTaskAndGet(new FileDeleteTask(rootPath, data));
            }
            catch (final Exception e) {
                // Returning false here ends allMatch, though deletes already running on other
                // threads may still complete.
                setException(e);
                return false;
            }

            // Counted only after a delete succeeds, so the message shows completed deletes, not
            // attempts.
            final int current = filesDeleted.incrementAndGet();
            if(langIsEng) {
                updateMessage("Deleting files... (" + current + " / " + size + ")");
            }
            else {
                updateMessage("Удаление файлов... (" + current + " / " + size + ")");
            }

            updateProgress(current, size);
            return true;
        });

        if(langIsEng)
            updateMessage("Deleting files " + (match ? "has succeeded." : "has failed."));
        else
            updateMessage("Удаление " + (match ? "заверешено успешно." : "заверешено с ошибкой."));

        // A false result is returned as the task's value.
        return match;
    }

    @Override
    public void cancelled() {
        super.cancelled();
        LOGGER.log(Level.INFO, "Delete files task for path: {} has been cancelled.", rootPath.toAbsolutePath());
    }

    @Override
    public void failed() {
        LOGGER.log(Level.WARNING, "Delete files task for path: {} has failed.", rootPath.toAbsolutePath(), getException());
    }
}
