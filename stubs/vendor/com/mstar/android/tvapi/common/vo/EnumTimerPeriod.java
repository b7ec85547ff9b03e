/*
 * Stand-in for the panel vendor's SDK (com.mstar.android.tvapi), which the panel supplies at run
 * time; it exists only so the app compiles and runs off the panel. It keeps no state. MstarTimer_v1
 * resolves the constants by name, so the names must stay as they are.
 */
package com.mstar.android.tvapi.common.vo;

public enum EnumTimerPeriod {
    EN_Timer_Off,
    EN_Timer_Once,
    EN_Timer_Everyday,
    EN_Timer_Mon2Fri,
    EN_Timer_Mon2Sat,
    EN_Timer_Sat2Sun,
    EN_Timer_Sun,
    EN_Timer_Num
}
