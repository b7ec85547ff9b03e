package com.lanvolor.android.irene;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lanvolor.android.irene.core.IreneService;
import com.lanvolor.android.irene.settings.DateTimeSettingFragment;
import com.lanvolor.android.irene.settings.PowerSettingFragment;
import com.lanvolor.android.irene.utils.AndroidUtils;
import com.lanvolor.android.irene.utils.report.Log;

/**
 * The launcher's activity: starts IreneService and shows the date/time and power settings.
 */
public class MainActivity extends FragmentActivity {
    private static final String TAG = MainActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_main);

        Intent intent = new Intent(this, IreneService.class);
        intent.setAction(IreneService.USER_START_SERVICE);
        AndroidUtils.startService(this, intent);

        // On a re-creation the fragment manager restores the fragments itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.dateTimeContainer, new DateTimeSettingFragment())
                    .add(R.id.powerContainer, new PowerSettingFragment())
                    .commit();
        }
    }
}
