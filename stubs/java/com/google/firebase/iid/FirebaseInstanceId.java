/*
 * Stand-in for Firebase's FirebaseInstanceId (firebase-iid). The real one gets its push token
 * through Google Play services and Google's servers, which no machine here has. This one makes a
 * random token once per process, keeps it, and hands it out in an already completed Task.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
	private static FirebaseInstanceId instance;
	private final String token = UUID.randomUUID().toString().replace("-", "");

	public static synchronized FirebaseInstanceId getInstance() {
		if (instance == null) {
			instance = new FirebaseInstanceId();
		}
		return instance;
	}

	public Task<InstanceIdResult> getInstanceId() {
		return Tasks.forResult(new InstanceIdResult() {
			@Override
			public String getToken() {
				return token;
			}
		});
	}
}
