/*
 * Stand-in for Firebase's instance-id service (firebase-iid). The real class asks the Google Play
 * services app for the token, which these machines lack. This one issues a random instance id and
 * push token once per process and hands them out through a completed Task. Only the members the
 * app calls.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String id = UUID.randomUUID().toString();
    private final String token;

    private FirebaseInstanceId() {
        byte[] bytes = new byte[96];
        new SecureRandom().nextBytes(bytes);
        token = id + ":" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
