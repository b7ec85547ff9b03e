package com.lanvolor.android.irene.remote;

/**
 * The results of a batch call, one per item sent.
 */
public class MultiServiceResult<T> {
    public ServiceResult[] results;
}
