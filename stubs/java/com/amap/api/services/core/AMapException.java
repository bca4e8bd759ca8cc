// Stand-in for the AMap search (services) SDK, which no registry serves: a failed search request.
package com.amap.api.services.core;

public class AMapException extends Exception {
	public AMapException(String message) {
		super(message);
	}
}
