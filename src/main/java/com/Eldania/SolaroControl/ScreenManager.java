/*
 * Controls screen wake, screen-off timeout and brightness for the device running the activity. The
 * timeout in seconds is kept in the DisplayTimeout preferences and applied through the system
 * SCREEN_OFF_TIMEOUT setting on china panels. On other panels it is sent as text to
 * reserved-namespace local sockets: DisplayOffTimeout on API 30 and later, DisplayTimeout before.
 * WakeUpScreen either posts to a Handler that takes or releases a screen wake lock and keyguard
 * lock, or rewrites the timeout. Brightness changes need the write-settings grant that
 * CheckSettingPermission asks for.
 */
package com.Eldania.SolaroControl;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import java.io.IOException;
import java.io.OutputStream;

public class ScreenManager {
    private Activity activity = null;
    /**
     * Window attributes captured at construction; the flicker handler changes screenBrightness on
     * this object and writes it back to the window.
     */
    private WindowManager.LayoutParams layoutParams = null;
    private float  init_ScreenValue = 0.0f;
    private PowerManager pm;
    /**
     * wl and kl hold the locks taken by the last wake until the next release.
     */
    private PowerManager.WakeLock wl;
    private KeyguardManager km;
    private KeyguardManager.KeyguardLock kl;
    private PowerManager.WakeLock mWakeLock;
    private float buttonBrightness = 1f;

    /**
     * The field Handlers are created with the default constructor during construction, so this
     * must run on a thread with a Looper.
     */
    public ScreenManager(Activity a) {
        activity = a;
        layoutParams = activity.getWindow().getAttributes();
        buttonBrightness = layoutParams.buttonBrightness;
    }

    /**
     * Always applies the shared layoutParams field to the activity's window.
     */
    private void setWindows(WindowManager.LayoutParams p) {
        activity.getWindow().setAttributes(layoutParams);
    }

    /**
     * 点亮屏幕
     */
    private void wakeAndUnlock(boolean b) {
        // Each wake request first releases the wake lock and keyguard lock of the previous one.
        if (b) {
            wakeAndUnlock(false);

            // 获取电源管理器对象
            pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);

            // 获取PowerManager.WakeLock对象，后面的参数|表示同时传入两个值，最后的是调试用的Tag
            wl = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "bright");

            // 点亮屏幕
            wl.acquire();

            // 得到键盘锁管理器对象
            km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
            // disableKeyguard hides a non-secure lock screen until reenableKeyguard is called on
            // this same lock.
            kl = km.newKeyguardLock("unLock");

            // 解锁
            kl.disableKeyguard();
        } else {
            // Before any wake, kl and wl are null, and a second release under-locks the wake lock;
            // the exception in either case is caught and ignored.
            try {
                kl.reenableKeyguard();
                wl.release();

            } catch (Exception e) {
            }
        }
    }

    /*
     * 闪屏动画
     */
    private Handler flickerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // arg1 is in tenths, so 10 gives full brightness 1.0 and 1 gives 0.1.
            layoutParams.screenBrightness = (float) msg.arg1 / 10;
            setWindows(layoutParams);
        }
    };

    /**
     * Only wakes the screen and lifts the keyguard; brightness is not changed here.
     */
    public void StartFlicker() {
        wakeAndUnlock(true);
    }

    /**
     * Alternates full and one-tenth brightness and posts itself again after each message, so once
     * started it repeats every second.
     */
    private Runnable flickerRunnable = new Runnable() {
        boolean bright = true;

        @Override
        public void run() {
            Message msg = flickerHandler.obtainMessage();
            if (bright) {
                bright = false;
                msg.arg1 = 10;
            } else {
                bright = true;
                msg.arg1 = 1;
            }
            msg.sendToTarget();
            flickerHandler.postDelayed(flickerRunnable, 1000); // 延时1秒，再执行
        }
    };

    public void StopFlicker() {
        wakeAndUnlock(false);
    }

    /*
     * 获取当前屏幕亮度值 0－255
     */
    public int getScreenBrightness(Context context) {
        // Falls back to 125 when the setting is absent.
        return Settings.System.getInt(
                context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS,
                125);
    }


    /*
     * 息屏超时
     */
    private Handler handler = new Handler() {
        // A non-zero arg1 takes the wake lock and lifts the keyguard; zero releases both.
        @Override
        public void handleMessage(Message msg) {
            //异步消息处理
            if(msg.arg1 != 0)
                StartFlicker();
            else
                StopFlicker();
        }
    };

    /**
     * timeout is in seconds and is stored before it is applied. On china panels 5 or less means
     * the screen never turns off, otherwise e.g. 30 becomes 30000 ms. Other panels get a socket
     * value, in a form that depends on the API level.
     */
    public void SetTimeout(boolean chinaHWPanel, int timeout) {
        SharedPreferences sp = activity.getSharedPreferences("DisplayTimeout", Context.MODE_APPEND);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("Timeout", timeout);
        editor.commit();

        if (chinaHWPanel){
            int off = 0;
            if(timeout <= 5) {//time<=5, 不灭屏
                off = Integer.MAX_VALUE;
            } else {
                off = timeout * 1000; //timeout单位为秒，乘以1000转换为ms
            }
            Log.d("EldaniaLog",  "Set Timeout =" + off);
            Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, off);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                int val = 15;
                // 15 is subtracted only if at least 15 remains, e.g. 120 becomes 105 while 20
                // stays 20.
                if(timeout - val >= val) timeout = timeout - val;
                set_off_timeout("" + timeout);
            } else {
                // Sends 10 at once, then 100 ms later sends 10 again followed by the requested
                // value.
                SetTouchTimeout("" + 10);
                final int Timeout = timeout;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SetTouchTimeout("" + 10);
                        SetTouchTimeout(Integer.toString(Timeout));
                    }
                }, 100);
            }
        }
    }

    /**
     * -100 marks a value never stored; the first call stores 120 and applies it through
     * SetTimeout, so it has that side effect.
     */
    public int GetTimeout(boolean chinaHWPanel) {
        // 读取，默认2分钟,120*1000ms
        int timeout = -100;
        SharedPreferences sp = activity.getSharedPreferences("DisplayTimeout",Context.MODE_PRIVATE);
        timeout =    sp.getInt("Timeout",-100);

        Log.d("EldaniaLog", "Get Timeout =" + timeout);
        if(timeout == -100) {
            timeout = 120;
            SetTimeout(chinaHWPanel, timeout);
        }

        return timeout;
    }

    /**
     * off_on true keeps the screen on and false restores timeout seconds. Non-Eldania panels go
     * through the wake lock handler and ignore timeout. China panels write MAX_VALUE or
     * timeout*1000 ms to the system setting. Other panels send 10 then the timeout over the
     * DisplayTimeout socket.
     */
    public void WakeUpScreen(boolean eldaniaHWPanel, boolean chinaHWPanel, boolean off_on, int timeout) {

        if (!eldaniaHWPanel) {
            Message msg = Message.obtain();
            msg.arg1 = off_on ? 1 : 0;
            handler.sendMessage(msg);
        } else {
            if(chinaHWPanel) {
                int off = 0;
                if(off_on) off = Integer.MAX_VALUE;
                else off = timeout*1000;
                Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, off);
            } else {
                if (off_on) {
                    SetTouchTimeout("" + 10);
                } else {
                    SetTouchTimeout("" + 10);
                    SetTouchTimeout(Integer.toString(timeout));
                }
            }
        }
    }

    /*
     * 通过本地socket设置触摸息屏超时
     */
    private void SetTouchTimeout(String ScreenOffTimeout) {
        try (LocalSocket localSocket = new LocalSocket()) {
            // Writes the value as text in the platform default charset to the reserved-namespace
            // socket "DisplayTimeout". Connect or write errors are only logged; the socket is closed
            // either way.
            localSocket.connect(new LocalSocketAddress("DisplayTimeout", LocalSocketAddress.Namespace.RESERVED));
            OutputStream os = localSocket.getOutputStream();
            os.write(ScreenOffTimeout.getBytes());
            os.flush();
            os.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /*
     * 切换为手动调节屏幕亮度
     */
    private void setScreenManualMode(Context context) {
        // Switches automatic brightness to manual so that a written SCREEN_BRIGHTNESS value takes
        // effect; a missing mode setting is only logged.
        ContentResolver contentResolver = context.getContentResolver();
        int mode = 0;
        try {
            mode = Settings.System.getInt(
                    contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE
            );
            if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                Settings.System.putInt(
                        contentResolver,
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
                );
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    /*
     * 权限检查和获得
     */
    public static void CheckSettingPermission(Context context) {
        // context must be an Activity because of the cast. The system write-settings screen opens
        // only on API 23 and later when the grant is missing, and its result arrives with request
        // code 1000.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(context)) {
                Intent intent1 = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + context.getPackageName()));
                ((Activity)context).startActivityForResult(intent1, 1000);
                Log.d("EldaniaLog", "get settings permission");
            }
        }
    }

    /**
     * brightness is written unchecked to SCREEN_BRIGHTNESS, whose read-back in getScreenBrightness
     * ranges 0 to 255.
     */
    public void ModifySettingsScreenBrightness(Context context, int brightness) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without write permission the call returns silently, before the mode is changed.
            if (!Settings.System.canWrite(context)) return;
        }
        setScreenManualMode(context);
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
    }

    /*
     * 通过本地socket设置dim超时
     */
    public static void set_dim_timeout(String ts) {
        // Sends ts as text to the DisplayDimTimeout socket; connect or write failures are dropped
        // without logging.
        try (LocalSocket localSocket = new LocalSocket())
        {
            localSocket.connect(new LocalSocketAddress("DisplayDimTimeout", LocalSocketAddress.Namespace.RESERVED));
            OutputStream os = localSocket.getOutputStream();
            os.write(ts.getBytes());
            os.flush();
            os.close();
        }
        catch (IOException e)
        {
        }
    }

    public static void set_dim_brightness(String ts) {
        try (LocalSocket localSocket = new LocalSocket())
        {
            // Same protocol as set_dim_timeout, with the socket name used exactly as written here,
            // spaces included.
            localSocket.connect(new LocalSocketAddress(" DimBrightness ", LocalSocketAddress.Namespace.RESERVED));
            OutputStream os = localSocket.getOutputStream();
            os.write(ts.getBytes());
            os.flush();
            os.close();
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Same protocol, to DisplayOffTimeout; SetTimeout uses it on API 30 and later.
     */
    public static void set_off_timeout(String ts) {
        try (LocalSocket localSocket = new LocalSocket())
        {
            localSocket.connect(new LocalSocketAddress("DisplayOffTimeout", LocalSocketAddress.Namespace.RESERVED));
            OutputStream os = localSocket.getOutputStream();
            os.write(ts.getBytes());
            os.flush();
            os.close();
        }
        catch (IOException e)
        {
        }
    }
}
