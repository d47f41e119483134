/*
 * Stand-in for Firebase (Google's push-messaging service), which no machine here can reach: the token
 * is random, made once and kept across starts in a preferences file of its own.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static FirebaseApp initializeApp(Context context) {
        // Never null and needs no options, unlike Firebase, which returns null without them.
        instance = new FirebaseApp(context.getApplicationContext());
        return instance;
    }

    public static FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("FirebaseApp is not initialized");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
