/*
 * Runs a list of Tasks on a background worker and shows a label for the running task, a progress
 * bar and hidden detail tabs with per-task status, errors and info. The panel is the worker's
 * outside listener, so each running task reports to it on the worker thread, and text and bar
 * changes are queued to the event thread. setTasks must come before start, and reset clears the
 * logs and labels between runs.
 */
package com.welvotor.common;

import java.awt.Dimension;
import java.awt.Font;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class TaskProgressPanel extends JPanel implements TaskListener {
	private static final ResourceBundle bundle = ResourceBundle
			.getBundle("TextResources.messages");
	private static Logger logger = Logger.getLogger(TaskProgressPanel.class);

	public static final int MAX_PROGRESS = 100;

	/**
	 * Set from the worker thread when a task ends in failure. reset() clears it.
	 */
	boolean taskFailed = false;

	/**
	 * Replaced by each setTasks call; a SwingWorker executes only once, so every start needs a
	 * fresh setTasks first.
	 */
	private TaskWorker worker;
	/**
	 * When true the bar spans 0 to MAX_PROGRESS and restarts for each task; when false it spans
	 * all tasks, one slice each.
	 */
	boolean perTaskProgress = false;

	private JLabel taskLabel = new JLabel(getMessage("TASK_LABEL"));
	private TaskLabel progressLabel = new TaskLabel();
	private JProgressBar progressBar = new JProgressBar();
	private JTabbedPane detailsTabPane = new JTabbedPane();
	private JTextPane statusTextArea = new JTextPane();
	private JTextArea errorTextArea = new JTextArea();
	private JTextArea infoTextArea = new JTextArea();

	/**
	 * One label per task position, embedded in the status pane and reused by index across setTasks
	 * calls until reset clears the list.
	 */
	private List<TaskLabel> taskStatusLabels = new ArrayList<TaskLabel>();

	public TaskProgressPanel() {
		initComponents();
	}

	public void setTasks(List<Task> tasks) {
		// Per-task mode keeps this maximum; in overall mode updateTaskCount replaces it later on
		// the event thread.
		this.progressBar.setMaximum(MAX_PROGRESS);
		this.progressBar.setIndeterminate(false);

		this.worker = new ProgressTaskWorker(this, tasks);

		updateTaskLabels();
		updateTaskCount();
	}

	public void reset() {
		this.progressLabel.changeTask(null);
		this.progressBar.setValue(0);
		// removeAll takes out the embedded labels and setText the newlines between them.
		this.statusTextArea.removeAll();
		this.statusTextArea.setText("");
		this.errorTextArea.setText("");
		this.infoTextArea.setText("");
		this.taskStatusLabels.clear();
		this.taskFailed = false;
	}

	/**
	 * Allow the progress bar to reflect the progress of individual tasks.
	 */
	public void setPerTaskProgress(boolean value) {
		this.perTaskProgress = value;
	}

	public void setDetailsTabVisible(Boolean visible) {
		// Null toggles the current visibility.
		if (visible == null) {
			detailsTabPane.setVisible(!detailsTabPane.isVisible());
		} else {
			detailsTabPane.setVisible(visible);
		}
	}

	public void addDetailsTab(String name, JComponent component) {
		detailsTabPane.add(name, component);
	}

	public void setDetailsTab(String name) {
		detailsTabPane.setSelectedIndex(detailsTabPane.indexOfTab(name));
	}

	private void initComponents() {
		// Only the third row, the details tabs, grows; hidemode 3 makes a hidden component take no
		// space, so hiding the tabs collapses that row.
		setLayout(new MigLayout("fill", "", "[][][grow]"));
		this.setOpaque(false);

		add(taskLabel, "hidemode 3");
		add(progressLabel, "growx, alignx left, pushx, hidemode 3, wrap");
		add(progressBar, "wmin 400, growx, spanx, wrap");
		add(detailsTabPane,
				"hmin 200, wmin 400, growx, growy, growprio 101, spanx, hidemode 3");

		// default to hidden
		detailsTabPane.setVisible(false);

		// panel for task progression
		statusTextArea.setEditable(false);
		statusTextArea.setFont(new Font("DialogInput", Font.PLAIN, 11));
		errorTextArea.setEditable(false);
		errorTextArea.setFont(new Font("DialogInput", Font.PLAIN, 11));
		infoTextArea.setEditable(false);
		infoTextArea.setFont(new Font("DialogInput", Font.PLAIN, 11));

		JScrollPane statusScrollPane = new JScrollPane(statusTextArea);
		// The tiny preferred size keeps long text from sizing the panel; the hmin and wmin
		// constraints above set its floor instead.
		statusScrollPane.setPreferredSize(new Dimension(10, 10));
		detailsTabPane.add("UpdateFW_Tasks", statusScrollPane);

		JScrollPane errorScrollPane = new JScrollPane(errorTextArea);
		errorScrollPane.setPreferredSize(new Dimension(10, 10));
		detailsTabPane.add("UpdateFW_Error", errorScrollPane);

		JScrollPane infoScrollPane = new JScrollPane(infoTextArea);
		infoScrollPane.setPreferredSize(new Dimension(10, 10));
		detailsTabPane.add("UpdateFW_Log", infoScrollPane);
	}

	public boolean isTaskFailed() {
		return taskFailed;
	}

	public void start() {
		this.worker.execute();
	}

	/**
	 * Called at the start of the worker processing, prior to any tasks running.
	 * Should be implemented by a subclass if needed.
	 */
	protected void preTasksStart() {
	}

	/**
	 * Called at the end of the worker processing, after the tasks have
	 * finished. Should be implemented by a subclass if needed.
	 */
	protected void postTasksDone() {
	}

	public void setTaskLabelVisible(boolean visible) {
		this.taskLabel.setVisible(visible);
		this.progressLabel.setVisible(visible);
	}

	private void updateTaskLabels() {
		List<Task> tasks = this.worker.getTasks();
		// Existing labels are pointed at the task at their index; new ones go at the end of the
		// pane, caret moved there first, each followed by a newline. Labels past the list's end
		// are left as they are.
		for (int i = 0; i < tasks.size(); i++) {
			if (taskStatusLabels.size() > i) {
				taskStatusLabels.get(i).changeTask(tasks.get(i));
			} else {
				TaskLabel label = new TaskLabel(tasks.get(i));
				taskStatusLabels.add(label);
				statusTextArea.setCaretPosition(statusTextArea.getDocument()
						.getLength());
				statusTextArea.insertComponent(label);
				try {
					statusTextArea.getDocument().insertString(
							statusTextArea.getDocument().getLength(), "\n",
							null);
				} catch (BadLocationException e) {
				}
			}
		}
	}

	private void updateTaskCount() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Example: four tasks with the worker at index 2 give a maximum of 400 and a value
				// of 200, the two finished tasks' slices.
				if (!perTaskProgress) {
					progressBar.setMaximum(worker.getTasks().size()
							* MAX_PROGRESS);
					progressBar.setValue(worker.getCurrentTaskIndex()
							* MAX_PROGRESS);
				}
			}
		});
	}

	@Override
	public void appendError(final String text) {
		if (text != null) {
			// Errors go to both logs, so the info tab keeps them in sequence with the other
			// messages.
			appendInfo(text);
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					errorTextArea.append(text);
					if (!text.endsWith("\n")) {
						errorTextArea.append("\n");
					}
				}
			});
		}
	}

	@Override
	public void appendInfo(final String text) {
		if (text != null) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					infoTextArea.append(text);
					if (!text.endsWith("\n")) {
						infoTextArea.append("\n");
					}
				}
			});
		}
	}

	@Override
	public void appendTask(Task task) {
		// Task notifies listeners in the order added, and TaskWorker adds itself before this
		// panel, so the worker's list already holds the new task when this runs.
		updateTaskLabels();
		updateTaskCount();
	}

	@Override
	public void insertTask(Task task) {
		updateTaskLabels();
		updateTaskCount();
	}

	@Override
	public void progressUpdate(long progress, long max) {
		if (perTaskProgress) {
			// Example: progress 30 of 60 gives 50, half the bar.
			double proportion = (double) progress / max;
			int value = (int) (proportion * MAX_PROGRESS);
			updateProgressBar(value);
		} else {
			// max must be above zero to keep the value in range. Example: index 1 with progress 30
			// of 60 gives 100 plus 50, so 150.
			double taskProportion = (double) progress / max;
			int taskProportionValue = (int) (taskProportion * MAX_PROGRESS);
			int value = (worker.getCurrentTaskIndex() * MAX_PROGRESS)
					+ taskProportionValue;
			updateProgressBar(value);
		}
	}

	private void updateProgressBar(final int value) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				progressBar.setValue(value);
			}
		});
	}

	@Override
	public void statusChange(Task.TaskStatus status, Task task) {
	}

	/**
	 * Unlike Task.getMessage, a missing key is formatted as a pattern even with no arguments.
	 */
	protected String getMessage(String key, Object... args) {
		try {
			return MessageFormat.format(bundle.getString(key), args);
		} catch (Exception e) {
			return MessageFormat.format(key, args);
		}
	}

	private class ProgressTaskWorker extends TaskWorker {
		public ProgressTaskWorker(TaskListener listener, List<Task> tasks) {
			super(listener, tasks);
		}

		@Override
		public void preWorkerStart() {
			preTasksStart();
		}

		@Override
		public void postWorkerComplete() {
			postTasksDone();
			// Fills the bar at the end even when a task failed. The maximum is read on the event
			// thread, after the task count updates queued before it.
			SwingUtilities.invokeLater(() -> progressBar.setValue(progressBar.getMaximum()));
		}

		@Override
		public void preTaskStart(Task task) {
			// Per-task mode empties the bar so each task starts from zero; the indeterminate flag
			// and the running-task label then follow the new task.
			if (perTaskProgress) {
				updateProgressBar(progressBar.getMinimum());
			}
			progressBar.setIndeterminate(task.isIndeterminate());
			progressLabel.changeTask(task);
		}

		@Override
		public void postTaskCompleted(Task task) {
		}

		@Override
		public void postTaskFailed(Task task) {
			// Read through isTaskFailed; the worker stops after this failure, so later tasks never
			// run and keep their initial status.
			taskFailed = true;
		}
	}
}
