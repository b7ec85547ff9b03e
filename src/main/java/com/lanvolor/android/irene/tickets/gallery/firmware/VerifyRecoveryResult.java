/*
 * Holds a verification outcome: a status set once by the constructor, plus a public file field
 * that starts null for callers to assign.
 */
package com.lanvolor.android.irene.tickets.gallery.firmware;

import java.io.File;

public class VerifyRecoveryResult
{
    public enum Status
    {
        Completed,
        Cancelled,
        Failed,
        Undefined
    };

    private Status mStatus = Status.Undefined;
    public File file = null;

    public VerifyRecoveryResult(Status status)
    {
        mStatus = status;
    }

    public Status getStatus()
    {
        return mStatus;
    }
}
