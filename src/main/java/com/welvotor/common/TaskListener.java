package com.welvotor.common;

/**
 * This listener may be attached to any Task object so that state changes may be
 * acted upon.
 */
public interface TaskListener {
	/**
	 * Called when a task is inserted after the current task.
	 * 
	 * @param task
	 *            The Task inserted.
	 */
	public void insertTask(Task task);

	/**
	 * Called when a task is appended after all current tasks.
	 * 
	 * @param task
	 *            The Task appended.
	 */
	public void appendTask(Task task);

	/**
	 * The progress of the task has been advanced.
	 * 
	 * @param progress
	 *            The current progress step.
	 * @param total
	 *            The step at which progress will be considered completed.
	 */
	public void progressUpdate(long progress, long total);

	/**
	 * General information was logged.
	 * 
	 * @param text
	 *            The information logged.
	 */
	public void appendInfo(String text);

	/**
	 * An error was logged.
	 * 
	 * @param text
	 *            The error that occurred.
	 */
	public void appendError(String text);

	/**
	 * The status of the Task has been set.
	 * 
	 * @param status
	 *            The new status.
	 * @param task
	 *            The Task whose status changed.
	 */
	public void statusChange(Task.TaskStatus status, Task task);
}
