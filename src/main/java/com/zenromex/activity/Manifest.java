/*
 * Holds the string name of the custom JPush message permission.
 */
package com.zenromex.activity;

public final class Manifest
{

	public static final class permission
	{
		public static final String JPUSH_MESSAGE = "com.zenromex.activity.permission.JPUSH_MESSAGE";
	}
}
