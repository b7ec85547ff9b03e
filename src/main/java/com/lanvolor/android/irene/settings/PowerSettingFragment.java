/*
 * Shows the next scheduled power-on and power-off times and a list of the enabled power plans from
 * the app's powerManager. onCreateView builds the list with an empty adapter and wires a toggle
 * that expands or collapses a detail area. onStart fills the view once, then registers a listener
 * that refreshes it when plans change or a schedule is made, and onStop removes that listener.
 * Each refresh rereads the times and plans from the manager.
 */
package com.lanvolor.android.irene.settings;

import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lanvolor.android.irene.R;
import com.lanvolor.android.irene.core.SpyApp;
import com.lanvolor.android.irene.power.PowerManagerListener;
import com.lanvolor.android.irene.power.PowerPlan;
import com.lanvolor.android.irene.utils.report.Log;

import java.util.ArrayList;
import java.util.Date;

public class PowerSettingFragment extends SettingFragment {
    public final static String TAG = PowerSettingFragment.class.getName();

    private PowerManagerListener mPowerManagerListener;
    private SchedulerRecycleViewAdapter mSchedulerRecycleViewAdapter;

    public PowerSettingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_power_setting, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.schedulerItemsView);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));
        // The adapter starts with an empty list and gets real rows only when updateView calls
        // setData.
        mSchedulerRecycleViewAdapter = new SchedulerRecycleViewAdapter(view.getContext(), new ArrayList<PowerPlan>());
        recyclerView.setAdapter(mSchedulerRecycleViewAdapter);

        ((ToggleButton)view.findViewById(R.id.expand_button)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    view.findViewById(R.id.expandedView).setVisibility(View.VISIBLE);
                } else {
                    // GONE, unlike INVISIBLE, also gives up the space the area took in the layout.
                    view.findViewById(R.id.expandedView).setVisibility(View.GONE);
                }
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        mPowerManagerListener = new PowerManagerListener() {
            @Override
            public void onPowerPlanChanged(ArrayList<PowerPlan> trackedPlans) {
                updateView();
            }

            @Override
            public void onScheduled() {
                updateView();
            }

        };

        // The first refresh runs before registering, so the screen is current even if no change
        // event ever arrives.
        updateView();
        SpyApp.getInstance().powerManager.addListener(mPowerManagerListener);
    }

    /**
     * Uses getView(), so it needs the view to exist. It is called from onStart and from the
     * listener, which is registered only between onStart and onStop.
     */
    private void updateView() {
        Log.d(TAG, "updateView");
        // Either time may be null, in which case "--" is shown instead of a formatted date.
        Date nextPowerOnTime = SpyApp.getInstance().powerManager.getScheduledPowerOn();
        Date nextPowerOffTime = SpyApp.getInstance().powerManager.getScheduledPowerOff();

        ((TextView)getView().findViewById(R.id.powerOn_textView)).setText(
                nextPowerOnTime != null ? SpyApp.friendlyDateFormat().format(nextPowerOnTime) : "--");
        ((TextView)getView().findViewById(R.id.powerOff_textView)).setText(
                nextPowerOffTime != null ? SpyApp.friendlyDateFormat().format(nextPowerOffTime) : "--");

        // The adapter is null only if onCreateView has not run.
        if (mSchedulerRecycleViewAdapter != null) {
            mSchedulerRecycleViewAdapter.setData(filter(SpyApp.getInstance().powerManager.getPowerPlan()));
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The check and reset make onStop a no-op when no listener is held.
        if (mPowerManagerListener != null) {
            SpyApp.getInstance().powerManager.removeListener(mPowerManagerListener);
            mPowerManagerListener = null;
        }
    }

    private ArrayList<PowerPlan> filter(ArrayList<PowerPlan> plans) {
        return filter(plans, false);
    }

    /**
     * Builds a new list instead of editing the given one, so the manager's list is left as it was.
     * With includeDisable false, plans [A enabled, B disabled] give [A].
     */
    private ArrayList<PowerPlan> filter(ArrayList<PowerPlan> plans, boolean includeDisable) {
        ArrayList<PowerPlan> result = new ArrayList<>();
        for (PowerPlan powerPlan : plans) {
            if (!includeDisable && !powerPlan.getEnabled()) {
                continue;
            }
            result.add(powerPlan);
        }
        return result;
    }
}
