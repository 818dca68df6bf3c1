package com.welvotor.common;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingWorker;

/**
 * This class may be used to execute a series of tasks in their own thread. It
 * extends the base SwingWorker and uses the callbacks to inform any listeners
 * of progress.
 * 
 */
public class TaskWorker extends SwingWorker<Boolean, Task> implements
		TaskListener {
	/**
	 * Also receives every event of each task while it runs.
	 */
	private TaskListener taskListener = null;
	private List<Task> tasks = new ArrayList<Task>();
	private int currentTaskIndex = 0;
	/**
	 * insertTask places tasks after this position. It starts at the running task and advances on
	 * each insert, so several inserts keep their order.
	 */
	private int currentAddPointer = 0;

	public TaskWorker(TaskListener listener, List<Task> tasks) {
		this.taskListener = listener;
		// The list is used as given, not copied. appendTask and insertTask add to it, so the
		// caller's list grows too.
		this.tasks = tasks;
	}

	public List<Task> getTasks() {
		return tasks;
	}

	public int getCurrentTaskIndex() {
		return currentTaskIndex;
	}

	@Override
	protected Boolean doInBackground() throws Exception {
		preWorkerStart();

		// run a serial task group
		this.currentTaskIndex = 0;
		Task taskItem = null;
		try {
			// The size is checked on every pass, so tasks added during a run are picked up.
			while (tasks.size() > this.currentTaskIndex) {
				currentAddPointer = currentTaskIndex;
				taskItem = tasks.get(currentTaskIndex);
				preTaskStart(taskItem);
				// Registers so that tasks added by the running task reach this worker, and its
				// events reach the outside listener. Both are removed once it finishes.
				taskItem.addTaskListener(this);
				taskItem.addTaskListener(taskListener);
				taskItem.runTask();
				taskItem.removeTaskListener(this);
				taskItem.removeTaskListener(taskListener);
				// A failure stops the run. The remaining tasks are skipped, and currentTaskIndex
				// stays on the failed task.
				if (taskItem.getStatus().isFailure()) {
					postTaskFailed(taskItem);
					break;
				}
				postTaskCompleted(taskItem);
				currentTaskIndex++;
			}
		} catch (Exception e) {
			// An exception ends the run like a failed status. Its text goes to the outside
			// listener, and the listeners added above are removed.
			taskListener.appendError(e.toString());
			taskItem.removeTaskListener(this);
			taskItem.removeTaskListener(taskListener);
			postTaskFailed(taskItem);
		}

		postWorkerComplete();

		// Always false; the outcome is reported only through the hooks.
		return false;
	}

	@Override
	protected void process(List<Task> chunks) {
	}

	/**
	 * Called at the start of the worker processing, prior to any tasks running.
	 * Should be implemented by a subclass if needed.
	 */
	public void preWorkerStart() {
	}

	/**
	 * Called at the conclusion of the worker processing, after all tasks have
	 * finished. Should be implemented by a subclass if needed.
	 */
	public void postWorkerComplete() {
	}

	/**
	 * Called at the start of each task execution. Should be implemented by a
	 * subclass if needed.
	 */
	public void preTaskStart(Task task) {
	}

	/**
	 * Called after each task finishes processing successfully. Should be
	 * implemented by a subclass if needed.
	 */
	public void postTaskCompleted(Task task) {
	}

	/**
	 * Called after any tasks finish in a failure state. Should be implemented
	 * by a subclass if needed.
	 */
	public void postTaskFailed(Task task) {
	}

	@Override
	public void appendError(String text) {
	}

	@Override
	public void appendInfo(String text) {
	}

	/**
	 * Appends a task. This will be executed after all of the current tasks have
	 * completed.
	 * 
	 * @param task
	 *            The task to be executed.
	 */
	@Override
	public void appendTask(Task task) {
		tasks.add(task);
	}

	/**
	 * Inserts a new task. This will not be executed until after the current
	 * task completes.
	 * 
	 * @param task
	 *            The task to be executed.
	 */
	@Override
	public void insertTask(Task task) {
		// E.g. with index 2 running, two inserts go to 3 then 4 and run in insertion order right
		// after it. A pointer at or past the end appends instead.
		if (currentAddPointer < tasks.size()) {
			tasks.add(++currentAddPointer, task);
		} else {
			tasks.add(task);
		}
	}

	@Override
	public void progressUpdate(long progress, long max) {
	}

	@Override
	public void statusChange(Task.TaskStatus status, Task task) {
	}
}
