package com.google.android.gms.gcm;

/**
 * Stand-in for GoogleCloudMessaging (play-services-gcm). Only the token scope the app asks for.
 */
public class GoogleCloudMessaging {

	public static final String INSTANCE_ID_SCOPE = "GCM";
}
