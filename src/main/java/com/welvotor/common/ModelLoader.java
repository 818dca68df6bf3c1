package com.welvotor.common;

import com.welvotor.phoenix.data.TSDataAccessException;

/**
 * The base class for loading data from models.
 */
public abstract class ModelLoader<T> {

	/**
	 * Load the model on the current thread.
	 * 
	 * @throws TSDataAccessException
	 *            If the loading fails.
	 */
	public final void load(T model) throws TSDataAccessException {
		loadModel(model);
	}

	/**
	 * Load the model on its own thread.
	 */
	public final void load(final ModelLoaderListener listener, final T model) {
		// The listener is called on this new thread, not the Swing event thread. Only
		// TSDataAccessException leads to loadFailed; any other exception ends the thread without a
		// callback.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					load(model);
					listener.loadComplete();
				} catch (TSDataAccessException e) {
					listener.loadFailed();
				}
			}
		}).start();
	}

	/**
	 * Save the model on the current thread.
	 * 
	 * @throws TSDataAccessException
	 *             If the save fails.
	 */
	public final void save(T model) throws TSDataAccessException {
		saveModel(model);
	}

	/**
	 * Save the model on its own thread.
	 */
	public final void save(final ModelLoaderListener listener, final T model) {
		// Same threading and exception rules as the threaded load: the callbacks run on this new
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					save(model);
					listener.saveComplete();
				} catch (TSDataAccessException e) {
					listener.saveFailed();
				}
			}
		}).start();
	}

	/*
	 * Implemented by the inheriting class to load the specific type of model.
	 */
	protected abstract void loadModel(T model) throws TSDataAccessException;

	/*
	 * Implemented by the inheriting class to save the specific type of model.
	 */
	protected abstract void saveModel(T model) throws TSDataAccessException;

}
