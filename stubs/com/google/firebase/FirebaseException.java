// A stand-in for the Firebase SDK, for running the app on this machine.
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }
}
