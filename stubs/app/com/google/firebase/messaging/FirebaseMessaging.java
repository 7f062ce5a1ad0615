/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the process-wide entry point whose
 * getToken() hands out this device's registration token. The token is minted at random when the
 * class is first used and kept for the life of the process; each Task carrying it is complete.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public Task<String> getToken() { return new Task<>(token, null); }
}
