package com.lanvolor.android.irene.power;

import com.lanvolor.android.irene.base.IreneManagerListener;

import java.util.ArrayList;

/**
 * Told when the power plans change and when the timers have been scheduled.
 */
public interface PowerManagerListener extends IreneManagerListener {
    default void onPowerPlanChanged(ArrayList<PowerPlan> plans) {
    }

    default void onScheduled() {
    }
}
