/*
 * Stand-in for Firebase (Google's push-messaging service), which no machine here can reach: the token
 * is random, made once and kept across starts in a preferences file of its own.
 */
package com.google.firebase.messaging;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    /**
     * Needs no FirebaseApp, whereas Firebase's getInstance() throws without one.
     */
    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** Nothing to initialise here: the token is made when it is first asked for. */
    public void setAutoInitEnabled(boolean enabled) {
    }
}
