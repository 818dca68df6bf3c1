/*
 * Keeps a list of TFTP event listeners and passes each file-received or file-sent notice to them
 * in the order they were added. Every method locks the publisher, so adding or removing a listener
 * waits until a running notification loop ends.
 */
package com.welvotor.util;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTFTPEventPublisher {
	
	private List<TFTPEventListener> tftpEventListeners;
	
	public AbstractTFTPEventPublisher() {
		super();
		tftpEventListeners = new ArrayList<TFTPEventListener>();
	}
	
	public synchronized void addTFTPEventListener(TFTPEventListener listener) {
		// Duplicates are kept, so a listener added twice is called twice for each event.
		tftpEventListeners.add(listener);
	}
	
	public synchronized void removeTFTPEventListener(TFTPEventListener listener){
		tftpEventListeners.remove(listener);
	}
	
	public synchronized void onFileReceived(InetAddress remoteTFTPIP, String fileName) {
		for(TFTPEventListener listener : tftpEventListeners) {
			listener.onFileReceived(remoteTFTPIP, fileName);
		}
	}
	
	public synchronized void onFileSent(InetAddress remoteTFTPIP, String fileName) {
		for(TFTPEventListener listener : tftpEventListeners) {
			listener.onFileSent(remoteTFTPIP, fileName);
		}
	}
}
