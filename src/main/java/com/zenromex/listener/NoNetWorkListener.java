/*
 * Single callback asking the implementer to load its data again.
 */
package com.zenromex.listener;

public interface NoNetWorkListener {
	public void LoadDataAgain();
}
