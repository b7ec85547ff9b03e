/*
 * Empty support-library Fragment subclass that both setting screens here extend.
 */
package com.lanvolor.android.irene.settings;

import android.support.v4.app.Fragment;

public class SettingFragment extends Fragment {
}
