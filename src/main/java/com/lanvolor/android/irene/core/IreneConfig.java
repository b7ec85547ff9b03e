package com.lanvolor.android.irene.core;

/**
 * Fixed periods for the recurring exchanges with the server.
 */
public class IreneConfig {

    /**
     * The period of the sending device data to the server.
     */
    public final static int SEND_DEVICE_DATA_PERIOD = 600;

    /**
     * The period of the sending statistical data to the server.
     */
    public final static int SEND_STATISTICAL_DATA_PERIOD = 600;

    /**
     * The period of the auto synchronizing device setting with the server.
     */
    public final static int SYNC_SETTING_PERIOD = 300;

    /**
     * The period of the requesting tickets data from the server.
     */
    public final static int REQUEST_TICKETS_DATA_PERIOD = 1200;
}
