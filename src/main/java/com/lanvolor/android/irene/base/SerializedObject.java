package com.lanvolor.android.irene.base;

/**
 * An object kept in local storage as a string.
 */
public interface SerializedObject {
    String serialize();
    void deserialize(String data);
}
