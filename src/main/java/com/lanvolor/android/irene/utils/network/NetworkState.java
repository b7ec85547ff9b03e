/*
 * Undefined is NetworkConnect's value until its first check finishes.
 */
package com.lanvolor.android.irene.utils.network;

public enum NetworkState {
    Undefined,
    Online,
    Offline
}
