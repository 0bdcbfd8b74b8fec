package com.google.android.gms.tasks;

/** Stand-in for Play services' Tasks API (not served). */
public interface OnFailureListener {
    void onFailure(Exception e);
}
