package com.google.android.gms.tasks;

/** Stand-in for Play services' Tasks API (not served). */
public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
