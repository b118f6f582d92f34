/*
 * Starts the SolaroControl activity once the device finishes booting. It does so only when the
 * boot info read through Function.ReadBootInfo has the boot flag set and names SolaroControl as
 * the boot app; otherwise the whole process ends.
 */
package com.Eldania.SolaroControl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootBroadcastReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent){

        try {
            // A null action throws here and is caught below, as is any failure while reading boot
            // info.
            if (intent.getAction().equals(BroadcastActions.action_boot)) {

                DeviceInfo DI = new DeviceInfo();
                Function.ReadBootInfo(DI, context);
                if (DI.boot && DeviceInfo.BOOTAPPNAME.SolaroControl==DI.bootApp) {
                    Intent i = new Intent(context, SolaroControl.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                } else {
                    Log.d("EldaniaLog", "System Exit");
                    System.exit(0);
                }
            }
        }catch(Exception ex){
            Log.d("EldaniaLog", ex.getMessage());
        }
    }
}
