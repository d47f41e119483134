/*
 * Stand-in for Firebase (Google's push-messaging service), which no machine here can reach: the token
 * is random, made once and kept across starts in a preferences file of its own.
 */
package com.google.firebase.iid;

public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    /**
     * No getId() here, unlike Firebase's.
     */
    public String getToken() {
        return token;
    }
}
