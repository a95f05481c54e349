/*
 * Result hooks for database calls; both do nothing unless a subclass overrides them.
 */
package com.facebook.ads.internal.database;

public abstract class DatabaseCallback<T> {

    public void onSuccess(T result) {
    }

    public void onError(int errorCode, String errorMessage) {
    }
}
