/** Stand-in for Play services' OnSuccessListener (not served as a jar): receives a task's result. */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {

    void onSuccess(T result);
}
