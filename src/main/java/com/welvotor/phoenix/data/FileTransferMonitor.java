package com.welvotor.phoenix.data;

/**
 * Interface for someone that wants to be notified about the status of a file
 * transfer.
 *
 */
public interface FileTransferMonitor {

	/**
	 * Called when the file transfer is about to start.
	 */
	public void start();
	/**
	 * Called when the status of the file xfer changes.
	 * @param filesOutOf The range of # of files
	 * @param bytesOutOf The range of # of bytes
	 */
	public void progressUpdate(long filesOutOf, long bytesOutOf);
	/**
	 * Called when the file transfer has failed.
	 */
	public void fail();
	/**
	 * Called when the file xfer has finished successfully.
	 */
	public void done();
}
