/*
 * Reads and sets the device's Ethernet configuration and reports changes to a NetworkMonitor.
 * Queries for address, MAC, mask, gateway and DNS come from Java network interfaces,
 * ConnectivityManager link properties or the output of the getprop command. When the china panel
 * flag is set, most of them come from EthernetUtil instead. setNetworkInfo applies DHCP or static
 * settings, either by writing EthConfig to a file and broadcasting NETCHANGE or through Function,
 * and then saves them through Function. In DHCP mode a NetworkThread polls the values, compares
 * them with the m-prefixed fields and notifies the monitor when they differ; readEthernetInfo
 * restores the saved mode 500 ms after construction or StartMonitor.
 */
package com.Eldania.SolaroControl;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class NetworkUtils {
    private Context mcontext = null;
    private boolean meldaniaHWPanel = false;
    private boolean mchinaHWPanel = false;
    /**
     * True while DHCP mode is in effect; NetworkThread loops only while it stays true, so setting
     * it false ends polling.
     */
    private boolean mdhcp = false;
    /**
     * Last applied or polled values; the poller compares fresh readings against these and notifies
     * only on a difference.
     */
    private String mip = "127.0.0.1";
    private String mnetmask = "0.0.0.0";
    private String mgateway = "0.0.0.0";
    private String mdns1 = "0.0.0.0" ;
    private String mdns2 = "0.0.0.0" ;
    private  NetworkMonitor mnetworkMonitor = null;
    private NetworkThread networkThread = null;
    /**
     * Both this and mEthConfig are created only when the china panel flag is set, and
     * setNetworkInfo touches them only on that path.
     */
    private  Intent mNetChangeIntent;
    private EthConfig mEthConfig;
    private static final String NETCHANGE = "android.intent.action.NETCHANGE"; //ethernet changed action
    private static final String CONFIGFILE = "/data/misc/ethernet/eth.conf";
    private static final String WLAN = "wlan0";
    /**
     * Keys as they appear in getprop output, brackets included, because getPropInfo parses that
     * output with Properties, which splits "[key]: [value]" at the colon.
     */
    private static final String WLAN_GATEWAY = "[dhcp.wlan0.gateway]";
    private static final String WLAN_MASK = "[dhcp.wlan0.mask]";
    private static final String DNS1  =  "[net.dns1]";
    private static final String DNS2  =  "[net.dns2]";
    private static final String ETHERNET = "eth0";
    private static final String ETHERNET_GATEWAY = "[dhcp.eth0.gateway]";
    private static final String ETHERNET_MASK = "[dhcp.eth0.mask]";

    /**
     * Receives the whole configuration each time stored static settings are loaded or the DHCP
     * poller sees a change.
     */
    public interface NetworkMonitor{
        void  ChangeNetwork_Notification(boolean boolDHCP, String ip, String netmask, String gateway, String dns1, String dns2);
    }

    /**
     * The Handler binds to the calling thread's Looper, so this must run on a thread that has one;
     * readEthernetInfo then runs there 500 ms later, and only when a monitor was given.
     */
    NetworkUtils(Context context, NetworkMonitor nMonitor, boolean eldaniaHWPanel, boolean chinaHWPanel){
        mcontext = context;
        mnetworkMonitor = nMonitor;
        meldaniaHWPanel = eldaniaHWPanel;
        mchinaHWPanel = chinaHWPanel;

        if(mchinaHWPanel) {
            mEthConfig = new EthConfig();
            mNetChangeIntent = new Intent(NETCHANGE);
        }


        if (mnetworkMonitor != null) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    readEthernetInfo();
                }
            }, 500);
        }
    }

    /**
     * Returns false when there is no active network, otherwise that network's isAvailable result.
     */
    public static boolean isNetworkAvailable(Context context){
        boolean ret = false;
        ConnectivityManager connectMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo =connectMgr.getActiveNetworkInfo();
        if (networkInfo != null){
            ret = networkInfo.isAvailable();
        }
        return ret;
    }

    /**
     * China panels ask EthernetUtil; all others take the first non-loopback IPv4 address from the
     * interface scan.
     */
    public String getLocalIPv4() {
        if (mchinaHWPanel) return EthernetUtil.getIpAddress(mcontext);
        return  getLocalIp(true);
    }

    public static String getLocalIPv6() {
        return  getLocalIp(false);
    }

    /* checkV4 == true  IPv4, else IPv6 */
    private static String getLocalIp( boolean checkV4) {
        // Returns the first non-loopback address of the requested family in interface enumeration
        // order, upper-cased. IPv6 results lose their scope suffix, e.g. fe80::1%wlan0 becomes
        // FE80::1. An empty string means none was found or enumeration threw.
        boolean isIPV4 = false;
        String tmp = "";
        try {
            for (Enumeration<NetworkInterface> nLI = NetworkInterface.getNetworkInterfaces(); nLI.hasMoreElements();) {
                NetworkInterface ni = nLI.nextElement();
                for (Enumeration<InetAddress> enumIp = ni.getInetAddresses(); enumIp.hasMoreElements();) {
                    InetAddress iaddress = enumIp.nextElement();
                    if (!iaddress.isLoopbackAddress()) {
                        tmp = iaddress.getHostAddress().toUpperCase();
                        isIPV4 = iaddress instanceof Inet4Address;
                        if (checkV4) {
                            if (isIPV4) return tmp;
                        } else {
                            if (!isIPV4) {
                                int  index = tmp.indexOf('%');  // strip the scope id
                                if(index >= 0) return  tmp.substring(0, index);
                                else return tmp;
                            }
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return "";
    }

    public String getWlanMacAddress() {
        return getMacAddress(WLAN);
    }

    public String getEthernetMacAddress() {
        return getMacAddress(ETHERNET);
    }
    /**
     * On an Eldania panel without the china flag on API 30 or later, the interface argument is not
     * used and the eth0 sysfs address file is read. Only its first 17 characters are kept, the
     * length of six hex pairs with colons such as 00:11:22:33:44:55, so the trailing newline is
     * dropped.
     */
    private String getMacAddress(String inf) {
        if(meldaniaHWPanel && !mchinaHWPanel && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                return Function.loadFileAsString("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        } else {
            try {
                // Interfaces are matched by name, case-insensitively, and a null inf takes the
                // first interface. The first match returns even when it has no hardware address.
                List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface nif : networkInterfaces) {
                    if (inf != null && !nif.getName().equalsIgnoreCase(inf))
                        continue;
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return "";
                    }

                    StringBuilder res1 = new StringBuilder();
                    for (int i = 0; i < macBytes.length; i++) {
                        // %02X formats a negative byte as its unsigned value, so byte -1 becomes
                        // FF, and each pair gets a trailing colon.
                        res1.append(String.format("%02X:", macBytes[i]));
                    }

                    if (res1.length() > 0) {
                        // Drops the last colon; the length check covers a zero-length address,
                        // which gives "".
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    return res1.toString();
                }
            } catch (SocketException ex) {
                ex.printStackTrace();
            }
        }
        return "";
    }

    /**
     * China panels ask EthernetUtil; otherwise this is the first DNS server of the active
     * network's link properties, or "" when there is no active network or no server.
     */
    public String getDNS1() {
        if (mchinaHWPanel) return EthernetUtil.getDns1();
        ConnectivityManager manager = (ConnectivityManager) mcontext.getSystemService(Context.CONNECTIVITY_SERVICE);
        String dns1 = "";
        if (manager.getActiveNetwork() != null){
            LinkProperties properties = manager.getLinkProperties(manager.getActiveNetwork());
            List<InetAddress> inetAddresses = properties.getDnsServers();
            if (inetAddresses !=null && inetAddresses.size() > 0)
                dns1 = inetAddresses.get(0).getHostAddress();
        }
        return dns1;
    }

    /**
     * Unlike getDNS1, this reads the net.dns2 system property through getprop rather than the link
     * properties.
     */
    public String getDNS2() {
        if (mchinaHWPanel) return EthernetUtil.getDns2();
        return getPropInfo(DNS2);
    }

    public String getEthernetGateway() {
        if (mchinaHWPanel) return EthernetUtil.getGateway();
        else return calcSubnetAddress(getLocalIPv4(), getEthernetMask());
    }

    public static String getWlanGateway() {
        return getPropInfo(WLAN_GATEWAY);
    }

    /**
     * Uses the first site-local address of the active network (10/8, 172.16/12 or 192.168/16) and
     * converts its prefix length. Returns "" when there is no active network or no such address.
     */
    public String getEthernetMask(){
        if (mchinaHWPanel) return EthernetUtil.getNetmask();
        String netmask = "";
        ConnectivityManager manager = (ConnectivityManager) mcontext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager.getActiveNetwork() != null){
            LinkProperties properties = manager.getLinkProperties(manager.getActiveNetwork());
            List<LinkAddress> linkAddresses = properties.getLinkAddresses();
            if (linkAddresses !=null && linkAddresses.size() > 0){
                for (int i = 0; i< linkAddresses.size(); i++){
                    if (linkAddresses.get(i).getAddress().isSiteLocalAddress()){
                        netmask = calcMaskByPrefixLength(linkAddresses.get(i).getPrefixLength());
                        break;
                    }
                }
            }

        }
        return netmask;
    }

    public static String getWlanMask() {
        return getPropInfo(WLAN_MASK);
    }

    private static String getPropInfo(String prop) {
        String value = "";
        try {
            Process process = Runtime.getRuntime().exec("getprop");
            Properties properties = new Properties();
            properties.load(process.getInputStream());
            // The process is destroyed only after load has read its output to the end.
            process.destroy();
            value = properties.getProperty(prop, "");
            if(!TextUtils.isEmpty(value) && !value.isEmpty() && (value.length() > 6)) value = value.substring(1, value.length()-1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Builds a dotted mask from a prefix length; e.g. 24 shifts 0xffffffff left by 8 to
     * 0xFFFFFF00, giving 255.255.255.0. Java uses only the low five bits of an int shift count, so
     * a prefix of 0 shifts by 0 and gives 255.255.255.255.
     */
    private static String calcMaskByPrefixLength(int length) {
        int mask = 0xffffffff << (32 - length);
        int partsNum = 4;
        int bitsOfPart = 8;
        int maskParts[] = new int[partsNum];
        int selector = 0x000000ff;

        for (int i = 0; i < maskParts.length; i++){
            int pos = maskParts.length - 1 - i;
            // i = 0 takes the lowest byte and stores it last, so the most significant byte ends up
            // first; the & 0xff drops the sign bits that >> copies in.
            maskParts[pos] = (mask >> (i * bitsOfPart)) & selector;
        }

        String result = "";
        result = result + maskParts[0];
        for (int i = 1; i < maskParts.length; i++){
            result = result + "." + maskParts[i];
        }
        return result;
    }

    private static String calcSubnetAddress(String ipAddr, String mask) {
        String result = "";
        // An empty address or mask would resolve to the loopback address: no gateway then.
        if (ipAddr.isEmpty() || mask.isEmpty()) return result;
        try {
            // Both strings are address literals here; any parse or array failure is caught below
            // and leaves the result "".
            InetAddress ip = InetAddress.getByName(ipAddr);
            InetAddress ma = InetAddress.getByName(mask);
            byte[] ipArray = ip.getAddress();
            byte[] maArray = ma.getAddress();

            int[] subArray = new int[ipArray.length];
            for (int i = 0; i < subArray.length; i++){
                // Each byte is sign-extended when promoted to int, and the & 0xFF brings it back
                // to 0 to 255.
                subArray[i] = ipArray[i] & maArray[i] & 0x000000FF;
            }

            if (subArray[subArray.length - 1] == 0){
                subArray[ipArray.length - 1] = 1;
            }

            result = result + subArray[0];
            for (int i = 1; i < subArray.length; i++){
                result = result + "." + subArray[i];
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A monitor given to the constructor is kept, and nMonitor is used only if none was set. The
     * delayed read then runs on the calling thread's Looper, as in the constructor.
     */
    public void StartMonitor(NetworkMonitor nMonitor){
        if (mnetworkMonitor == null) mnetworkMonitor = nMonitor;
        if (mnetworkMonitor != null) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    readEthernetInfo();
                }
            }, 500);
        }
    }

    /**
     * Interrupts any poller when the garbage collector finalizes this object.
     */
    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        destroyNetworkThread();
    }

    /**
     * Order matters: the old poller is stopped, mdhcp is updated, the settings are applied, a new
     * poller starts in DHCP mode, and the values are saved. A repeated DHCP request returns early
     * and leaves the running poller alone.
     */
    public void setNetworkInfo(boolean dhcp, String ip, String netmask, String gateway, String dns1, String dns2) {

        if (dhcp && mdhcp) {
            // already in dhcp mode
            return;
        }

        // A Thread object cannot be started twice, so the old one is dropped here and a new one is
        // built below.
        destroyNetworkThread();

        mdhcp = dhcp;
        if (dhcp == true) {
            if (mchinaHWPanel)
            {
                // On this path only the dhcp flag changes; the other EthConfig fields keep
                // whatever they last held when the file is written.
                mEthConfig.dhcp = true;
                try {
                    mEthConfig.writeConfigFile(CONFIGFILE);
                    mcontext.sendBroadcast(mNetChangeIntent);
                }catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else Function.EthernetDHCP();

            if(networkThread == null) networkThread = new NetworkThread("NetworkThread");
            // Polls every second for 30 rounds, after which run drops the interval to 60 s.
            this.networkThread.SleepTime = 1000;
            this.networkThread.count = 0;
            this.networkThread.start();
        }
        else {
            if(mchinaHWPanel)
            {
                try {
                    mEthConfig.dhcp = false;
                    mEthConfig.ip =  ip;
                    mEthConfig.subnet =  netmask;
                    mEthConfig.gateway =  gateway;
                    mEthConfig.dns1 =  dns1;
                    mEthConfig.dns2 =  dns2;
                    mEthConfig.writeConfigFile(CONFIGFILE);
                    mcontext.sendBroadcast(mNetChangeIntent);
                }catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else  Function.EthernetStaticIP(ip,netmask,gateway,dns1);
            // Only static settings are stored in the fields; in DHCP mode they keep their old
            // values until the poller reads different ones.
            mip = ip;
            mnetmask = netmask;
            mgateway = gateway;
            mdns1 = dns1;
            mdns2 = dns2;
        }
        // Saved in both modes; readEthernetInfo restores mode and values from this store.
        saveEthernetInfo(dhcp, ip, netmask, gateway, dns1, dns2);
    }


    private  void saveEthernetInfo(boolean dhcp, String ip, String netmask, String gateway, String dns1, String dns2) {
        Function.WriteEthernetInfoXML(dhcp, ip, netmask, gateway, dns1, dns2);
    }

    /**
     * Called only where mnetworkMonitor is non-null, which the static branch relies on. In DHCP
     * mode nothing is sent at once, and the poller reports the first reading that differs from the
     * fields.
     */
    private  void readEthernetInfo () {
        //  mdhcp, mip, mnetmask, mgateway, mdns1, mdns2
        String[] setting = Function.ReadEthernetInfoXML();  // setting[] = dhcp, ip, netmask, gateway, dns1, dns2

        // Any stored mode other than "0" counts as DHCP.
        mdhcp = setting[0].equals("0") ? false: true;
        if (!mdhcp){
            mip = setting[1];
            mnetmask = setting[2];
            mgateway = setting[3];
            mdns1 = setting[4];
            mdns2 = setting[5];
            mnetworkMonitor.ChangeNetwork_Notification(mdhcp, mip, mnetmask, mgateway, mdns1, mdns2);
        }
        else {
            // A running poller is reused with fast polling restarted: a Thread cannot start twice.
            if(networkThread == null || !networkThread.isAlive()) networkThread = new NetworkThread("NetworkThread");
            networkThread.SleepTime = 1000;
            networkThread.count = 0;
            if(!networkThread.isAlive()) networkThread.start();
        }
    }

    /**
     * An interrupt ends run, either through sleep throwing or through the isInterrupted check
     * after it. The field is cleared in finally, so the next start builds a fresh thread.
     */
    private void destroyNetworkThread() {
        try{
            if (networkThread != null ) {
                // A thread in sleep() is TIMED_WAITING, not RUNNABLE, and is interrupted at once.
                if (Thread.State.RUNNABLE == networkThread.getState()){
                    try {
                        // This pauses the calling thread for 500 ms, not networkThread.
                        Thread.sleep(500);
                        networkThread.interrupt();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    networkThread.interrupt();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally {
            networkThread = null;
        }
    }

    /**
     * Inner class, so it reads mdhcp and reads and writes the m-prefixed value fields of the
     * enclosing NetworkUtils directly.
     */
    public class NetworkThread extends Thread {
        /**
         * Default interval in milliseconds; each place that starts the thread first sets it to
         * 1000.
         */
        public long SleepTime = 60000;
        public int count = 0;

        NetworkThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            // An interrupt during sleep is set again, so the check below ends the loop.
            while (mdhcp == true) {
                try {
                    sleep(SleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    interrupt();
                }
                // Checked again after waking, because setNetworkInfo or destroyNetworkThread may
                // have changed mode or interrupted during the sleep.
                if (mdhcp == true && !isInterrupted()) {
                    count ++;
                    String ip = getLocalIPv4();
                    String netmask = getEthernetMask();
                    String gateway = getEthernetGateway();
                    String dns1 = getDNS1();
                    String dns2 = getDNS2();
                    // Only ip, netmask, gateway and dns1 are compared, and an empty reading alone
                    // never counts as a change. dns2 is stored when another value changes but
                    // never triggers a notification.
                    if ((!ip.isEmpty() && !ip.equals(mip)) ||
                            (!netmask.isEmpty() && !netmask.equals(mnetmask)) ||
                            (!gateway.isEmpty() && !gateway.equals(mgateway)) ||
                            (!dns1.isEmpty() && !dns1.equals(mdns1))) {
                        mip = ip;
                        mnetmask = netmask;
                        mgateway = gateway;
                        mdns1 = dns1;
                        mdns2 = dns2;
                        if (mnetworkMonitor != null)
                            mnetworkMonitor.ChangeNetwork_Notification(mdhcp, mip, mnetmask, mgateway, mdns1, mdns2);
                    }
                    // After 30 fast polls, about 30 seconds, the interval becomes 60 s; count
                    // keeps cycling, so this is set again every 30 polls.
                    if (count >= 30){
                        SleepTime = 60000;
                        count = 0;
                    }
                }else break;
            }
        }
    }

}
