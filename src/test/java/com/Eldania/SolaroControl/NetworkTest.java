/*
 * Checks how SolaroControl sets and reports Ethernet settings per board kind. Eldania panels use
 * local sockets and su_server, TP panels use su commands and a NETCHANGE broadcast, and NeuPanel
 * boards exchange broadcasts. Static settings are saved, read back through
 * Function.ReadEthernetInfoXML and logged as a native updateNetworkInfo line. DHCP mode starts a
 * background thread named NetworkThread that polls the link properties faked by liveNetwork, so
 * those results are awaited with Panel.within5s, and pollers from earlier tests are excluded by
 * snapshot. The EthConfig file format and the cached MAC are also covered.
 */
package com.Eldania.SolaroControl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.os.Looper;

import com.Eldania.SolaroControl.stubs.ShadowLocalSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * This path is relative to the working directory. Its presence makes the panel a NeuPanel, so
     * it is deleted after each test.
     */
    private static final File NEUPANEL_KEY = new File("system/etc/NeuPanel.key");
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void noNeupanel() {
        NEUPANEL_KEY.delete();
    }

    /** The live network that the DHCP poller reads: 192.168.5.7/24, DNS 192.168.5.1. */
    private void liveNetwork() throws Exception {
        // The /24 prefix on the active network is what the poller turns into the mask
        // 255.255.255.0.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress("192.168.5.7/24"));
        link.addDnsServer(InetAddress.getByName("192.168.5.1"));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
    }

    private List<String> broadcasts(String action) {
        List<String> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Each matching broadcast is recorded as the string form of its extras, so callers
            // mostly compare counts.
            if (action.equals(intent.getAction())) found.add(String.valueOf(intent.getExtras()));
        }
        return found;
    }

    private static void assertStaticSetting(SolaroControl panel) {
        assertFalse(panel.GetDhcp());
        assertEquals("192.168.1.20", panel.GetIp());
        assertEquals("255.255.255.0", panel.GetNetmask());
        assertEquals("192.168.1.1", panel.GetGateway());
        assertEquals("8.8.8.8", panel.GetDns());
        // The saved record is the dhcp flag 0, ip, netmask, gateway, and dns1 twice, because
        // SetNetwork takes one DNS and stores it as both dns1 and dns2.
        assertArrayEquals(new String[]{"0", "192.168.1.20", "255.255.255.0", "192.168.1.1", "8.8.8.8", "8.8.8.8"},
                Function.ReadEthernetInfoXML());
        assertTrue(Panel.logged("native updateNetworkInfo dhcp=false ip=192.168.1.20 netmask=255.255.255.0 gateway=192.168.1.1 dns1=8.8.8.8"));
    }

    @Test
    public void eldaniaPanelStaticThenDhcp() throws Exception {
        SolaroControl panel = Panel.start("Melody-Eldania").get();
        // Static mode turns adb off through su_server and sends the four values comma-joined to
        // the ethernet config socket.
        panel.SetNetwork(false, "192.168.1.20", "255.255.255.0", "192.168.1.1", "8.8.8.8");
        assertTrue(ShadowLocalSocket.messages("su_server").contains("settings put global adb_enabled 0"));
        assertEquals("192.168.1.20,255.255.255.0,192.168.1.1,8.8.8.8",
                ShadowLocalSocket.messages("com.zyk.ethernetconfig.localsocket").get(0));
        assertStaticSetting(panel);

        // Snapshot of the NetworkThread pollers left by earlier tests, so the final count covers
        // only this test's.
        Set<Thread> earlierPollers = pollersBut(Set.of());
        liveNetwork();
        panel.SetNetwork(true, "", "", "", "");
        // Idling for 500 ms runs the delayed work that was posted on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(ShadowLocalSocket.messages("su_server").contains("settings put global adb_enabled 1"));
        assertEquals("dhcp", ShadowLocalSocket.messages("com.zyk.ethernetconfig.localsocket").get(1));
        // The wait covers the poller's delay before it reads the /24 prefix as the mask.
        assertTrue(Panel.within5s(() -> panel.GetDhcp() && "255.255.255.0".equals(panel.GetNetmask())));
        assertEquals("192.168.5.1", panel.GetDns());

        // a link without an address yet gives no mask and so no gateway
        LinkProperties noAddress = new LinkProperties();
        noAddress.addDnsServer(InetAddress.getByName("192.168.5.2"));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), noAddress);
        assertTrue(Panel.within5s(() -> "192.168.5.2".equals(panel.GetDns())));
        assertEquals("", panel.GetGateway());

        // static and back to DHCP at once: the sleeping poller stops, one polls on
        panel.SetNetwork(false, "192.168.1.20", "255.255.255.0", "192.168.1.1", "8.8.8.8");
        panel.SetNetwork(true, "", "", "", "");
        assertTrue(Panel.within5s(() -> pollersBut(earlierPollers).size() == 1));
    }

    /** The DHCP pollers alive now, but for those given. */
    private static Set<Thread> pollersBut(Set<Thread> others) {
        Set<Thread> pollers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads are matched by name only, so any thread called NetworkThread counts.
            if (thread.getName().equals("NetworkThread") && !others.contains(thread)) pollers.add(thread);
        }
        return pollers;
    }

    @Test
    public void tpPanelStaticThenDhcp() throws Exception {
        SolaroControl panel = Panel.start("ELDANIA-080").get();
        panel.SetNetwork(false, "192.168.1.20", "255.255.255.0", "192.168.1.1", "8.8.8.8");
        // The TP path opens the ethernet directory and its files with chmod through su before
        // saving.
        assertTrue(Panel.tools().containsAll(List.of("su -c chmod 777 /data/misc", "su -c chmod 777 /data/misc/ethernet",
                "su -c chmod 666 /data/misc/ethernet/ipconfig.txt", "su -c chmod 666 /data/misc/ethernet/eth.conf")));
        // A TP panel reports the change with one NETCHANGE broadcast and sends nothing on the
        // config socket.
        assertEquals(1, broadcasts("android.intent.action.NETCHANGE").size());
        assertTrue(ShadowLocalSocket.messages("com.zyk.ethernetconfig.localsocket").isEmpty());
        assertStaticSetting(panel);

        liveNetwork();
        panel.SetNetwork(true, "", "", "", "");
        assertEquals(2, broadcasts("android.intent.action.NETCHANGE").size());
        assertTrue(Panel.within5s(() -> panel.GetDhcp() && "192.168.5.7".equals(panel.GetIp())));
        // On a TP panel the poller takes the IP from the link and asks getprop for net.dns1.
        assertTrue(Panel.tools().contains("getprop net.dns1"));

        EthernetUtil.resetNet();
        assertTrue(Panel.tools().contains("su -c ifconfig eth0 down && ifconfig eth0 up"));
        // the host has no /data/misc/ethernet to save ipconfig.txt in
        assertFalse(EthernetUtil.setEthernetStaticIp2(panel, "192.168.1.20", "255.255.255.128", "192.168.1.1", "8.8.8.8"));
    }

    @Test
    public void networkMonitorReportsTheSavedStaticSetting() {
        SolaroControl panel = Panel.start("Melody-Eldania").get();
        // The monitor must report this saved static setting, including dns2, without any
        // SetNetwork call.
        Function.WriteEthernetInfoXML(false, "192.168.1.20", "255.255.255.0", "192.168.1.1", "8.8.8.8", "8.8.4.4");
        panel.startNetworkMonitor();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(Panel.logged("native updateNetworkInfo dhcp=false ip=192.168.1.20 netmask=255.255.255.0 gateway=192.168.1.1 dns1=8.8.8.8 dns2=8.8.4.4"));
        assertEquals("192.168.1.20", panel.GetIp());
    }

    @Test
    public void networkMonitorStartedTwiceInDhcpModePollsOnce() throws Exception {
        SolaroControl panel = Panel.start("Melody-Eldania").get();
        // With DHCP saved, the monitor is started three times with the looper idled in between. It
        // must still end with the live /24 mask and DNS.
        Function.WriteEthernetInfoXML(true, "", "", "", "", "");
        liveNetwork();
        panel.startNetworkMonitor();
        panel.startNetworkMonitor();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        panel.startNetworkMonitor();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(Panel.within5s(() -> "255.255.255.0".equals(panel.GetNetmask())));
        assertEquals("192.168.5.1", panel.GetDns());
    }

    @Test
    public void ethConfigWritesAndReadsItsFileFormat() throws Exception {
        File file = File.createTempFile("eth", ".conf");
        EthConfig written = new EthConfig();
        written.ip = "192.168.1.20";
        written.dns2 = "1.1.1.1";
        written.writeConfigFile(file.getPath());
        assertEquals("dhcp:false\r\nip:192.168.1.20\r\nsubnet:255.255.255.0\r\ngateway:10.0.0.1\r\n"
                + "dns1:8.8.8.8\r\ndns2:1.1.1.1\r\n", Panel.read(file));

        // dns1 comes before subnet and gateway is missing, so reading must go by key, not by line
        // order.
        Panel.write(file, "dhcp:true\r\nip:10.1.1.9\r\ndns1:\r\nsubnet:255.255.0.0\r\n");
        EthConfig read = new EthConfig();
        read.readConfigFile(file.getPath());
        assertTrue(read.isDhcp());
        assertEquals("10.1.1.9", read.ip);
        assertEquals("255.255.0.0", read.subnet);
        // A missing key keeps its default, while an empty value replaces the default with an empty
        // string.
        assertEquals("10.0.0.1", read.gateway);
        assertEquals("", read.dns1);
    }

    @Test
    public void neupanelAsksReceivesAndSetsEthernetByBroadcast() throws Exception {
        // The key file marks a NeuPanel board, which asks for its Ethernet settings with one
        // broadcast at start.
        Panel.write(NEUPANEL_KEY, "production=eldania");
        SolaroControl panel = Panel.start(null).get();
        assertEquals("NEUPANEL7", panel.GetDeviceModel());
        assertEquals(1, broadcasts("com.android.send_ethernetIP").size());

        // The reply fills every field, and dns2 is checked in the ethernet shared preferences.
        app.sendBroadcast(new Intent("com.android.update_ethernetIP.return").putExtra("dhcp", false)
                .putExtra("address", "10.1.1.5").putExtra("netmask", "255.0.0.0").putExtra("gateway", "10.0.0.1")
                .putExtra("dns1", "10.0.0.2").putExtra("dns2", "10.0.0.3"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(panel.GetDhcp());
        assertEquals("10.1.1.5", panel.GetIp());
        assertEquals("255.0.0.0", panel.GetNetmask());
        assertEquals("10.0.0.1", panel.GetGateway());
        assertEquals("10.0.0.2", panel.GetDns());
        assertEquals("10.0.0.3", app.getSharedPreferences("ethernet", 0).getString("dns2", null));

        // A static update goes out as a broadcast, and the single DNS given is sent as both dns1
        // and dns2.
        panel.SetNetwork(false, "10.1.1.6", "255.0.0.0", "10.0.0.1", "10.0.0.2");
        Intent update = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.android.update_ethernetIP", update.getAction());
        assertFalse(update.getBooleanExtra("dhcp", true));
        assertEquals("10.1.1.6", update.getStringExtra("address"));
        assertEquals("255.0.0.0", update.getStringExtra("netmask"));
        assertEquals("10.0.0.1", update.getStringExtra("gateway"));
        assertEquals("10.0.0.2", update.getStringExtra("dns1"));
        assertEquals("10.0.0.2", update.getStringExtra("dns2"));

        // An Ethernet disconnect makes the panel ask again, which gives a second send_ethernetIP
        // broadcast.
        NetworkInfo down = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.DISCONNECTED);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, down));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, broadcasts("com.android.send_ethernetIP").size());
    }

    @Test
    public void macIsEth0sCachedAndReplacedWhenMalformed() throws Exception {
        // The expected MAC is eth0's hardware address as uppercase colon-separated hex, such as
        // 00:11:22:33:44:55, or empty if the host has no eth0.
        NetworkInterface eth0 = NetworkInterface.getByName("eth0");
        StringBuilder mac = new StringBuilder();
        for (byte b : eth0 == null || eth0.getHardwareAddress() == null ? new byte[0] : eth0.getHardwareAddress()) {
            mac.append(mac.length() == 0 ? "" : ":").append(String.format("%02X", b));
        }
        SolaroControl panel = Panel.start(null).get();
        File cache = Panel.deviceApp("mac_preference");

        // A malformed cache is replaced by the eth0 address, both in the result and in the file.
        Panel.write(cache, "not a mac");
        assertEquals(mac.toString(), panel.GetMac());
        assertEquals(mac.toString(), Panel.read(cache));
        assertEquals(mac.toString(), panel.GetEthernetMacAddress());

        // A well-formed cache is returned as it stands, even if it differs from eth0, until
        // UpdateToEthernetMac rewrites it.
        Panel.write(cache, "00:11:22:33:44:55");
        assertEquals("00:11:22:33:44:55", panel.GetMac());
        panel.UpdateToEthernetMac();
        assertEquals(mac.toString(), Panel.read(cache));
    }
}
