/*
 * Exit ends the whole process, so the program runs in a child JVM with this test's class path. The
 * test expects the child to end with status 0 within SwingDriver.WAIT milliseconds. The child's
 * output goes to target/ExitIT-program.log.
 */
package com.welvotor.phoneupgrade.it;

import com.welvotor.phoneupgrade.PhoneUpgradeMain;

import static com.welvotor.phoneupgrade.it.SwingDriver.WAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The connect card's Exit button ends the process. */
public class ExitIT {

	@Test
	public void exitEndsTheProcess() throws Exception {
		// The child uses this JVM's own java executable, falling back to "java" on the path when
		// the command is not reported.
		String java = ProcessHandle.current().info().command().orElse("java");
		Process program = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), ExitDriver.class.getName())
				.redirectErrorStream(true).redirectOutput(new File("target/ExitIT-program.log")).start();
		// A child that is still running after the wait is killed, so it does not outlive the test.
		if (!program.waitFor(WAIT, TimeUnit.MILLISECONDS)) {
			program.destroyForcibly();
			fail("the program still runs after Exit");
		}
		assertEquals(0, program.exitValue());
	}

	/** Starts the program as a user does and clicks the connect card's Exit button. */
	public static class ExitDriver {
		public static void main(String[] args) throws Exception {
			PhoneUpgradeMain.main(args);
			SwingDriver.click(SwingDriver.onEdt(() -> SwingDriver.button(PhoneUpgradeMain.getMainFrame(), "EXIT_BUTTON")));
		}
	}
}
