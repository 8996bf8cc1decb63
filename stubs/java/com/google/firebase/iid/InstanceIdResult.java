/*
 * Stand-in for Firebase's InstanceIdResult (firebase-iid): what FirebaseInstanceId's stand-in
 * hands back, the push token.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
	String getToken();
}
