package com.welvotor.common;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

public abstract class Task {
	/**
	 * Loaded once for the class. If the bundle is missing, getBundle throws and class
	 * initialisation fails.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle("TextResources.messages");
	protected static Logger logger = Logger.getLogger(Task.class);
	public static final int DEFAULT_MAX_PROGRESS = 100;

	public static enum TaskStatus {
		INITIAL("/images/icons/blank.png"), RUNNING("/images/icons/loading.gif"), DONE(
				"/images/icons/checkIcon.png"), WARN(
				"/images/icons/warning_small.png"), TIMEOUT(
				"/images/icons/cross.png"), FAILED("/images/icons/cross.png");

		private ImageIcon icon;

		TaskStatus(String iconPath) {
			// Icons are loaded from the classpath when the enum is initialised. Each path must
			// exist there, or getResource returns null.
			icon = new ImageIcon(this.getClass().getResource(iconPath));
		}

		/**
		 * Only TIMEOUT and FAILED count as failure, so a WARN result lets TaskWorker go on to the
		 * next task.
		 */
		public boolean isFailure() {
			return (this == TIMEOUT || this == FAILED);
		}

		public ImageIcon getIcon() {
			return icon;
		}
	}

	/**
	 * Duplicates are allowed: adding a listener twice notifies it twice, and remove drops one
	 * entry.
	 */
	private List<TaskListener> listeners = new ArrayList<TaskListener>();
	private boolean indeterminate = false;
	private TaskStatus status = TaskStatus.INITIAL;

	public Task() {
	}

	public Task(boolean indeterminate) {
		this.indeterminate = indeterminate;
	}

	/*
	 * Implemented by the Task subclass to assign the Task a name.
	 */
	public abstract String getName();

	/**
	 * Add a TaskListener. The listener will be notified of any state changes to
	 * the Task.
	 */
	public void addTaskListener(TaskListener listener) {
		listeners.add(listener);
	}

	/**
	 * Remove a TaskListener. The listener will no longer be notified of any
	 * changes to the Task.
	 */
	public void removeTaskListener(TaskListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Inserts a new task. This will not be executed until after the current
	 * task completes.
	 * 
	 * @param task
	 *            The task to be executed.
	 */
	public void insertTask(Task task) {
		// Iterates a copy so a listener may add or remove listeners on this task during the
		// callback without a ConcurrentModificationException.
		List<TaskListener> tempList = new ArrayList<TaskListener>(listeners);
		for (TaskListener listener : tempList) {
			listener.insertTask(task);
		}
		logger.info("Append new task " + task.getName());
	}

	/**
	 * Appends a task. This will be executed after all of the current tasks have
	 * completed.
	 * 
	 * @param task
	 *            The task to be executed.
	 */
	public void appendTask(Task task) {
		List<TaskListener> tempList = new ArrayList<TaskListener>(listeners);
		for (TaskListener listener : tempList) {
			listener.appendTask(task);
		}
		logger.info("Append new task " + task.getName());
	}

	/**
	 * Updates the completion progress for the Task.
	 * 
	 * @param progressPercent
	 *            The percent of completion, 0-100.
	 */
	protected void progressUpdate(int progressPercent) {
		// A percent maps onto the long form with max 100, e.g. 40 becomes 40/100.
		progressUpdate(progressPercent, DEFAULT_MAX_PROGRESS);
	}

	/**
	 * Updates the completion progress for the Task.
	 * 
	 * @param progress
	 *            The current progress step.
	 * @param max
	 *            The total number of steps for completion.
	 */
	protected void progressUpdate(long progress, long max) {
		// Iterates the live list, so listeners must not add or remove listeners on this task from
		// inside this callback.
		for (TaskListener listener : listeners) {
			listener.progressUpdate(progress, max);
		}
		logger.debug("Update task progress to " + progress + "/" + max);
	}

	/**
	 * Appends some information to the logging for the task. The text may be
	 * parameterized, where any parameters to be inserted into the text are
	 * passed as the additional arguments
	 * 
	 * @param key
	 *            The information to log, or its message key.
	 * @param args
	 *            Any arguments required to be inserted into the text.
	 */
	protected void appendInfo(String key, Object... args) {
		// The null binds to the Exception parameter, so this calls the three-argument form instead
		// of calling itself.
		appendInfo(key, null, args);
	}

	/**
	 * Appends some information to the logging for the task. The text may be
	 * parameterized, where any parameters to be inserted into the text are
	 * passed as the additional arguments
	 * 
	 * @param key
	 *            The information to log, or its message key.
	 * @param ex
	 *            An exception to be logged, if any.
	 * @param args
	 *            Any arguments required to be inserted into the text.
	 */
	protected void appendInfo(String key, Exception ex, Object... args) {
		String text = getMessage(key, args);
		if (ex != null) {
			logger.info("Task info: " + text, ex);
		} else {
			logger.info("Task info: " + text);
		}
		for (TaskListener listener : listeners) {
			listener.appendInfo(text);
		}
	}

	/**
	 * Appends error text to the logging for the task. The text may be
	 * parameterized, where any parameters to be inserted into the text are
	 * passed as the additional arguments
	 * 
	 * @param key
	 *            The error text to log, or its message key.
	 * @param args
	 *            Any arguments required to be inserted into the text.
	 */
	protected void appendError(String key, Object... args) {
		appendError(key, null, args);
	}

	/**
	 * Appends an error to the logging for the task. The text may be
	 * parameterized, where any parameters to be inserted into the text are
	 * passed as the additional arguments
	 * 
	 * @param key
	 *            The error text to log, or its message key.
	 * @param ex
	 *            An exception to be logged, if any.
	 * @param args
	 *            Any arguments required to be inserted into the text.
	 */
	protected void appendError(String key, Exception ex, Object... args) {
		String text = getMessage(key, args);
		if (ex != null) {
			logger.error("Task error: " + text, ex);
		} else {
			logger.error("Task error: " + text);
		}
		for (TaskListener listener : listeners) {
			listener.appendError(text);
		}
	}

	/**
	 * The status is stored before listeners are told, so getStatus inside a callback already
	 * returns the new value.
	 */
	private void setStatus(TaskStatus status) {
		logger.debug("Task status change: " + getName() + " - "
				+ status.toString());
		this.status = status;
		for (TaskListener listener : listeners) {
			listener.statusChange(status, this);
		}
	}

	/**
	 * Called prior to the task running. May be overridden by the subclass.
	 */
	public void preProcess() {
	}

	/**
	 * Called after the task is finished running. May be overridden by the
	 * subclass.
	 */
	public void postProcess() {
	}

	/**
	 * Does the actual processing/work required by the task. This task is called
	 * internally between the call to preProcess and postProcess.
	 */
	public abstract TaskStatus process();

	/**
	 * Executes the task by making calls to preProcess, process, and
	 * postProcess. This call blocks until the task completes processing.
	 */
	public final void runTask() {
		// preProcess and postProcess run outside the try. An exception from either reaches the
		// caller, and it is not turned into FAILED.
		preProcess();
		setStatus(TaskStatus.RUNNING);
		try {
			// The value process returns becomes the final status. Any exception from process is
			// logged and becomes FAILED.
			setStatus(process());
		} catch (Exception e) {
			// The exception message is itself tried as a bundle key before being used as the text.
			// An exception without a message is named by its class.
			appendError(e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString(), e, new Object[0]);
			setStatus(TaskStatus.FAILED);
		}
		postProcess();
	}

	/**
	 * Checks whether or not the task is an indeterminate one (i.e. cannot tell
	 * its own completion percent).
	 * 
	 * @return True if indeterminate, otherwise false.
	 */
	public boolean isIndeterminate() {
		return indeterminate;
	}

	protected String getMessage(String key, Object... args) {
		try {
			// A bundle entry for the key gives the pattern; otherwise the key itself is the
			// pattern when there are arguments, and plain text without arguments is shown as it
			// is, so a single quote or brace in it stays.
			return MessageFormat.format(bundle.getString(key), args);
		} catch (Exception e) {
			return args.length == 0 ? key : MessageFormat.format(key, args);
		}
	}

	public TaskStatus getStatus() {
		return status;
	}
}
