/*
 * Drives the TV power-on and power-off timers entirely by reflection, with no compile-time
 * reference to the vendor timer manager. The constructor resolves the manager class and its
 * singleton into two fields that every method shares. If that fails both stay null, and each
 * public method then fails inside its try block and returns false or null. Timer periods are
 * translated to and from vendor enum constant names through one static map. The on and off setters
 * mirror each other: enable, write the time, write the period, then read back the enabled flag.
 */
package com.lanvolor.android.irene.utils.ifp.timer;

import android.text.format.Time;

import com.lanvolor.android.irene.utils.report.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Implementation of System Timer for Mstar TV
 */
public class MstarTimer_v1 implements SystemTimer {
    public static final String TAG = MstarTimer_v1.class.getName();

    /**
     * Vendor timer manager class, resolved once in the constructor; null if that failed.
     */
    private Class<?> mClass;
    /**
     * Singleton returned by the vendor getInstance; the receiver for every reflective invoke
     * below.
     */
    private Object tvTimerManager;

    /**
     * Looks up the recordex timer period for an mstar period name
     */
    private TimerPeriod mstarTimerPeriodToRecordexTimerPeriod(String value) throws NoSuchElementException {
        // Reverse lookup by linear scan of the map values; for example, "EN_Timer_Sun" gives Sun.
        // No match throws NoSuchElementException, which the period getters catch and turn into
        // null.
        for (Map.Entry<TimerPeriod, String> entry: RecordexTimerPeriodToMstarTimerPeriod.entrySet()) {
            if (entry.getValue().equals(value))
                return entry.getKey();
        }
        throw new NoSuchElementException();
    }

    /**
     * Map from recordex timer period to mstar period identificator
     */
    private static final HashMap<TimerPeriod, String> RecordexTimerPeriodToMstarTimerPeriod = new HashMap<TimerPeriod, String>() {{
        // Values must equal the vendor enum constant names exactly, because the setters pass them
        // to Enum.valueOf and the getters compare them with the returned object's toString.
        put(TimerPeriod.Off, "EN_Timer_Off");
        put(TimerPeriod.Once, "EN_Timer_Once");
        put(TimerPeriod.Everyday, "EN_Timer_Everyday");
        put(TimerPeriod.Mon2Fri, "EN_Timer_Mon2Fri");
        put(TimerPeriod.Mon2Sat, "EN_Timer_Mon2Sat");
        put(TimerPeriod.Sat2Sun, "EN_Timer_Sat2Sun");
        put(TimerPeriod.Sun, "EN_Timer_Sun");
        put(TimerPeriod.Num, "EN_Timer_Num");
    }};

    public MstarTimer_v1() {

        try {
            mClass = Class.forName("com.mstar.android.tv.TvTimerManager");
            final Method method = mClass.getMethod("getInstance");
            // getInstance is static, so invoke ignores the receiver argument. A failure here is
            // only logged, which leaves both fields null.
            tvTimerManager = method.invoke(mClass);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public boolean isOnTimerEnabled() {
        try {
            final Method method = mClass.getMethod("isOnTimerEnable");
            // The returned Boolean is unboxed, so a null result throws and ends in the catch as
            // false.
            return (Boolean) method.invoke(tvTimerManager);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return false;
        }
    }

    @Override
    public boolean setOnTimerEnabled(boolean value) {
        Log.d(TAG, "setOnTimerEnable");

        try {
            // find method using reflection
            final Method method = mClass.getMethod("setOnTimerEnable", boolean.class);

            // call the method setOnTimerEnable with parameter value.
            return (Boolean) method.invoke(tvTimerManager, value);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return false;
        }
    }

    @Override
    public Date getTimerOn() {
        try {
            final Method method = mClass.getMethod("getTvOnTimer");
            Time time = (Time) method.invoke(tvTimerManager);
            Calendar calendar = Calendar.getInstance();
            // toMillis(true) ignores the Time's isDst flag and works daylight saving out itself;
            // the Calendar only rewraps the instant as a Date.
            calendar.setTimeInMillis(time.toMillis(true));
            return calendar.getTime();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return null;
        }
    }

    @Override
    public TimerPeriod getTimerOnPeriod() {
        try {
            final Method method = mClass.getMethod("getOnTimerPreiod");
            // The vendor enum's toString is matched against the map values. An unknown name or a
            // null return ends in the catch and gives null.
            return mstarTimerPeriodToRecordexTimerPeriod(method.invoke(tvTimerManager).toString());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return null;
        }
    }

    @Override
    public boolean setTimerOn(Date date, TimerPeriod period) {
        Log.d(TAG, "setTimerOn");

        try {
            if (date != null) {
                // Starting from the TV's current time object means fields not copied below, such
                // as its time zone, keep the TV's values.
                Time time = (Time) mClass.getMethod("getCurrentTvTime").invoke(tvTimerManager);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                time.year = calendar.get(Calendar.YEAR);
                // Calendar.MONTH and Time.month both count from 0, so March is 2 on both sides and
                // copies without adjustment.
                time.month = calendar.get(Calendar.MONTH);
                time.monthDay = calendar.get(Calendar.DAY_OF_MONTH);
                time.hour = calendar.get(Calendar.HOUR_OF_DAY);
                time.minute = calendar.get(Calendar.MINUTE);
                time.second = calendar.get(Calendar.SECOND);

                // The timer is enabled before the time is written, and if enabling fails nothing
                // else is written. A null date skips both steps and leaves only the period update.
                boolean success = setOnTimerEnabled(true);
                if (!success)
                    return false;

                final Method setTvOnTimerMethod = mClass.getMethod("setTvOnTimer", Time.class);
                success = (Boolean) setTvOnTimerMethod.invoke(tvTimerManager, time);

                if (!success)
                    return false;
            }

            Class clazz = Class.forName("com.mstar.android.tvapi.common.vo.EnumTimerPeriod");
            // The period is converted by constant name. A null period, or one missing from the
            // map, passes null to valueOf, which throws, so the method returns false.
            Enum valueEnum = Enum.valueOf(clazz, RecordexTimerPeriodToMstarTimerPeriod.get(period));
            // The lenient lookup lets a device without this method continue with only a warning.
            Method setTimerPeriodMethod = getMethod("setOnTimerPreiod", clazz);
            if (setTimerPeriodMethod != null)
                setTimerPeriodMethod.invoke(tvTimerManager, valueEnum);
            else
                Log.w(TAG, "No Such Method: setOnTimerPreiod");

            // The result is the enabled flag read back from the device; the outcome of the period
            // write is not checked.
            Method checkTimerOnMethod = mClass.getMethod("isOnTimerEnable");
            return (Boolean) checkTimerOnMethod.invoke(tvTimerManager);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        return false;
    }

    @Override
    public boolean resetTimerOn() {
        // Only the enabled flag is cleared; the time and period are not touched.
        return setOnTimerEnabled(false);
    }

    @Override
    public boolean isOffTimerEnabled() {
        try {
            Method method = mClass.getMethod("isOffTimerEnable");
            return (Boolean) method.invoke(tvTimerManager);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return false;
        }
    }

    @Override
    public boolean setOffTimerEnabled(boolean value) {
        Log.d(TAG, "setOffTimerEnabled");
        try {
            final Method method = mClass.getMethod("setOffTimerEnable", boolean.class);
            return (Boolean) method.invoke(tvTimerManager, value);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return false;
        }
    }

    @Override
    public Date getTimerOff() {
        try {
            Method method = mClass.getMethod("getTvOffTimer");
            Time time = (Time) method.invoke(tvTimerManager);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time.toMillis(true));

            return calendar.getTime();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return null;
        }
    }

    @Override
    public TimerPeriod getTimerOffPeriod() {
        try {
            final Method method = mClass.getMethod("getOffTimerPreiod");
            return mstarTimerPeriodToRecordexTimerPeriod(method.invoke(tvTimerManager).toString());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return null;
        }
    }

    @Override
    public boolean setTimerOff(Date date, TimerPeriod period) {
        Log.d(TAG, "setTimerOff");
        try {
            if (date != null) {
                Time time = (Time) mClass.getMethod("getCurrentTvTime").invoke(tvTimerManager);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                time.year = calendar.get(Calendar.YEAR);
                time.month = calendar.get(Calendar.MONTH);
                time.monthDay = calendar.get(Calendar.DAY_OF_MONTH);
                time.hour = calendar.get(Calendar.HOUR_OF_DAY);
                time.minute = calendar.get(Calendar.MINUTE);
                time.second = calendar.get(Calendar.SECOND);

                // Mirrors setTimerOn. A failed time write returns false from its own inner catch,
                // and the outer catch returns false without logging.
                boolean success = setOffTimerEnabled(true);
                if (!success)
                    return false;
                try {
                    Method setTvOffTimerMethod = mClass.getMethod("setTvOffTimer", Time.class);
                    success = (Boolean) setTvOffTimerMethod.invoke(tvTimerManager, time);
                } catch (Exception e) {
                    return false;
                }

                if (!success)
                    return false;
            }

            Class clazz = Class.forName("com.mstar.android.tvapi.common.vo.EnumTimerPeriod");
            Enum valueEnum = Enum.valueOf(clazz, RecordexTimerPeriodToMstarTimerPeriod.get(period));
            Method setTimerPeriodMethod = getMethod("setOffTimerPreiod", clazz);
            if (setTimerPeriodMethod != null)
                setTimerPeriodMethod.invoke(tvTimerManager, valueEnum);
            else
                Log.w(TAG, "No Such Method: setOffTimerPreiod");

            Method checkTimerOffMethod = mClass.getMethod("isOffTimerEnable");
            return (Boolean) checkTimerOffMethod.invoke(tvTimerManager);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean resetTimerOff() {
        // As with resetTimerOn, only the off-timer enabled flag is cleared.
        return setOffTimerEnabled(false);
    }

    /**
     * Returns null instead of throwing when the method is absent or access is denied, and logs a
     * warning. A null mClass still throws NullPointerException to the caller.
     */
    private Method getMethod(String name, Class<?>... partypes) {
        try {
            return mClass.getMethod(name, partypes);
        } catch (NoSuchMethodException e) {
            Log.w(TAG, e.toString());
        } catch (SecurityException e) {
            Log.w(TAG, e.toString());
        }

        return null;
    }

    // Searches the class hierarchy for the declared field and sets it
    private static boolean setProperty(Object object, String name, Object value) {
        // Walks from the runtime class up through its superclasses until one declares the field;
        // setAccessible lets private fields be written. Returns false if no class declares it, and
        // wraps any other failure, such as a value of the wrong type, in IllegalStateException.
        Class clazz = object.getClass();
        while (clazz != null) {
            try {
                Field field = clazz.getDeclaredField(name);
                field.setAccessible(true);
                field.set(object, value);
                return true;
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        return false;
    }

    // Searches the class hierarchy for the declared field and reads it
    private static <V> V getProperty(Object object, String name) {
        // Same hierarchy walk as setProperty. The value is cast unchecked to the caller's type, so
        // a mismatch surfaces only where the result is used. Returns null when no class declares
        // the field.
        Class clazz = object.getClass();
        while (clazz != null) {
            try {
                Field field = clazz.getDeclaredField(name);
                field.setAccessible(true);
                return (V) field.get(object);
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        return null;
    }

    private static <E extends Enum<?>> E[] getEnumValues(final Class<E> enumClass) throws NoSuchFieldException, IllegalAccessException {
        // Reads the enum class's static $VALUES array field, so get takes null as its receiver.
        // NoSuchFieldException propagates if the class has no such field.
        final Field valuesField = enumClass.getDeclaredField("$VALUES");


        // These lines print to standard output, not the app log.
        System.out.println(valuesField);
        System.out.println(Modifier.toString(valuesField.getModifiers()));

        valuesField.setAccessible(true);

        return (E[]) valuesField.get(null);
    }
}
