// A stand-in for the Play services Tasks API, for running the app on this machine.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
