/*
 * Callback pair reporting integer verification progress and delivering the final
 * VerifyRecoveryResult.
 */
package com.lanvolor.android.irene.tickets.gallery.firmware;

public interface VerifyRecoveryListener
{
    public void onProgress(int progress);
    public void onFinished(VerifyRecoveryResult result);
}
