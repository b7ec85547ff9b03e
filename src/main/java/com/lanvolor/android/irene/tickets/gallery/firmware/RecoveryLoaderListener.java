/*
 * Callback contract RecoveryLoader uses to deliver download percentage and final result.
 */
package com.lanvolor.android.irene.tickets.gallery.firmware;

public interface RecoveryLoaderListener
{
    public void onProgress(int progress);
    public void onFinished(RecoveryLoaderResult res);
}
