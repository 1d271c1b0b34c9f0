/*
 * Base for tasks that run subtasks on the calling thread and cancel those still running when the
 * task itself is cancelled.
 */
package org.aldabex.updater.ui.service.tasks;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import javafx.concurrent.Task;

public abstract class MultiTask<V> extends Task<V>
{
	protected final Set<Task<?>> currentTasks = ConcurrentHashMap.newKeySet();

	@Override
	public void cancelled()
	{
		currentTasks.forEach(Task::cancel);
	}

	/**
	 * Runs the task synchronously, then get() returns its value or throws ExecutionException on
	 * failure; the task is tracked only while running.
	 */
	protected <T extends Task<V>, V> V runTaskAndGet(T task) throws ExecutionException, InterruptedException
	{
		try
		{
			currentTasks.add(task);
			task.run();
			return task.get();
		}
		finally
		{
			currentTasks.remove(task);
		}
	}
}
