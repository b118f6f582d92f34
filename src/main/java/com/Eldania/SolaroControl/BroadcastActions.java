/*
 * Holds intent action strings for the app; BootBroadcastReceiver compares incoming broadcasts
 * against action_boot, the system boot-completed action.
 */
package com.Eldania.SolaroControl;

public class BroadcastActions {

    public final static String UPDATE_ETHERNET_IP="com.android.update_ethernetIP";
    public final static String RECIVE_ETHERNET_IP="com.android.update_ethernetIP.return";
    public final static String GET_ETHERNET_IP="com.android.send_ethernetIP";

    public static final String NETWORK_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    public static String action_boot = "android.intent.action.BOOT_COMPLETED";

}
