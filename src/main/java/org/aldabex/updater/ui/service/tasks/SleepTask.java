/*
 * Task that blocks its running thread for the given milliseconds, so a cancel that interrupts it
 * ends the wait early.
 */
package org.aldabex.updater.ui.service.tasks;

import javafx.concurrent.Task;

public class SleepTask extends Task<Void>
{
	private final long millis;

	public SleepTask(long millis)
	{
		this.millis = millis;
	}

	@Override
	protected Void call() throws Exception
	{
		Thread.sleep(millis);
		return null;
	}
}
