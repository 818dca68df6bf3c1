/*
 * Stand-in for the maker's communication library (com.welvotor.comm.api), which cannot be had.
 * Only the members the program calls; it talks to a phone system over the small TCP protocol of
 * TSWire (the README names this stand-in).
 */
package com.welvotor.comm.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds phone systems and watches the ones it knows. Auto-discovery probes the address named by
 * the system property {@value #DISCOVERY_HOST_PROPERTY} (default 127.0.0.1) on the port named by
 * {@value #DISCOVERY_PORT_PROPERTY} (default 9393); no other address is built in.
 */
public class TSSystemsManager {

	public static final String DISCOVERY_HOST_PROPERTY = "welvotor.discovery.host";
	public static final String DISCOVERY_PORT_PROPERTY = "welvotor.discovery.port";
	/** Seconds between two rounds of probes when autoDetectStart is given none. */
	private static final int DEFAULT_PERIOD = 2;

	private static final TSSystemsManager instance = new TSSystemsManager();

	/** Every system found, by connection info, so that one address keeps one TSSystem. */
	private final Map<String, TSSystem> systems = new LinkedHashMap<String, TSSystem>();
	/** The systems found by auto-discovery, reported to the observer. */
	private final List<TSSystem> discovered = new ArrayList<TSSystem>();
	private Object observer;
	private boolean autoDetect = false;
	private int period = DEFAULT_PERIOD;
	private Thread watcher;

	public static TSSystemsManager getSystemsManager() {
		return instance;
	}

	/**
	 * @return the system that answers at host:port, or null when none does (and then the
	 *         observer hears invalidConnectionPointsListChanged)
	 */
	public TSSystem explicitDetect(String host, int port) {
		TSSystem system = detect(host, port);
		if (system == null) {
			Object current = observer;
			if (current instanceof TSInvalidConnectionPointsObserver) {
				((TSInvalidConnectionPointsObserver) current).invalidConnectionPointsListChanged();
			}
			return null;
		}
		startWatcher();
		return system;
	}

	public void autoDetectStart() {
		autoDetectStart(DEFAULT_PERIOD);
	}

	/** @param period seconds between two rounds of probes */
	public synchronized void autoDetectStart(int period) {
		this.period = Math.max(1, period);
		autoDetect = true;
		startWatcher();
	}

	/** Takes an observer; systems that auto-discovery already found are reported to it at once. */
	public void setObserver(Object observer) {
		List<TSSystem> found;
		synchronized (this) {
			this.observer = observer;
			found = new ArrayList<TSSystem>(discovered);
		}
		for (TSSystem system : found) {
			report(system);
		}
	}

	/** Probes host:port and returns its TSSystem, the same object for the same address. */
	private TSSystem detect(String host, int port) {
		Long id = TSSystem.probe(host, port);
		if (id == null) {
			return null;
		}
		synchronized (this) {
			String key = host + ":" + port;
			TSSystem system = systems.get(key);
			if (system == null || system.getSystemID() != id) {
				system = new TSSystem(host, port, id);
				systems.put(key, system);
			}
			return system;
		}
	}

	private void report(TSSystem system) {
		Object current = observer;
		if (current instanceof TSSystemsManagerObserver) {
			((TSSystemsManagerObserver) current).systemDiscovered(system);
		}
	}

	private synchronized void startWatcher() {
		if (watcher == null) {
			watcher = new Thread(this::watch, "TSSystemsManager");
			watcher.setDaemon(true);
			watcher.start();
		}
	}

	/** Each round probes the discovery address and every known system. */
	private void watch() {
		while (true) {
			if (autoDetect) {
				String host = System.getProperty(DISCOVERY_HOST_PROPERTY, "127.0.0.1");
				int port = Integer.getInteger(DISCOVERY_PORT_PROPERTY, 9393);
				TSSystem system = detect(host, port);
				boolean isNew;
				synchronized (this) {
					isNew = system != null && !discovered.contains(system);
					if (isNew) {
						discovered.add(system);
					}
				}
				if (isNew) {
					report(system);
				}
			}
			List<TSSystem> known;
			synchronized (this) {
				known = new ArrayList<TSSystem>(systems.values());
			}
			for (TSSystem system : known) {
				Long id = system.probe();
				system.setAnswering(id != null && id == system.getSystemID());
			}
			try {
				Thread.sleep(period * 1000L);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
