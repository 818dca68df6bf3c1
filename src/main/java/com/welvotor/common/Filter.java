/*
 * Lets callers decide, item by item, whether something is kept.
 */
package com.welvotor.common;

public interface Filter<T> {
	public boolean include(T item);
}
