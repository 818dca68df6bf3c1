/*
 * Test helpers that look up the program's message bundle to find components by their visible text,
 * walk component trees, run calls on the Swing event thread, and poll with a 60-second limit until
 * a condition holds. waitForDialog scans every window for a showing dialog whose labels contain a
 * message. answer then clicks a button found by its message key and polls until that dialog is no
 * longer showing. Clicks are queued with invokeLater, so the test thread never blocks inside a
 * modal dialog's event loop.
 */
package com.welvotor.phoneupgrade.it;


import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Drives the program's windows in tests: finds components, clicks without blocking on modal
 * dialogs, and waits for what the program shows.
 */
public class SwingDriver {

	/**
	 * Poll limit in milliseconds, used by waitUntil and by tests that join threads.
	 */
	public static final long WAIT = 60000;

	/**
	 * Loaded once, with the default locale, when the class is first used; a missing bundle makes
	 * that class initialisation fail.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle("TextResources.messages");

	/** The program's text for a key, formatted with args, without HTML tags. */
	public static String message(String key, Object... args) {
		return plain(MessageFormat.format(bundle.getString(key), args));
	}

	public static String plain(String text) {
		// Removes everything between angle brackets, so "<html>Done</html>" gives "Done" while
		// entities are left as they are; null gives "", so a label without text never contains a
		// non-empty search text.
		return text == null ? "" : text.replaceAll("<[^>]*>", "");
	}

	/**
	 * invokeAndWait would wrap an exception from call in InvocationTargetException, so exceptions
	 * are caught inside and rethrown here unwrapped; Errors still come out wrapped. Calling this
	 * from the event thread itself makes invokeAndWait throw an Error.
	 */
	public static <T> T onEdt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}

	/** Waits until the condition holds; a condition that throws does not hold yet. */
	public static void waitUntil(String what, Callable<Boolean> condition) throws InterruptedException {
		long end = System.currentTimeMillis() + WAIT;
		// The condition is checked before the first sleep, so one that already holds returns at
		// once; past the deadline, fail throws AssertionError, which ends the loop.
		while (!holds(condition)) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			Thread.sleep(100);
		}
	}

	private static boolean holds(Callable<Boolean> condition) {
		try {
			return condition.call();
		} catch (Exception e) {
			// An exception, for example an index out of range while a screen is still being built,
			// counts as "not yet", so polling goes on until the deadline.
			return false;
		}
	}

	/**
	 * Depth-first in component order; a match that is itself a container is searched as well, so
	 * nested matches are all returned, parents before children. This method does not switch to the
	 * event thread; callers wrap it in onEdt where needed.
	 */
	public static <T extends Component> List<T> findAll(Container root, Class<T> type, Predicate<T> filter) {
		List<T> found = new ArrayList<T>();
		for (Component child : root.getComponents()) {
			if (type.isInstance(child) && filter.test(type.cast(child))) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(findAll((Container) child, type, filter));
			}
		}
		return found;
	}

	/** The showing component of that type that passes the filter. */
	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> filter) {
		// Hidden components are dropped before the filter runs, so a hidden button with the same
		// text is never chosen; among several showing matches, the first in tree order wins.
		List<T> found = findAll(root, type, c -> c.isShowing() && filter.test(c));
		if (found.isEmpty()) {
			fail("No showing " + type.getSimpleName() + " found");
		}
		return found.get(0);
	}

	public static AbstractButton button(Container root, String key) {
		String text = message(key);
		return find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/** Clicks later on the event thread, so that a modal dialog that opens does not block. */
	public static void click(AbstractButton button) {
		// On the event thread, doClick does not return while a modal dialog it opened is showing;
		// queueing it lets this method return at once, so the click may not have happened yet when
		// it returns.
		SwingUtilities.invokeLater(button::doClick);
	}

	public static boolean showsText(Container root, String text) {
		// Matches a substring of the label text with tags removed, so a message also matches a
		// longer label that contains it.
		return !findAll(root, JLabel.class, l -> l.isShowing() && plain(l.getText()).contains(text)).isEmpty();
	}

	/** Waits for a showing dialog that has a label with the text of key and args. */
	public static JDialog waitForDialog(String key, Object... args) throws InterruptedException {
		String text = message(key, args);
		AtomicReference<JDialog> dialog = new AtomicReference<JDialog>();
		waitUntil("a dialog saying " + text, () -> {
			// Window.getWindows also lists hidden and disposed windows, hence the isShowing check;
			// the first match in that list is kept.
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing() && showsText((JDialog) window, text)) {
					dialog.set((JDialog) window);
					return true;
				}
			}
			return false;
		});
		return dialog.get();
	}

	/** Answers a dialog with the button of that key and waits until it has gone. */
	public static void answer(JDialog dialog, String buttonKey) throws InterruptedException {
		click(button(dialog, buttonKey));
		// The click is only queued, so the dialog's closing, not the call, marks that the answer
		// has been taken.
		waitUntil("the dialog to close", () -> !dialog.isShowing());
	}
}
