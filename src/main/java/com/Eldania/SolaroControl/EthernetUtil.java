/*
 * Static helpers for eth0 that read the current state by running shell commands (ifconfig, ip
 * route, getprop, cat) and parsing their output. They apply settings through hidden Android
 * networking classes reached by reflection. The static path builds a StaticIpConfiguration, wraps
 * it in an IpConfiguration, stores the values in Settings.Global, hands the configuration to
 * EthernetManager.setConfiguration and finally writes a binary ipconfig.txt. The file writers call
 * accessConfigFile first so the app can open the files. The only shared state is the immutable
 * IPv4 pattern.
 */
package com.Eldania.SolaroControl;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class EthernetUtil {

    private static final String TAG = "EthernetUtil";
    private static final Pattern IPV4_PATTERN = Pattern
            .compile("^(" + "([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}" + "([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$");

    /**
     * Takes eth0 down and back up in a single su shell so the && runs in that shell, then blocks
     * until it exits. It returns true whenever the process finishes, whatever its exit status, and
     * false if the command cannot be started or the wait is interrupted.
     */
    public static boolean resetNet()
    {
        Process process = null;
        String[] cmd = {"su", "-c", "ifconfig eth0 down && ifconfig eth0 up"};
        try {
            process = Runtime.getRuntime().exec(cmd);
            if (process == null) {
                Log.d(TAG, "ResetNet: Eth exec cmd error.");
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        try {
            process.waitFor();
            Log.d(TAG, "resetNet: Eth waitfor");
            return true;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Runtime.exec with a single string splits on whitespace and uses no shell, so quoting, pipes
     * and && are not interpreted. It returns true once the process ends, regardless of its exit
     * code, and never reads the process output.
     */
    public static boolean runCommand(String cmd) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(cmd);
            if (process == null) {
                Log.d(TAG, "runCommand error: " + cmd);
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        try {
            process.waitFor();
            return true;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 判断输入是否为ipv4地址的方法
     *
     * @param input 需要判断的ip地址
     * @return 是否符合ipv4条件
     */
    public static boolean isIPv4Address(String input) {
        // Pattern.matcher throws on a null input, so callers must pass a string.
        return IPV4_PATTERN.matcher(input).matches();
    }

    /**
     * 获取ip地址 并且返回IPv4
     */
    public static InetAddress getLocalIPAddress() {
        Enumeration<NetworkInterface> enumeration = null;
        try {
            enumeration = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        if (enumeration == null) {
            return null;
        }
        while (enumeration.hasMoreElements()) {
            NetworkInterface nif = enumeration.nextElement();
            Enumeration<InetAddress> inetAddresses = nif.getInetAddresses();
            if (inetAddresses == null) {
                continue;
            }
            while (inetAddresses.hasMoreElements()) {
                InetAddress in = inetAddresses.nextElement();
                if (!in.isLoopbackAddress() && isIPv4Address(in.getHostAddress())) {
                    return in;
                }
            }
        }
        return null;
    }

    /**
     * Asks ConnectivityManager for the active network's link addresses and returns the first IPv4
     * one as text. Any exception along the chain, such as no active network, is logged and gives
     * "".
     */
    public static String getIpAddress(Context context) {
        try {
            ConnectivityManager cmgr =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network activeNetwork = cmgr.getActiveNetwork();
            LinkProperties link = cmgr.getLinkProperties(activeNetwork);
            List<LinkAddress> addresses = link.getLinkAddresses();
            for (LinkAddress addr : addresses) {
                InetAddress inetAddr = addr.getAddress();
                if (inetAddr instanceof Inet4Address) {
                    return inetAddr.getHostAddress();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getIpAddress error" + e.getMessage(), e);
        }
        return "";
    }

    public static String getNetmask() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("ifconfig eth0");
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while (true) {
                String line = in.readLine();
                if (line == null) {
                    break;
                } else if (line.matches("\\s*|\\t|\\r|\\n")) {
                    return " ";
                }
                line = line.trim();
                // The line is trimmed first, the Bcast part is optional, and the fields must be
                // separated by exactly two spaces for the later split to work.
                if (line.matches("inet addr:(\\d{1,3}\\.){3}\\d{1,3}" +
                        "( ){2}(Bcast:(\\d{1,3}\\.){3}\\d{1,3}( ){2}){0,1}" +
                        "Mask:(\\d{1,3}\\.){3}\\d{1,3}")) {
                    // If no line matches, the loop ends at end of output and "" is returned.
                    String[] ipStr = line.split("( ){2}");
                    for (String i1 : ipStr) {
                        if (i1.length() == 0)
                            continue;
                        String[] ipStr2 = i1.split(":");
                        if (ipStr2[0].startsWith("Mask")) {
                            return ipStr2[1];
                        }
                    }
                }
            }
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            if (process != null) process.destroy();
        }
    }

    public static String getGateway() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("ip route list table 0");
            final BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            final BufferedReader inReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = inReader.readLine();
            // the gateway is the third field of the first route line; no route gives no gateway
            if (line == null) return "";
            return line.split("\\s+")[2];
        } catch (IOException e) {
            e.printStackTrace();
            return " ";
        } finally {
            if (process != null) process.destroy();
        }
    }

    /**
     * Returns the first output line of getprop for net.dns1. An I/O failure gives null, and so
     * does output with no lines at all.
     */
    public static String getDns1() {
        BufferedReader bufferedReader = null;
        Process process = null;

        try {
            process = Runtime.getRuntime().exec("getprop net.dns1");
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            return bufferedReader.readLine();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (bufferedReader != null) bufferedReader.close();
            } catch (IOException e) {
            }
            if (process != null) process.destroy();
        }
    }

    /**
     * Same as getDns1 but for the net.dns2 property.
     */
    public static String getDns2() {
        BufferedReader bufferedReader = null;
        Process process = null;

        try {
            process = Runtime.getRuntime().exec("getprop net.dns2");
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            return bufferedReader.readLine();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (bufferedReader != null) bufferedReader.close();
            } catch (IOException e) {
            }
            if (process != null) process.destroy();
        }
    }

    /**
     * Reads the eth0 hardware address from sysfs through su and returns the first line, or null on
     * I/O failure or empty output.
     */
    public static String getMAC() {
        BufferedReader bufferedReader = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("su -c cat /sys/class/net/eth0/address");
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            return bufferedReader.readLine();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (bufferedReader != null) bufferedReader.close();
            } catch (IOException e) {
            }
            if (process != null) process.destroy();
        }
    }

    /**
     * Bounces eth0 first, then reads Context.ETHERNET_SERVICE and loads EthernetManager by
     * reflection. It applies an IpConfiguration set to DHCP with no proxy. Unlike the static path
     * it writes neither Settings.Global nor the ipconfig file. Any missing class, field or method
     * is caught and gives false.
     */
    public static boolean setDynamicIp(Context context) {
        try {
            resetNet();
            Field ethernetServiceField = Context.class.getField("ETHERNET_SERVICE");
            String ethernetService = (String) ethernetServiceField.get(null);
            Class ethernetManagerClass = Class.forName("android.net.EthernetManager");
            Object ethernetManager = context.getSystemService(ethernetService);

            Class ipConfiguration = Class.forName("android.net.IpConfiguration");
            Object ipConfigurationObj = ipConfiguration.newInstance();
            Map<String, Object> enumObjs = getIpConfigurationEnum(ipConfiguration);
            // Keys have the form "SimpleName.CONSTANT" as built by getIpConfigurationEnum; a
            // missing name yields null, which is then stored in the field.
            Object DHCP = enumObjs.get("IpAssignment.DHCP");
            Field ipAssignment = ipConfiguration.getField("ipAssignment");
            ipAssignment.set(ipConfigurationObj, DHCP);
            Object NONE = enumObjs.get("ProxySettings.NONE");
            Field proxySettings = ipConfiguration.getField("proxySettings");
            proxySettings.set(ipConfigurationObj, NONE);
            // The parameter type is the runtime class of the configuration object, so it must
            // equal the declared parameter of setConfiguration exactly.
            Method method = ethernetManagerClass.getDeclaredMethod("setConfiguration", ipConfigurationObj.getClass());
            method.invoke(ethernetManager, ipConfigurationObj);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds both configuration objects and looks up setConfiguration before anything is stored,
     * so bad addresses, an unparsable subnet or a missing method abort with false and change
     * nothing. It then saves to Settings.Global, applies the live configuration and writes the
     * file. The returned value reflects only the file write.
     */
    public static boolean setEthernetStaticIp(Context context, String ip, String subnet, String gateWay, String dns) {
        try {
            Field ethernetServiceField = Context.class.getField("ETHERNET_SERVICE");
            String ethernetService = (String) ethernetServiceField.get(null);
            Class ethernetManagerClass = Class.forName("android.net.EthernetManager");
            Object ethernetManager = context.getSystemService(ethernetService);

            Object staticIpConfiguration = newStaticIpConfiguration(ip, gateWay, subnet, dns);
            Object ipConfigurationObj = newIpConfiguration(staticIpConfiguration);
            Method method = ethernetManagerClass.getDeclaredMethod("setConfiguration", ipConfigurationObj.getClass());
            saveIpSettings(context, ip, subnet, gateWay, dns);
            method.invoke(ethernetManager, ipConfigurationObj);
            return saveNetConfig(ip, subnet, gateWay, dns);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes only the ipconfig file; neither the live configuration nor Settings.Global is
     * changed.
     */
    public static boolean setEthernetStaticIp2(Context context, String ip, String subnet, String gateWay, String dns) {
        try {
            return saveNetConfig(ip, subnet, gateWay, dns);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Takes the gateway before the subnet, unlike the public setters, so callers must keep this
     * argument order. InetAddress.getByName also accepts host names and may resolve them.
     */
    private static Object newStaticIpConfiguration(String ip, String gateWay, String subnet, String dns) throws Exception {
        Class staticIpConfigurationClass = Class.forName("android.net.StaticIpConfiguration");
        Object instance = staticIpConfigurationClass.newInstance();
        Field ipAddress = staticIpConfigurationClass.getField("ipAddress");
        Field gatewayObj = staticIpConfigurationClass.getField("gateway");
        Field dnsServers = staticIpConfigurationClass.getField("dnsServers");
        ipAddress.set(instance, newLinkAddress(ip, subnet));
        gatewayObj.set(instance, InetAddress.getByName(gateWay));
        // Appends to the list already held by the new instance rather than replacing it; the cast
        // fails if that field does not hold an ArrayList.
        ArrayList<InetAddress> li = (ArrayList<InetAddress>) dnsServers.get(instance);
        li.add(InetAddress.getByName(dns));
        return instance;
    }

    private static Object newLinkAddress(String ip, String subnet) throws Exception {
        Class linkAddressClass = Class.forName("android.net.LinkAddress");
        Constructor ctor = linkAddressClass.getDeclaredConstructor(InetAddress.class, int.class);
        return ctor.newInstance(InetAddress.getByName(ip), getPrefixLength(subnet));

    }

    /**
     * Produces an IpConfiguration carrying the given static settings, with assignment STATIC and
     * proxy NONE.
     */
    private static Object newIpConfiguration(Object staticIpConfiguration) throws Exception {
        Class ipConfigurationClass = Class.forName("android.net.IpConfiguration");
        Object ipConfigurationObj = ipConfigurationClass.newInstance();
        Field staticConfiguration = ipConfigurationClass.getField("staticIpConfiguration");
        staticConfiguration.set(ipConfigurationObj, staticIpConfiguration);
        Map<String, Object> enumObjs = getIpConfigurationEnum(ipConfigurationClass);
        Object mIpAssignment = enumObjs.get("IpAssignment.STATIC");
        Field ipAssignment = ipConfigurationClass.getField("ipAssignment");
        ipAssignment.set(ipConfigurationObj, mIpAssignment);
        Object mProxySettings = enumObjs.get("ProxySettings.NONE");
        Field proxySettings = ipConfigurationClass.getField("proxySettings");
        proxySettings.set(ipConfigurationObj, mProxySettings);
        return ipConfigurationObj;
    }

    /**
     * Collects the constants of every nested enum under keys like "IpAssignment.STATIC". Nested
     * classes that are not enums return null from getEnumConstants and are skipped.
     */
    private static Map<String, Object> getIpConfigurationEnum(Class ipConfigurationClass) {
        Map<String, Object> enums = new HashMap<>();
        Class[] classes = ipConfigurationClass.getDeclaredClasses();
        for (Class clz : classes) {
            Object[] enumArray = clz.getEnumConstants();
            if (enumArray != null) {
                for (Object e : enumArray) {
                    String name = clz.getSimpleName() + "." + e.toString();
                    enums.put(name, e);
                }
            }
        }
        return enums;
    }

    private static int getPrefixLength(String subnet) {
        int prefixLength = 0;
        String[] ipParts = subnet.split("\\.");
        for (String ipPart : ipParts) {
            prefixLength += Integer.bitCount(Integer.parseInt(ipPart));
        }
        return prefixLength;
    }

    /**
     * Each chmod runs through su as its own runCommand call, because that method has no shell to
     * chain commands. The results are not checked, so a failed chmod surfaces only when the file
     * is opened.
     */
    public static void accessConfigFile() {
        runCommand("su -c chmod 777 /data/misc");
        runCommand("su -c chmod 777 /data/misc/ethernet");
        runCommand("su -c chmod 666 /data/misc/ethernet/ipconfig.txt");
        runCommand("su -c chmod 666 /data/misc/ethernet/eth.conf");
    }

    /**
     * Writing Settings.Global needs the WRITE_SECURE_SETTINGS permission; without it a
     * SecurityException reaches the caller's catch, and setEthernetStaticIp returns false.
     */
    private static void saveIpSettings(Context context, String ip, String subnet, String gateWay, String dns) {
        ContentResolver contentResolver = context.getContentResolver();
        Settings.Global.putString(contentResolver, "ethernet_static_ip", ip);
        Settings.Global.putString(contentResolver, "ethernet_static_mask", subnet);
        Settings.Global.putString(contentResolver, "ethernet_static_gateway", gateWay);
        Settings.Global.putString(contentResolver, "ethernet_static_dns1", dns);
    }

    private static boolean saveNetConfig(String ip, String subnet, String gateway, String dns) {
        try {
            accessConfigFile();

            String filePath = Environment.getDataDirectory() + "/misc/ethernet/ipconfig.txt";
            File file = new File(filePath);
            FileOutputStream out = new FileOutputStream(file);
            DataOutputStream outputStream = new DataOutputStream(out);
            outputStream.writeInt(2);
            outputStream.writeUTF("ipAssignment");
            outputStream.writeUTF("STATIC");
            outputStream.writeUTF("linkAddress");
            outputStream.writeUTF(ip);
            outputStream.writeInt(getPrefixLength(subnet));
            outputStream.writeUTF("gateway");
            // The gateway record holds two ints before the address text; their values are written
            // exactly as shown here.
            outputStream.writeInt(0);
            outputStream.writeInt(1);
            outputStream.writeUTF(gateway);
            outputStream.writeUTF("dns");
            outputStream.writeUTF(dns);
            outputStream.writeUTF("dns");
            outputStream.writeUTF("8.8.8.8");
            outputStream.writeUTF("proxySettings");
            outputStream.writeUTF("NONE");
            outputStream.writeUTF("id");
            outputStream.writeInt(0);
            outputStream.writeUTF("eos");
            outputStream.flush();
            outputStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
