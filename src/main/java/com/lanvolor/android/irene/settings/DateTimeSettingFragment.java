/*
 * Shows a switch bound to the automatic date-time flag held by the app's dateTimeSettings manager.
 * User toggles are passed to that manager. While the fragment is started, it listens for the
 * manager's change events and copies each value back into the switch. Every setChecked fires the
 * switch's own check listener, so a value pushed from the manager returns as setAutoDateTime with
 * the value already stored, and the manager ignores it as unchanged.
 */
package com.lanvolor.android.irene.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.lanvolor.android.irene.R;
import com.lanvolor.android.irene.core.SpyApp;
import com.lanvolor.android.irene.utils.report.Log;

public class DateTimeSettingFragment extends SettingFragment {
    private static final String TAG = DateTimeSettingFragment.class.getName();

    private DateTimeSettingsListener mDateTimeSettingsListener;
    private Switch mAutoSyncTimeSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_date_time_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAutoSyncTimeSwitch = (Switch) getView().findViewById(R.id.autoSyncTimeSwitch);
        mAutoSyncTimeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "onCheckedChanged::" + isChecked);
                // If the system refuses the write, the manager announces the kept value again, and
                // the listener set in onStart flips this switch back to it.
                SpyApp.getInstance().dateTimeSettings.setAutoDateTime(isChecked);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // When the app instance is not alive, the switch keeps its layout state and no listener is
        // registered.
        if (!SpyApp.isAlive()) return;

        mAutoSyncTimeSwitch.setChecked(SpyApp.getInstance().dateTimeSettings.getAutoDateTime());
        mDateTimeSettingsListener = new DateTimeSettingsListener() {
            @Override
            public void onAutoDateTimeChanged(boolean isAutoOnChecked) {
                mAutoSyncTimeSwitch.setChecked(isAutoOnChecked);
            }
        };
        SpyApp.getInstance().dateTimeSettings.addListener(mDateTimeSettingsListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (!SpyApp.isAlive()) return;

        SpyApp.getInstance().dateTimeSettings.removeListener(mDateTimeSettingsListener);
        mDateTimeSettingsListener = null;
    }
}
