/*
 * Checks what SolaroControl does when started from the launcher, on an Eldania board, and from the
 * boot-completed broadcast. The boot broadcast reads the Boot file that SetBootInfo writes, then
 * either starts the activity or exits the process. Also checks that new intents, network changes
 * and destroy reach the native side, seen as EldaniaLog lines.
 */
package com.Eldania.SolaroControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import com.Eldania.SolaroControl.stubs.ShadowLocalSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void bootWith(String bootFile) throws Exception {
        // The receiver's boot action is set to the platform action so the broadcast sent below
        // matches it.
        BroadcastActions.action_boot = Intent.ACTION_BOOT_COMPLETED;
        Panel.write(new File(app.getExternalFilesDir(null), "Boot"), bootFile);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void launcherStartsFullscreenWithDefaultsAndNativeInit() {
        // A brightness of 128 set before start reads as 127 afterwards, so start rewrites the
        // brightness setting.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        SolaroControl activity = Panel.start(null).get();

        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals("XTOUCH50", activity.GetDeviceModel());
        // With no other app installed, only one boot app is counted. The timeout defaults to 120 s
        // in both the getter and the DisplayTimeout preferences.
        assertEquals(1, activity.GetEldaniaAppCount());
        assertEquals(120, activity.GetTimeout());
        assertEquals(120, activity.getSharedPreferences("DisplayTimeout", 0).getInt("Timeout", 0));
        assertEquals(127, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        assertTrue(Panel.logged("native init"));
    }

    @Test
    public void eldaniaPanelStartCopiesTheSerialAndSetsDimAndOffTimeouts() {
        Panel.start("Melody-Eldania");
        // An Eldania start copies the serial file through su_server and sends a 15 s dim timeout
        // and a 105 s off timeout, which add up to the 120 s default.
        assertEquals(List.of("cp /mnt/vendor/nvdata/serial_number.txt " + Panel.deviceApp("sn.txt")),
                ShadowLocalSocket.messages("su_server"));
        assertEquals(List.of("15"), ShadowLocalSocket.messages("DisplayDimTimeout"));
        assertTrue(ShadowLocalSocket.messages("DisplayOffTimeout").contains("105"));
    }

    @Test
    public void bootCompletedStartsSolaroControlOnceOnly() throws Exception {
        // A Boot file naming SolaroControl starts the activity with FLAG_ACTIVITY_NEW_TASK, which
        // Android requires when a receiver starts an activity.
        bootWith("Boot=Ture\r\nApp=SolaroControl");
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SolaroControl.class.getName(), started.getComponent().getClassName());
        assertNotEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // Once an instance exists, a second boot broadcast starts nothing.
        Robolectric.buildActivity(SolaroControl.class, started).setup();
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bootFileForAnotherAppOrBootOffExits() throws Exception {
        for (String bootFile : new String[]{"Boot=Ture\r\nApp=XTouch", "Boot=False\r\nApp=SolaroControl"}) {
            bootWith(bootFile);
            // Whether another app is chosen or boot is off, the receiver exits the process while
            // the looper runs, and no activity is started.
            assertTrue(bootFile, Panel.exits(() -> shadowOf(Looper.getMainLooper()).idle()));
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void newIntentNetworkChangeAndDestroyReachTheNativeScreen() {
        ActivityController<SolaroControl> controller = Panel.start(null);
        controller.newIntent(new Intent("com.eldania.test.NEW"));
        controller.get().ChangeNetwork_Notification(false, "10.0.0.8", "255.255.255.0", "10.0.0.1", "8.8.8.8", null);
        controller.pause().stop().destroy();

        // The logged line begins with the intent's toString, so only its prefix is matched.
        assertTrue(Panel.logged("native appNewIntent Intent { act=com.eldania.test.NEW"));
        assertTrue(Panel.logged("native updateNetworkInfo dhcp=false ip=10.0.0.8 netmask=255.255.255.0 gateway=10.0.0.1 dns1=8.8.8.8 dns2=null"));
        assertTrue(Panel.logged("native destory"));
    }
}
