/*
 * Callback pair for the left and right buttons of a dialog.
 */
package com.zenromex.listener;

public interface MyDialogOnClickLister {
	public void leftOnclick ();
	public void rightOnclick ();
}
