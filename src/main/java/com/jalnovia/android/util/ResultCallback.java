package com.jalnovia.android.util;

/**
 * Receives a single typed result through run.
 */
public interface ResultCallback<T> {

    void run(T result);
}
