// A stand-in for the Firebase SDK, for running the app on this machine: signs in only with the
// code PhoneAuthProvider wrote to the log for that verification.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String phoneNumber = PhoneAuthProvider.verifiedNumber(credential);
        if (phoneNumber == null) {
            return new Task<>(false, null);
        }
        currentUser = new FirebaseUser(phoneNumber);
        return new Task<>(true, new AuthResult() {
        });
    }
}
