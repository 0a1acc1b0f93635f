package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for GcmPubSub (play-services-gcm). There is no push server here: the topics of each
 * token are kept in a SharedPreferences file of their own ("gcm_pubsub", token -> set of topics).
 */
public class GcmPubSub {

	private static final String PREFS = "gcm_pubsub";

	private final SharedPreferences prefs;

	private GcmPubSub(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static GcmPubSub getInstance(Context context) {
		return new GcmPubSub(context);
	}

	/**
	 * Topic names go unchecked here; the real call rejects one not under /topics/.
	 */
	public synchronized void subscribe(String token, String topic, Bundle extras) throws IOException {
		Set<String> topics = topics(token);
		topics.add(topic);
		prefs.edit().putStringSet(token, topics).commit();
	}

	public synchronized void unsubscribe(String token, String topic) throws IOException {
		Set<String> topics = topics(token);
		topics.remove(topic);
		if (topics.isEmpty()) {
			prefs.edit().remove(token).commit();
		} else {
			prefs.edit().putStringSet(token, topics).commit();
		}
	}

	/**
	 * A copy of the token's topics; the set handed out by getStringSet must not be changed.
	 */
	private Set<String> topics(String token) throws IOException {
		if (token == null || token.isEmpty()) {
			throw new IOException("INVALID_PARAMETERS");
		}
		return new HashSet<>(prefs.getStringSet(token, new HashSet<String>()));
	}
}
