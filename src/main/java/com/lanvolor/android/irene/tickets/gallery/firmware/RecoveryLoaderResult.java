/*
 * Outcome of a recovery download: a status fixed at construction, plus recoveryInfo and source,
 * which RecoveryLoader assigns directly after choosing the status.
 */
package com.lanvolor.android.irene.tickets.gallery.firmware;

import com.lanvolor.android.irene.remote.RecoveryInfo;

public class RecoveryLoaderResult
{
    public enum Status
    {
        AlreadyExists,
        Completed,
        MD5Failed,
        NoFreeSpace,
        Cancelled,
        Failed,
        Undefined
    };

    /**
     * Undefined is only the field default, because the constructor replaces it.
     */
    private Status         mStatus            = Status.Undefined;
    public RecoveryInfo recoveryInfo       = null;
    public String          source             = null;

    public RecoveryLoaderResult(RecoveryLoaderResult.Status status)
    {
        mStatus = status;
    }

    public RecoveryLoaderResult.Status getStatus()
    {
        return mStatus;
    }
}
