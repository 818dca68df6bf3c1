/*
 * Checks FileHelper on a temporary directory: listing the directory gives its one file and listing
 * a plain file gives an empty list, a move from a missing source returns false while a real move
 * returns true, and the directory is deleted recursively at the end.
 */
package com.welvotor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class FileHelperTest {

	@Test
	public void aPlainFileListsNothingAndAFailedMoveIsReported() throws Exception {
		File dir = Files.createTempDirectory("files").toFile();
		File file = new File(dir, "boot.img");
		Files.write(file.toPath(), new byte[] { 1 });
		assertEquals(List.of(file), FileHelper.listFilesRecursive(dir));
		assertEquals(List.of(), FileHelper.listFilesRecursive(file));

		assertFalse(FileHelper.moveFile(new File(dir, "missing.img"), new File(dir, "moved.img")));
		assertTrue(FileHelper.moveFile(file, new File(dir, "moved.img")));
		FileHelper.recursiveDeleteFile(dir);
	}
}
