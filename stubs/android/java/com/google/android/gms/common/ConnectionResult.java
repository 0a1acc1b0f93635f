package com.google.android.gms.common;

/**
 * Stand-in for Google Play Services' ConnectionResult (play-services-base), which cannot be had
 * from the registries here. Only the status code the app compares against.
 */
public class ConnectionResult {

	public static final int SUCCESS = 0;
}
