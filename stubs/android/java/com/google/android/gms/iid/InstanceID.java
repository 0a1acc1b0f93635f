package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

/**
 * Stand-in for InstanceID (play-services-iid). The token is made up once, at random, and kept in
 * a SharedPreferences file of its own ("gms_instance_id") until deleteInstanceID.
 */
public class InstanceID {

	private static final String PREFS = "gms_instance_id";
	private static final String KEY_TOKEN = "token";

	private final SharedPreferences prefs;

	private InstanceID(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	/**
	 * The sender id, scope and options do not change the token.
	 */
	public String getToken(String authorizedEntity, String scope, Bundle options) {
		synchronized (InstanceID.class) {
			String token = prefs.getString(KEY_TOKEN, null);
			if (token == null) {
				// Made locally; the real getToken fetches it from the server.
				token = UUID.randomUUID().toString();
				prefs.edit().putString(KEY_TOKEN, token).commit();
			}
			return token;
		}
	}

	public void deleteInstanceID() {
		synchronized (InstanceID.class) {
			prefs.edit().remove(KEY_TOKEN).commit();
		}
	}
}
