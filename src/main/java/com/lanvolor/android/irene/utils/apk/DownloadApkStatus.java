/*
 * Outcomes a package download can report, including in-progress and checksum failure.
 */
package com.lanvolor.android.irene.utils.apk;

public enum DownloadApkStatus {
    Failed,
    Completed,
    NoFreeSpace,
    FileExists,
    Cancelled,
    MD5Error,
    InProgress,
    NotFound
}
