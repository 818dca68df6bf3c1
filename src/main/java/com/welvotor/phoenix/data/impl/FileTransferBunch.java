/*
 * Groups file transfer entries so a monitor can be attached to or removed from all of them at
 * once, and their expected sizes summed into one progress total.
 */
package com.welvotor.phoenix.data.impl;

import com.welvotor.phoenix.data.AbstractBunch;
import com.welvotor.phoenix.data.FileTransferMonitor;

public class FileTransferBunch extends AbstractBunch<FileTransferEntry> {

	@Override
	public FileTransferEntry createEntry(String path) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Only entries present now receive the monitor; entries added later do not.
	 */
	public void addMonitor(FileTransferMonitor monitor) {
		for (FileTransferEntry fte : getEntries()) {
			fte.addMonitor(monitor);
		}
	}

	public void removeMonitor(FileTransferMonitor monitor) {
		for (FileTransferEntry fte : getEntries()) {
			fte.removeMonitor(monitor);
		}
	}

	public long getExpectedByteCount() {
		long total = 0;
		for (FileTransferEntry fte : getEntries()) {
			total += fte.getExpectedByteCount();
		}
		return total < 1 ? 1 : total; // never report fewer than one expected byte
	}
}
