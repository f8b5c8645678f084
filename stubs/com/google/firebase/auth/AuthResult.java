// A stand-in for the Firebase SDK, for running the app on this machine.
package com.google.firebase.auth;

public interface AuthResult {
}
