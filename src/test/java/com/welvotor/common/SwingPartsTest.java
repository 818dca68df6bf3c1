/*
 * Checks the shared Swing parts outside a running program: the error panel from FormHelper, an
 * icon-only JHyperlink and TaskProgressPanel's task runner. The task tests give the panel a list
 * of Recorded tasks, start it, and wait until postTasksDone fires. The anonymous subclasses turn
 * that callback into a latch or semaphore signal, after which the tests read the run order, the
 * failure flag and the progress bar.
 */
package com.welvotor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.welvotor.phoneupgrade.it.SwingDriver.findAll;

import com.welvotor.util.FormHelper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The shared Swing parts, as the program's screens use them. */
public class SwingPartsTest {

	@Test
	public void theErrorPanelShowsItsIconAndText() {
		// The predicate accepts every label, so a count of two means the panel holds exactly one
		// icon label and one text label, in component order.
		List<JLabel> labels = findAll(FormHelper.createErrorPanel(), JLabel.class, c -> true);
		assertEquals(2, labels.size());
		assertTrue(labels.get(0).getIcon().getIconWidth() > 0);
		assertEquals(ResourceBundle.getBundle("TextResources.messages").getString("ERROR"), labels.get(1).getText());
	}

	@Test
	public void anIconOnlyLinkPaintsItsIconAndFiresItsAction() {
		List<ActionEvent> fired = new ArrayList<ActionEvent>();
		JHyperlink link = new JHyperlink(new Square(), fired::add);
		// Giving the link its preferred size lays it out without a window, so it can be painted
		// straight into an image of the same size.
		link.setSize(link.getPreferredSize());
		BufferedImage image = new BufferedImage(link.getWidth(), link.getHeight(), BufferedImage.TYPE_INT_RGB);
		link.paint(image.getGraphics());
		// The pixel five columns in, at mid-height, lies inside the 20x20 red square, so a red
		// pixel there shows the icon was painted.
		assertEquals(Color.RED.getRGB(), image.getRGB(5, link.getHeight() / 2));

		// dispatchEvent handles the click on this thread before it returns, so the fired list can
		// be checked at once; the event is a single button-1 click at (5,5).
		link.dispatchEvent(new MouseEvent(link, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
		assertEquals(1, fired.size());
		assertEquals(link, fired.get(0).getSource());
	}

	@Test
	public void insertedAndNestedTasksRunOnceInOrderAndTheBarEndsFullAfterAFailure() throws Exception {
		List<String> runs = new CopyOnWriteArrayList<String>();
		// When Bravo runs it inserts Inserted-1 and Inserted-2, and Inserted-1 in turn inserts
		// Nested. Charlie gets a null array, so it throws. The expected order shows that inserted
		// tasks run right after their parent, depth first, and that Delta never runs once Charlie
		// fails.
		Task bravo = new Recorded("Bravo", runs, new Recorded("Inserted-1", runs, new Recorded("Nested", runs)), new Recorded("Inserted-2", runs));
		List<Task> tasks = new ArrayList<Task>(List.of(new Recorded("Alpha", runs), bravo, new Recorded("Charlie", runs, (Task[]) null),
				new Recorded("Delta", runs)));
		CountDownLatch tasksDone = new CountDownLatch(1);
		CountDownLatch eventThreadFree = new CountDownLatch(1);
		TaskProgressPanel panel = new TaskProgressPanel() {
			@Override
			protected void postTasksDone() {
				tasksDone.countDown();
			}
		};
		panel.setTasks(tasks);
		// The event thread is held until the worker has ended, so the task count updates are still
		// queued when the worker fills the bar.
		SwingUtilities.invokeLater(() -> {
			try {
				eventThreadFree.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		panel.start();
		assertTrue(tasksDone.await(60, TimeUnit.SECONDS));
		// The extra second gives the worker time to queue any last updates behind the blocked
		// event thread before that thread is released.
		Thread.sleep(1000);
		eventThreadFree.countDown();

		JProgressBar bar = findAll(panel, JProgressBar.class, c -> true).get(0);
		int[] valueAndMaximum = new int[2];
		// invokeAndWait runs after every update already queued, because the event queue is handled
		// in order, so the values read are the final ones.
		SwingUtilities.invokeAndWait(() -> {
			valueAndMaximum[0] = bar.getValue();
			valueAndMaximum[1] = bar.getMaximum();
		});
		assertEquals(List.of("Alpha", "Bravo", "Inserted-1", "Nested", "Inserted-2", "Charlie"), runs);
		assertTrue(panel.isTaskFailed());
		// Seven steps are the four listed tasks plus the three inserted ones, each worth
		// MAX_PROGRESS. Delta counts even though it never runs.
		assertEquals(7 * TaskProgressPanel.MAX_PROGRESS, valueAndMaximum[1]);
		// The count updates were held back by the blocked event thread, so they run after the
		// worker's final fill; equal value and maximum shows they do not pull the bar back below
		// full.
		assertEquals("the bar ends full", valueAndMaximum[1], valueAndMaximum[0]);
	}

	@Test
	public void aTaskThrowingWithoutAMessageFailsAndAResetPanelForgetsTheFailure() throws Exception {
		List<String> runs = new CopyOnWriteArrayList<String>();
		// A semaphore is used instead of a one-shot latch because the same panel signals twice:
		// once per run.
		Semaphore runsDone = new Semaphore(0);
		TaskProgressPanel panel = new TaskProgressPanel() {
			@Override
			protected void postTasksDone() {
				runsDone.release();
			}
		};
		Task silent = new Task() {
			public String getName() {
				return "Silent";
			}

			public TaskStatus process() {
				// The exception carries no message, so the failure handling is checked without
				// one.
				throw new IllegalStateException();
			}

			public void postProcess() {
				runs.add("post-processed");
			}
		};
		panel.setTasks(new ArrayList<Task>(List.of(silent, new Recorded("Echo", runs))));
		panel.start();
		assertTrue(runsDone.tryAcquire(60, TimeUnit.SECONDS));
		// process() only throws, so FAILED is set outside it. postProcess still runs, but Echo,
		// which comes after the failure, never does.
		assertEquals(Task.TaskStatus.FAILED, silent.getStatus());
		assertEquals(List.of("post-processed"), runs);
		assertTrue(panel.isTaskFailed());

		// reset, setTasks and start run back to back on the event thread, so no work from the
		// first run can slip in between them.
		SwingUtilities.invokeAndWait(() -> {
			panel.reset();
			panel.setTasks(new ArrayList<Task>(List.of(new Recorded("Foxtrot", runs))));
			panel.start();
		});
		assertTrue(runsDone.tryAcquire(60, TimeUnit.SECONDS));
		assertEquals(List.of("post-processed", "Foxtrot"), runs);
		// After reset, the earlier failure is forgotten and Foxtrot is the only new run.
		assertFalse(panel.isTaskFailed());
	}

	/** A task that records its run, then inserts its tasks, or fails when it has none (null). */
	private static class Recorded extends Task {
		private final String name;
		private final List<String> runs;
		private final Task[] inserts;

		/**
		 * inserts is varargs: passing (Task[]) null makes the array itself null, which is the
		 * failure signal, while passing no tasks gives an empty array and a plain DONE.
		 */
		Recorded(String name, List<String> runs, Task... inserts) {
			this.name = name;
			this.runs = runs;
			this.inserts = inserts;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public TaskStatus process() {
			runs.add(name);
			if (inserts == null) {
				throw new IllegalStateException(name + " fails");
			}
			for (Task task : inserts) {
				insertTask(task);
			}
			return TaskStatus.DONE;
		}
	}

	/** A red 20x20 icon. */
	private static class Square implements Icon {
		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(Color.RED);
			g.fillRect(x, y, 20, 20);
		}

		public int getIconWidth() {
			return 20;
		}

		public int getIconHeight() {
			return 20;
		}
	}
}
