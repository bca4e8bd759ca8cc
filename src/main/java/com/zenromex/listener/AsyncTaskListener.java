package com.zenromex.listener;

import java.util.List;
import java.util.Map;

/**
 * 
 * Get AsyncTask doInBackground return value Interface callback
 */
public interface AsyncTaskListener {
	/**
	 * Receives a task's result when it is a single string.
	 */
	public void disposeToString(String result);

	/**
	 * Receives a task's result when it is a list of row maps.
	 */
	public void disposeToAarray(List<Map<String, Object>> result);

}
