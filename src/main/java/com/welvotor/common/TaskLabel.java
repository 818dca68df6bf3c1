/*
 * Shows one Task as a label with the task's name and an icon for its status, updating itself as a
 * listener of that task. Only status changes are acted on; the other callbacks are ignored.
 * changeTask moves the listener registration from the old task to the new one and repaints at
 * once, and a null task blanks the label.
 */
package com.welvotor.common;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

@SuppressWarnings("serial")
public class TaskLabel extends JLabel implements TaskListener {
	private static final ImageIcon INITIAL = new ImageIcon(
			TaskLabel.class.getResource("/images/icons/blank.png"));
	private static final ImageIcon RUNNING = new ImageIcon(
			TaskLabel.class.getResource("/images/icons/loading.gif"));
	private static final ImageIcon DONE = new ImageIcon(
			TaskLabel.class.getResource("/images/icons/checkIcon.png"));
	private static final ImageIcon WARN = new ImageIcon(
			TaskLabel.class.getResource("/images/icons/warning_small.png"));
	/**
	 * FAILED and TIMEOUT load the same image, so the two statuses look alike.
	 */
	private static final ImageIcon FAILED = new ImageIcon(
			TaskLabel.class.getResource("/images/icons/cross.png"));
	private static final ImageIcon TIMEOUT = new ImageIcon(
			TaskLabel.class.getResource("/images/icons/cross.png"));

	private Task task = null;

	public TaskLabel() {

	}

	/**
	 * Paints the task's current status right away, since no status event arrives until the task
	 * next changes.
	 */
	public TaskLabel(Task task) {
		this.task = task;
		task.addTaskListener(this);
		statusChange(task.getStatus(), task);
	}

	public void changeTask(Task task) {
		if (this.task != null) {
			this.task.removeTaskListener(this);
		}
		this.task = task;

		if (this.task != null) {
			this.task.addTaskListener(this);
			statusChange(this.task.getStatus(), this.task);
		} else {
			statusChange(null, null);
		}
	}

	@Override
	public void insertTask(Task task) {
	}

	@Override
	public void appendTask(Task task) {
	}

	@Override
	public void appendError(String text) {
	}

	@Override
	public void appendInfo(String text) {
	}

	@Override
	public void progressUpdate(long progress, long total) {
	}

	@Override
	public void statusChange(Task.TaskStatus status, Task task) {
		// The name shown comes from the task argument, not the stored field; a null status or task
		// clears both text and icon.
		if (status != null && task != null) {
			if (status == Task.TaskStatus.INITIAL) {
				this.setText(task.getName());
				this.setIcon(INITIAL);
			} else if (status == Task.TaskStatus.RUNNING) {
				this.setText(task.getName());
				this.setIcon(RUNNING);
			} else if (status == Task.TaskStatus.DONE) {
				this.setText(task.getName());
				this.setIcon(DONE);
			} else if (status == Task.TaskStatus.WARN) {
				this.setText(task.getName());
				this.setIcon(WARN);

			} else if (status == Task.TaskStatus.FAILED) {
				this.setText(task.getName());
				this.setIcon(FAILED);
			} else if (status == Task.TaskStatus.TIMEOUT) {
				this.setText(task.getName());
				this.setIcon(TIMEOUT);
			}
		} else {
			this.setText("");
			this.setIcon(null);
		}
	}
}
