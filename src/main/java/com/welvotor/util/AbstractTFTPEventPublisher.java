package com.welvotor.util;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for classes that notify registered TFTPEventListeners. Every access to the listener list is
 * synchronized on this publisher.
 */
public abstract class AbstractTFTPEventPublisher {
	
	private List<TFTPEventListener> tFTPEventListeners;
	
	public AbstractTFTPEventPublisher() {
		super();
		tFTPEventListeners = new ArrayList<TFTPEventListener>();
	}
	
	public synchronized void addTFTPEventListener(TFTPEventListener listener) {
		tFTPEventListeners.add(listener);
	}
	
	public synchronized void removeTFTPEventListener(TFTPEventListener listener){
		tFTPEventListeners.remove(listener);
	}
	
	public synchronized void onFileReceived(InetAddress remoteTFTPIP, String fileName) {
		// Listeners run in registration order on the caller's thread while this publisher's lock
		// is held.
		for(TFTPEventListener listener : tFTPEventListeners) {
			listener.onFileReceived(remoteTFTPIP, fileName);
		}
	}
	
	public synchronized void onFileSent(InetAddress remoteTFTPIP, String fileName) {
		for(TFTPEventListener listener : tFTPEventListeners) {
			listener.onFileSent(remoteTFTPIP, fileName);
		}
	}
}
