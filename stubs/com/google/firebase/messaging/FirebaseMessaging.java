// Stand-in for Firebase Cloud Messaging (it needs Google Play services and Google's server): this app
// instance's token is made once, at random, and the same one is handed back after.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private String token;

    public static synchronized FirebaseMessaging getInstance() {
        // No FirebaseApp is needed here, whereas Firebase throws IllegalStateException when none
        // is initialized.
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public synchronized Task<String> getToken() {
        if (token == null) token = UUID.randomUUID().toString().replace("-", "");
        return new Task<>(token, null);
    }
}
