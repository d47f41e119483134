/*
 * Stand-in for Firebase (Google's push-messaging service), which no machine here can reach: the token
 * is random, made once and kept across starts in a preferences file of its own.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        try {
            SharedPreferences store = FirebaseApp.getInstance().getApplicationContext()
                    .getSharedPreferences("firebase-instance-id", Context.MODE_PRIVATE);
            String token = store.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                store.edit().putString("token", token).apply();
            }
            return Tasks.forResult(new InstanceIdResult(token));
        } catch (IllegalStateException e) {
            return Tasks.forException(e);
        }
    }
}
