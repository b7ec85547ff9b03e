package com.lanvolor.android.irene.remote;

/**
 * A server answer: a ServiceResult, a MultiServiceResult, or null when the answer had neither.
 */
public class ServiceResponse {
    public Object data;
}
