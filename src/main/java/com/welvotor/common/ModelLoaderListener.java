package com.welvotor.common;

/**
 * Notifications on loading or saving a model.
 */
public interface ModelLoaderListener {

	/**
	 * Invoked when the loading is complete.
	 */
	public void loadComplete();

	/**
	 * Invoked when the loading fails.
	 */
	public void loadFailed();

	/**
	 * Invoked when the saving is complete.
	 */
	public void saveComplete();

	/**
	 * Invoked when the saving fails.
	 */
	public void saveFailed();

}
