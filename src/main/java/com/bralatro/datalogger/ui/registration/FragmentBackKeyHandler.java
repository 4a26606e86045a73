/*
 * Lets a fragment handle the back key and report whether it consumed it.
 */
package com.bralatro.datalogger.ui.registration;

public interface FragmentBackKeyHandler {

	boolean onBackKeyPressed();
}
