/*
 * Drives SolaroControl activities on shadowed boards through Robolectric and checks device
 * identity, screen timeouts, wake-up, reboot, firmware install, boot-app choice, brightness,
 * orientation and user-data clearing. Panel.start sets the board and then empties the tools log
 * and the recorded socket messages, so Panel.tools, Panel.commands and ShadowLocalSocket.messages
 * show only what the latest start and later calls produced. In these tests ELDANIA-080 behaves as
 * a TP panel, Melody-Eldania talks over local sockets, and generic or null is neither. Results are
 * read back from system settings, shared preferences, files under EldaniaDeviceApp and the
 * EldaniaLog tag.
 */
package com.Eldania.SolaroControl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;

import com.Eldania.SolaroControl.DeviceInfo.DEVICEMODEL;
import com.Eldania.SolaroControl.stubs.ShadowLocalSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    /**
     * Reads the screen-off timeout in milliseconds, or -1 when the setting is absent, so a test
     * can tell whether the panel wrote it.
     */
    private static int screenOffTimeout(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
    }

    @Test
    public void identityOfTpAndEldaniaPanels() throws Exception {
        // The serial is set before start. With board ELDANIA-050 and serial TP5-0001 the model is
        // TP-5, while deviceModelRules expects XTouch50 for the same board with serial SL-123.
        ShadowSystemProperties.override("ro.serialno", "TP5-0001");
        SolaroControl tp5 = Panel.start("ELDANIA-050").get();
        assertEquals("TP-5", tp5.GetDeviceModel());
        assertEquals("TP5-0001", tp5.GetDeviceSerialNumber());
        assertTrue(tp5.EldaniaHWPanel());
        assertFalse(tp5.EldaniaProduction());
        assertFalse(tp5.isSupportAutoBootup());

        SolaroControl xtouch80 = Panel.start("Melody-Eldania").get();
        // sn.txt is written only after the panel has started, so X80-0002 can be expected only if
        // GetDeviceSerialNumber reads the file when it is called.
        Panel.write(Panel.deviceApp("sn.txt"), "X80-0002");
        assertEquals("XTOUCH80", xtouch80.GetDeviceModel());
        assertEquals("X80-0002", xtouch80.GetDeviceSerialNumber());

        // An unknown board is not an Eldania hardware panel and reports an empty serial.
        SolaroControl other = Panel.start("generic").get();
        assertFalse(other.EldaniaHWPanel());
        assertEquals("", other.GetDeviceSerialNumber());
    }

    @Test
    public void deviceModelRules() {
        // Each row holds board, model, ro.serialno, the expected DEVICEMODEL constant,
        // eldaniaHWPanel and chinaHWPanel. The constant name must match exactly for valueOf. A
        // model alone, with an empty board, is enough to pick XTouch50 or XTouch80, and the
        // generic row falls back to XTouch50.
        String[][] boards = {
                {"JazzEQ-Eldania", "", "", "XTouch50", "true", "false"},
                {"", "XTouch50", "", "XTouch50", "true", "false"},
                {"Melody-Xil-Truly", "", "", "XTouch80", "true", "false"},
                {"", "XTouch80", "", "XTouch80", "true", "false"},
                {"ELDANIA-050", "", "SL-123", "XTouch50", "true", "true"},
                {"ELDANIA-080", "", "", "TP8", "true", "true"},
                {"generic", "generic", "", "XTouch50", "false", "false"},
        };
        for (String[] board : boards) {
            // Every row sets all three inputs, so no value from the previous row leaks into
            // ReadDeviceModel.
            ShadowBuild.setBoard(board[0]);
            ShadowBuild.setModel(board[1]);
            ShadowSystemProperties.override("ro.serialno", board[2]);
            DeviceInfo info = new DeviceInfo();
            Function.ReadDeviceModel(info);
            // The joined row, such as ELDANIA-080///TP8/true/true, names the failing row in the
            // assertion messages.
            String name = String.join("/", board);
            assertEquals(name, DEVICEMODEL.valueOf(board[3]), info.deviceModel);
            assertEquals(name, Boolean.parseBoolean(board[4]), info.eldaniaHWPanel);
            assertEquals(name, Boolean.parseBoolean(board[5]), info.chinaHWPanel);
        }
    }

    @Test
    public void timeoutOnTpPanelSetsScreenOffAndOnOthersTheOffSocket() {
        SolaroControl tp = Panel.start("ELDANIA-080").get();
        // A freshly started TP panel has already written the 120 s default as 120000 ms.
        assertEquals(120000, screenOffTimeout(tp));
        tp.SetTimeout(60);
        assertEquals(60, tp.GetTimeout());
        assertEquals(60, tp.getSharedPreferences("DisplayTimeout", 0).getInt("Timeout", 0));
        // The setting is seconds times 1000, so 60 becomes 60000 ms, while the DisplayTimeout
        // preference stays in seconds.
        assertEquals(60000, screenOffTimeout(tp));
        // A timeout of 5 maps to Integer.MAX_VALUE, so the screen never turns off on its own.
        tp.SetTimeout(5);
        assertEquals(Integer.MAX_VALUE, screenOffTimeout(tp));

        SolaroControl eldania = Panel.start("Melody-Eldania").get();
        eldania.SetTimeout(60);
        eldania.SetTimeout(20);
        // Only the last two off-socket messages are checked, because start also sends one. For 60
        // the panel sends 45, which is 60 less the 15 that start sends on the dim socket (see
        // StartTest), while 20 is sent unchanged.
        List<String> off = ShadowLocalSocket.messages("DisplayOffTimeout");
        assertEquals(List.of("45", "20"), off.subList(off.size() - 2, off.size()));
    }

    @Test
    public void wakeUpScreenOnEachPanelKind() {
        SolaroControl other = Panel.start("generic").get();
        other.WakeUpScreen(true);
        // Idling the main looper runs any work that WakeUpScreen posted there before the lock is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals("bright", shadowOf(lock).getTag());
        // The flags are read by reflection because the public API does not expose them. They must
        // describe a bright wake lock that also turns the screen on.
        assertEquals(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, (int) ReflectionHelpers.getField(lock, "mFlags"));
        // Function.WakeUpScreen on the same panel must release the lock taken above.
        Function.WakeUpScreen(other);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        SolaroControl tp = Panel.start("ELDANIA-080").get();
        // On a TP panel, waking removes the screen-off timeout, and WakeUpScreen(false) restores
        // the 120000 ms default.
        tp.WakeUpScreen(true);
        assertEquals(Integer.MAX_VALUE, screenOffTimeout(tp));
        tp.WakeUpScreen(false);
        assertEquals(120000, screenOffTimeout(tp));

        SolaroControl eldania = Panel.start("Melody-Eldania").get();
        eldania.WakeUpScreen(true);
        // Waking sends 10. WakeUpScreen(false) sends 10 again and then the 120 s default, so the
        // list grows to three entries.
        assertEquals(List.of("10"), ShadowLocalSocket.messages("DisplayTimeout"));
        eldania.WakeUpScreen(false);
        assertEquals(List.of("10", "10", "120"), ShadowLocalSocket.messages("DisplayTimeout"));
    }

    @Test
    public void rebootGoesThroughSuServerOrSu() throws Exception {
        Panel.start("Melody-Eldania").get().Reboot();
        assertTrue(ShadowLocalSocket.messages("su_server").contains("reboot"));

        Panel.start("ELDANIA-080").get().Reboot();
        // The command can reach the tools log after Reboot returns, so the test polls for up to 5
        // s. The TP path must send nothing to su_server.
        assertTrue(Panel.within5s(() -> Panel.tools().contains("su -c reboot")));
        assertTrue(ShadowLocalSocket.messages("su_server").isEmpty());
    }

    @Test
    public void firmwareIsCopiedInstalledAndTheAppExits() throws Exception {
        SolaroControl panel = Panel.start(null).get();
        File firmware = File.createTempFile("firmware", ".apk");
        Panel.write(firmware, "apk bytes");
        // InstallSoftware copies the firmware to this fixed name under FwPath.
        File installed = new File(panel.FwPath() + "Firmware.apk");

        // A source that does not exist makes InstallSoftware return false without exiting.
        assertFalse(panel.InstallSoftware(firmware.getPath() + ".missing"));
        // Panel.exits turns the exit into a refused SecurityException, so the test can go on after
        // the install ends the app.
        assertTrue(Panel.exits(() -> panel.InstallSoftware(firmware.getPath())));
        assertEquals("apk bytes", Panel.read(installed));
        // Here the install goes to su_server as one pm command. In pm, -r means replace and -d
        // allows a downgrade.
        assertEquals(List.of("pm install -r -d " + installed.getAbsolutePath()), ShadowLocalSocket.messages("su_server"));

        // install runs the same pm line through the tools instead of su_server. commands drops the
        // getprop lines that a leftover DHCP poller may write.
        panel.install(installed);
        assertEquals(List.of("pm install -r -d " + installed.getAbsolutePath()), Panel.commands());

        // Starting the TP panel empties the tools log, so the only line left is the su-wrapped
        // install.
        SolaroControl tp = Panel.start("ELDANIA-080").get();
        assertTrue(Panel.exits(() -> tp.InstallSoftware(firmware.getPath())));
        assertEquals(List.of("su -c pm install -r -d " + installed.getAbsolutePath()), Panel.commands());
    }

    /**
     * Registers a package with the shadow package manager. If launchable, it also gets a .Main
     * activity with a MAIN/LAUNCHER filter, so a launcher intent can resolve to it.
     */
    private static void installPackage(String name, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(info);
        if (launchable) {
            ComponentName main = new ComponentName(name, name + ".Main");
            packages.addActivityIfNotPresent(main);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addIntentFilterForActivity(main, launcher);
        }
    }

    @Test
    public void bootAppChoiceWritesTheBootFileAndFollowsTheSelection() throws Exception {
        // Both packages are installed without a launcher activity. Being present is enough for the
        // boot-app list.
        installPackage("com.eldania.xpanel.touch", false);
        installPackage("eldania.mars.neupanel", false);
        SolaroControl panel = Panel.start(null).get();
        File bootFile = new File(panel.getExternalFilesDir(null), "Boot");
        // StartTest counts one app when none are installed, so the last of these three entries is
        // listed regardless. Index 3 is past the end and gives null, and before any SetBootInfo
        // the selection is 2.
        assertArrayEquals(new String[]{"XTouch(XP/XD)", "NeuPanel", "XTouch"}, panel.GetBootApps());
        assertEquals(3, panel.GetEldaniaAppCount());
        assertEquals("NeuPanel", panel.GetEldaniaAppName(1));
        assertNull(panel.GetEldaniaAppName(3));
        assertEquals(2, panel.GetBootAppSelectItem());

        panel.SetBootInfo(true, "XTouch(XP/XD)");
        // The display name XTouch(XP/XD) is stored as App=XTouch, the lines are joined with CRLF,
        // and the selection reads back as 0.
        assertEquals("Boot=Ture\r\nApp=XTouch", Panel.read(bootFile));
        assertTrue(panel.GetBoot());
        assertEquals(0, panel.GetBootAppSelectItem());

        // With boot off and XTouch chosen, the file names SolaroControl and the selection returns
        // to 2.
        panel.SetBootInfo(false, "XTouch");
        assertEquals("Boot=False\r\nApp=SolaroControl", Panel.read(bootFile));
        assertFalse(panel.GetBoot());
        assertEquals(2, panel.GetBootAppSelectItem());
    }

    @Test
    public void jumpToXtouchAppLaunchesItOnlyWhenInstalled() {
        SolaroControl panel = Panel.start(null).get();
        // Activities started by the start itself are cleared, so the next check sees only what
        // JumpToXtouchApp does.
        shadowOf(panel).clearNextStartedActivities();
        panel.JumpToXtouchApp();
        assertNull(shadowOf(panel).getNextStartedActivity());

        installPackage("com.eldania.xpanel.touch", true);
        panel.JumpToXtouchApp();
        Intent started = shadowOf(panel).getNextStartedActivity();
        // Once the package has a launcher activity, its launcher intent is started.
        assertEquals("com.eldania.xpanel.touch", started.getComponent().getPackageName());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void brightnessPercentIsManualScreenBrightnessClampedTo255() {
        SolaroControl panel = Panel.start(null).get();
        ContentResolver settings = panel.getContentResolver();
        // The mode starts as automatic so the test can see whether SetBrightness switched it to
        // manual.
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        AppOpsManager appOps = (AppOpsManager) panel.getSystemService(Context.APP_OPS_SERVICE);
        // With WRITE_SETTINGS denied through app ops, SetBrightness must leave the settings
        // untouched.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), panel.getPackageName(), AppOpsManager.MODE_ERRORED);
        panel.SetBrightness(50);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), panel.getPackageName(), AppOpsManager.MODE_ALLOWED);
        panel.SetBrightness(50);
        // The expected values fit truncating arithmetic: 50 * 255 / 100 = 127 is stored, and 127 *
        // 100 / 255 = 49 is read back. Further down, 150 and -10 are clamped to 255 and 0.
        assertEquals(127, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertEquals(49, panel.GetBrightness());
        panel.SetBrightness(150);
        assertEquals(255, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS, -1));
        panel.SetBrightness(-10);
        assertEquals(0, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS, -1));

        // A saved 40 reads back as exactly 40, without the 50-to-49 loss seen above.
        panel.SaveBrightness(40);
        assertEquals(40, panel.GetBrightness());
    }

    @Test
    public void panelSizePicksOrientationAndThePortraitTagKeepsIt() {
        SolaroControl panel = Panel.start("Melody-Eldania").get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, panel.getRequestedOrientation());
        // A size taller than wide asks for portrait and writes the tag file. A later start on the
        // same board reads that file and comes up in portrait too.
        panel.ConfigPanelSize(480, 800);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, panel.getRequestedOrientation());
        assertTrue(Panel.deviceApp("portrait_preference_Tag").exists());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, Panel.start("Melody-Eldania").get().getRequestedOrientation());

        // A size wider than tall restores reverse landscape and deletes the tag.
        panel.ConfigPanelSize(800, 480);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, panel.getRequestedOrientation());
        assertFalse(Panel.deviceApp("portrait_preference_Tag").exists());
    }

    @Test
    public void clearUserDataAtStartAndOnRequest() throws Exception {
        // Start sees a faked task list with SolaroControl on top. The two files written next must
        // be gone once start has run.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.eldania.solarocontrol", SolaroControl.class.getName());
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        File tag = Panel.deviceApp("portrait_preference_Tag");
        Panel.write(tag, "");
        Panel.write(Panel.deviceApp("setting_preference"), "");

        SolaroControl panel = Panel.start("Melody-Eldania").get();
        assertTrue(Panel.logged("Delete Path = /data/data/com.eldania.solarocontrol/.SolaroControl"));
        assertFalse(Panel.deviceApp("setting_preference").exists());
        assertFalse(tag.exists());

        Panel.write(tag, "");
        // The log is reset so the next check cannot be met by the line that start logged.
        ShadowLog.reset();
        panel.WriteClearDataTag();
        assertTrue(Panel.logged("Delete Path = /data/data/com.eldania.solarocontrol/.SolaroControl"));
        assertFalse(tag.exists());
    }
}
