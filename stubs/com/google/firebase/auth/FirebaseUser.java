// A stand-in for the Firebase SDK, for running the app on this machine: a user signed in with a
// phone number, whose ID token is "phone:" followed by that number (e.g. "phone:+919876543210").
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {

    private final String phoneNumber;

    FirebaseUser(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return new Task<>(true, new GetTokenResult("phone:" + phoneNumber));
    }
}
