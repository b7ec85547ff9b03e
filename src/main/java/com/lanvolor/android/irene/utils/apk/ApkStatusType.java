/*
 * Names the stages and failure kinds of installing an app package.
 */
package com.lanvolor.android.irene.utils.apk;

public enum ApkStatusType{
    Downloading,
    Installing,
    InstallError,
    DownloadError
}
