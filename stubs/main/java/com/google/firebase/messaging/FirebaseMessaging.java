// Stand-in for the Firebase Cloud Messaging client, which no registry serves here. It has no server:
// the registration token is one this instance makes. Only the members the app calls.
package com.google.firebase.messaging;

import java.util.UUID;

import v1.Task;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** A task that completes with this installation's registration token. */
    public Task<String> getToken() {
        Task<String> task = new Task<>();
        task.complete(token, null);
        return task;
    }
}
