/*
 * Two native entry points only; the library that defines them must be loaded before either is
 * called.
 */
package com.ralvenix.utils;

/**
 * Tells native code how a Twitter sign-in ended; running.onActivityResult calls these for request
 * code 1001.
 */
public class TwitterHelper {

	public static native void notifyTwitterLoggedIn();
	public static native void notifyTwitterFailedLoggedIn();
}
