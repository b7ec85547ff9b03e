package com.lanvolor.android.irene.remote;

/**
 * One result of a server call with its status.
 */
public class ServiceResult<T> {
    public T result;
    public RemoteManager.StatusCode status;

    public ServiceResult(T result, RemoteManager.StatusCode status) {
        this.result = result;
        this.status = status;
    }
}
