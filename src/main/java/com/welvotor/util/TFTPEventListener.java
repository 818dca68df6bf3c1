/*
 * Callbacks for a file received from or sent to a remote TFTP host.
 */
package com.welvotor.util;

import java.net.InetAddress;

public interface TFTPEventListener {

	public void onFileReceived(InetAddress remoteTFTPIP, String fileName);

	public void onFileSent(InetAddress remoteTFTPIP, String fileName);
}
