/*
 * Callback that commit invokes synchronously with each reported message.
 */
package com.lanvolor.android.irene.utils.report;

public interface BugReportListener {
    public void onReport(final Object message);
}
