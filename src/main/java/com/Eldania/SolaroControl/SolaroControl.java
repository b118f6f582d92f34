/*
 * Runs the app's single activity, which wraps a native library. It builds a DeviceInfo, takes one
 * of two hardware paths to set orientation, serial number and boot or network state, applies
 * brightness and screen timeout, then hands control to native init(). Its public methods are the
 * Java side of the native code: device model, serial, brightness, timeouts, boot app, network and
 * MAC getters and setters, APK installation and reboot. deviceInfo, screenManager and networkUtils
 * are shared across these calls. Most of them assume onCreate has already filled deviceInfo and
 * screenManager, and network changes flow back to native code through updateNetworkInfo.
 */
package com.Eldania.SolaroControl;

import android.Manifest.permission;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.WindowManager;

import com.Eldania.SolaroControl.DeviceInfo.BOOTAPPNAME;
import com.Eldania.SolaroControl.DeviceInfo.DEVICEMODEL;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements NetworkUtils.NetworkMonitor so NetworkUtils can report address changes through
 * ChangeNetwork_Notification.
 */
public class SolaroControl extends Activity implements NetworkUtils.NetworkMonitor {

    private DeviceInfo deviceInfo = null;
	private String eldaniaApps[] = null;
	private ScreenManager screenManager = null;
	private NetworkUtils networkUtils = null;
	/**
	 * Holds -100 until onCreate reads the real timeout from screenManager; SetTimeout and
	 * GetTimeout read and write it afterwards.
	 */
	private int ScreenTimeout = -100;

	static {
		// Loaded in the static initializer, so the native methods below are bound before onCreate
		// can call init().
		System.loadLibrary("SolaroControl");
	}

	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls see the new intent and not the launch intent,
		// before the native side handles it.
		setIntent(intent);
		appNewIntent(intent);
	}

	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Resets this static field on every creation, before any other setup runs.
		BroadcastActions.action_boot = "NULLA";

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		ScreenManager.CheckSettingPermission(this);


		deviceInfo = new DeviceInfo();
		// deviceInfo must be filled before Get_WriteExternalPermission, which reads
		// deviceInfo.eldaniaHWPanel.
		Function.ReadDeviceModel(deviceInfo);

		Get_WriteExternalPermission();
		// isDeleteUserData deletes the marker file it finds, so the clear and the 5000 ms pause on
		// the UI thread happen once per marker.
		if(isDeleteUserData()){
        	clearData();
        	try {  
	            Thread.sleep(5000);     
	        } catch (InterruptedException ex) {  
	            // do nothing  
        	} 
        }

        if(deviceInfo.eldaniaHWPanel){
	        // The orientation chosen by ConfigPanelSize on a past run is read back here through
	        // the portrait tag.
	        if(Function.isPortrait()){
	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        }else{
	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	        }

			if (!deviceInfo.chinaHWPanel) {
				String path = Environment.getExternalStorageDirectory() + "/EldaniaDeviceApp/";
				File folder = new File(path);
				if (!folder.exists()) {
					folder.mkdir();
				}
				String file = path + "sn.txt";
				String cmd = "";
				// the serial number file lives in a different place from Android 11 on
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					// The serial number is copied with a root command into the app's folder on
					// external storage; the source path depends on the API level.
					cmd = "cp /mnt/vendor/nvdata/serial_number.txt " + file;
				} else {
					cmd = "cp /data/nvram/APCFG/APRDEB/serial_number.txt " + file;
				}
				Function.sucmd(cmd);
			}

		}else{
			Function.ReadBootInfo(deviceInfo, this);
			// Network receivers are registered only when the production property matches the
			// expected value.
			if(EldaniaProduction()){
				monitorNetworkStatus();
			}
			eldaniaApps = GetBootApps();
		}

		int brightness = GetBrightness();
		SetBrightness(brightness);
		ScreenTimeout = screenManager.GetTimeout(deviceInfo.chinaHWPanel);

		// set timeout
		if (!deviceInfo.chinaHWPanel) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				int off_conftime = 15;
				ScreenManager.set_dim_timeout("" + off_conftime);
				// The dim timeout is fixed at 15, and the off timeout is the rest when at least 15
				// remain. Example: a timeout of 60 gives 45; a timeout of 20 gives 5, which is
				// below 15, so the off timeout stays 20.
				off_conftime = ScreenTimeout - off_conftime >= 15 ? ScreenTimeout - off_conftime : ScreenTimeout;
				ScreenManager.set_off_timeout("" + off_conftime);
			}
		}

		// Native init runs last, after every Java field it may query is set.
		init();
	}

	@Override
	protected void onDestroy() {
		// Native teardown runs before the Activity's own teardown.
		destory();
		super.onDestroy();
	}

	private boolean findXTouchSoftware(){
		return Function.FindInstallSoftware(this, "com.eldania.xpanel.touch");
	}


	private boolean findNeuPanelSoftware(){
		return Function.FindInstallSoftware(this, "eldania.mars.neupanel");
	}
	
	private boolean findSolaroControlSoftware(){
		return Function.FindInstallSoftware(this, "com.eldania.solarocontrol");
	}

	private boolean findBlueBridgeTouchSoftware(){
		return Function.FindInstallSoftware(this, "eldania.mars.neupanel");
	}

	private boolean findBridgeTouchControlSoftware(){
		return Function.FindInstallSoftware(this, "atlas.bluebridge.control");
	}

	private boolean findBlueBridgeControlSoftware(){
		return Function.FindInstallSoftware(this, "com.atlassound.BlueBridgeControl");
	}

	/**
	 * Registers a connectivity receiver and an answer receiver, then broadcasts a request. The
	 * reply comes back under the return action and is handled by ReceiveEthernet.
	 */
	private void monitorNetworkStatus(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(new NetworkConnectivityChangeReceiver(), filter);

		ReceiveEthernet rec = new ReceiveEthernet();
		filter = new IntentFilter();
		filter.addAction("com.android.update_ethernetIP.return");
		registerReceiver(rec, filter);

		Intent intent = new Intent();
		intent.setAction("com.android.send_ethernetIP");
		sendBroadcast(intent);
	}

	/**
	 * Uses one of two routes: a broadcast to the system for the Neupanel7 model, or NetworkUtils
	 * on other hardware panels. Other devices do nothing. Only static settings are pushed back at
	 * once through ChangeNetwork_Notification.
	 */
	private void setNetwork(boolean dhcp, String ip, String netmask, String gateway, String dns1, String dns2){
		if(deviceInfo.deviceModel == DEVICEMODEL.Neupanel7){
			Intent intent = new Intent();
			intent.setAction("com.android.update_ethernetIP");
			intent.putExtra("dhcp", dhcp);
			intent.putExtra("address", ip);
			intent.putExtra("netmask", netmask);
			intent.putExtra("gateway", gateway);
			intent.putExtra("dns1", dns1);
			intent.putExtra("dns2", dns2);
			sendBroadcast(intent);
		}else if(deviceInfo.eldaniaHWPanel){
			XLog("SetNetwork");
			if(networkUtils == null){
				networkUtils = new NetworkUtils(getApplicationContext(), this, deviceInfo.eldaniaHWPanel, deviceInfo.chinaHWPanel);
			}
			networkUtils.setNetworkInfo(dhcp, ip, netmask, gateway, dns1, dns2);
			if(!dhcp){
				ChangeNetwork_Notification(dhcp, ip, netmask, gateway, dns1, dns2);
			}
		}
		
	}

	/**
	 * True only below API 29 (Q).
	 */
	public boolean isSupportAutoBootup(){
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * From API 24 on, a file: URI given to another app raises an error, so a FileProvider content
	 * URI is used. Its authority must match the provider declared for the app.
	 */
	private void installAPK(File apkfile){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) 
		{ 
			//7.0+
			Uri contentUri = FileProvider.getUriForFile(this, "com.eldania.solarocontrol.provider", apkfile);

			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件

			intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
		}
		else
		{
			intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive"); 
		}
		startActivity(intent);
	}
	
	/**
	 * Runs pm install through su. stdout is read to the end before stderr. Lines are joined with
	 * no separator, so success means the whole stdout is exactly "Success".
	 */
	private void chinaHwInstall(File apk){
		String install = "";
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
		{
			install = "su -c pm install -r -d " + apk.getAbsolutePath();
		}else{  
			install = "su -c pm install -r -d -i com.Eldania.SolaroControl --user 0 " + apk.getAbsolutePath();
		}  
	   
	    Runtime runtime = Runtime.getRuntime();   
	    try {  
	         Process proc = runtime.exec(install);
	        
	         InputStream errstr;   
	         InputStream instr;   
	         BufferedReader buffrd;  
	         String line = "";
	         
	         instr = proc.getInputStream();   
	         String instrRe = "";
	         buffrd = new BufferedReader(new InputStreamReader(instr));
		     while ((line = buffrd.readLine()) != null) {
		     instrRe += line;
		     }
	            
	         errstr = proc.getErrorStream();   
	         String errstrRe = "";
	         buffrd = new BufferedReader(new InputStreamReader(errstr));
	         while ((line = buffrd.readLine()) != null) {
	         errstrRe += line;
	         }
	         
		     if(instrRe.equals("Success")){
		         XLog("install: Success");
	         }else{
	         XLog("install: error" + errstrRe);
	         }
	    } catch (IOException e) {   
	    	XLog(e.getMessage());
	         e.printStackTrace();   
	    }
	}

	/**
	 * Copies the source to Firmware.apk in FwPath(). If the source is not a file, an earlier copy
	 * already there is installed instead. When an APK exists, System.exit(0) ends the process, so
	 * a caller gets no result on that path. Returns false if the copy fails or no APK exists.
	 */
	public boolean InstallSoftware(String filePath){
		File fileSrc = new File(filePath);
		File file = new File(FwPath() + "Firmware.apk");
		
		if(fileSrc.isFile()){
			try{
				Function.copyFile(fileSrc, file);
			}
			catch (IOException e){
				XLog(e.getMessage());
				e.printStackTrace();
				return false;
			}
		}

		if(file.exists()){
			if(deviceInfo.chinaHWPanel){
				chinaHwInstall(file);
			}else{
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
					Function.sucmd("pm install -r -d " + file.getAbsolutePath());
				}else{
					installAPK(file);
				}
			}
			System.exit(0);
			return true;
		}else{
			return false;
		}
	}

	/**
	 * mkdir creates only the last folder. If that fails, the app's own shared_prefs folder is used
	 * instead.
	 */
	public String FwPath(){
		String path = Environment.getExternalStorageDirectory() +"/Download/";
		
		
		File dir = new File(path);
		if(!dir.exists()){
			if(!dir.mkdir()){
				path = "/data/data/com.eldania.solarocontrol/shared_prefs/";
			}
		}
		return path;
	}

	public boolean EldaniaProduction(){
		String ro = Function.getProduction();
		if(ro != null && ro.equals("eldania")){
			return true;
		}else{
			return false;
		}
	}

	public boolean EldaniaHWPanel(){
		return deviceInfo.eldaniaHWPanel;
	}

	
	/**
	 * Returns "" for devices that are not hardware panels, or when the reflective call fails. The
	 * hidden SystemProperties.get is reached through reflection because it is not public API.
	 */
	public String GetDeviceSerialNumber(){
		String sn = "";
		if(EldaniaHWPanel()){
			if(deviceInfo.chinaHWPanel){
				try {   
				Class<?> c = Class.forName("android.os.SystemProperties");  
				Method get = c.getMethod("get", String.class);  
				sn = (String)get.invoke(c, "ro.serialno");    
				}   
				
				catch (Exception e) {      
				XLog(e.getMessage());   
				}
			}else{
				Get_WriteExternalPermission();
				sn = Function.ReadDeviceSerialNumber();
			}
		}
		return sn;
	}


	public boolean GetBoot(){
		Get_WriteExternalPermission();
		if(deviceInfo == null){
			return false;
		}
		return deviceInfo.boot;
	}

	public int GetEldaniaAppCount(){
		if(eldaniaApps == null){
			return 0;
		}
		return eldaniaApps.length;
	}

	/**
	 * Returns null for an index outside the list, or when the list was never built.
	 */
	public String GetEldaniaAppName(int i){
		String appName = null;
		if(eldaniaApps != null && i < eldaniaApps.length && i >= 0){
			appName = eldaniaApps[i];
		}
		return appName;
	}
	
	public void JumpToXtouchApp(){
		Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.eldania.xpanel.touch");
		if(launchIntent != null){
			launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			startActivity(launchIntent);
		}
	}
		
	public void SaveBrightness(int value){
		SetBrightness(value);
	}
	
	/**
	 * Builds display labels whose positions match getApps(): the first label pairs with the first
	 * enum name, and the last fixed label pairs with BOOTAPPNAME.SolaroControl. SetBootInfo maps
	 * the labels back, so all three must change together.
	 */
	public String[] GetBootApps(){
		final List<String> appNames = new ArrayList<String>();
		

		if(findXTouchSoftware()){
			appNames.add("XTouch(XP/XD)");
		}

		if(findNeuPanelSoftware()){
			appNames.add(BOOTAPPNAME.NeuPanel.toString());
		}



		appNames.add("XTouch");
		String[] apps = new String[appNames.size()];
		return  appNames.toArray(apps);
	}
	
	private String[] getApps(){
		final List<String> appNames = new ArrayList<String>();
		if(findXTouchSoftware()){
			appNames.add(BOOTAPPNAME.XTouch.toString());
		}

		if(findNeuPanelSoftware()){
			appNames.add(BOOTAPPNAME.NeuPanel.toString());
		}



		appNames.add(BOOTAPPNAME.SolaroControl.toString());


		String[] apps = new String[appNames.size()];
		return  appNames.toArray(apps);
	}

	/**
	 * The result indexes both getApps() and GetBootApps(). It is -1 when deviceInfo.bootApp is not
	 * in the list, for example when its package is not installed.
	 */
	public int GetBootAppSelectItem(){
		String apps[] = getApps();

		for(int i = 0 ; i < apps.length; ++i){
			String appName = apps[i];
			if(appName.equals(deviceInfo.bootApp.toString())){
				return i;
			}
		}

		return -1;
	}


	/**
	 * Display labels are first turned into enum names. If no enum matches, bootApp keeps its old
	 * value, but the boot flag is still written.
	 */
	public void SetBootInfo(boolean boot, String bootApp){
		deviceInfo.boot = boot;
		String tmpApp = bootApp;
		if(bootApp.equals("XTouch")){
			tmpApp = BOOTAPPNAME.SolaroControl.toString();
		}else if(bootApp.equals("XTouch(XP/XD)")){
			tmpApp = BOOTAPPNAME.XTouch.toString();
		}

		for( BOOTAPPNAME app : BOOTAPPNAME.values()){
			if(app.toString().equals(tmpApp)){
				deviceInfo.bootApp = app;
				break;
			}
		}

		Function.WriteBootInfo(deviceInfo, this);
	}

	public void SetNetwork(boolean dhcp, String ip, String netmask, String gateway, String dns){
		if (!dhcp) {
			// Sets the global adb_enabled setting to 0 whenever a static address is applied, then
			// uses the single DNS value for both DNS slots.
			Function.sucmd("settings put global adb_enabled 0");
		}
		setNetwork(dhcp, ip, netmask, gateway, dns, dns);
	}

	

	public boolean GetDhcp(){
		if(deviceInfo == null){
			return false;
		}
		return deviceInfo.getDhcp();
	}

	public String GetIp(){
		if(deviceInfo == null){
			return "";
		}
		return deviceInfo.getIp();
	}

	public String GetGateway(){
		if(deviceInfo == null){
			return "";
		}
		return deviceInfo.getGateway();
	}

	public String GetNetmask(){
		if(deviceInfo == null){
			return "";
		}
		return deviceInfo.getNetmask();
	}

	public String GetDns(){
		if(deviceInfo == null){
			return "";
		}
		return deviceInfo.getDns();
	}

	/**
	 * Natives are bound to the library loaded in the static block; init returns an int and the
	 * others return nothing.
	 */
	public native void destory();

	public native int init();

	private native void appNewIntent(Intent intent);

	public native void updateNetworkInfo(boolean dhcp, String ip, String netmask, String gateway, String dns1, String dns2);

	public void XLog(String msg){
		Log.d("EldaniaLog", msg);
	}

	/**
	 * TP5 and TP8 get hyphenated names; every other model returns its enum name in upper case.
	 */
	public String GetDeviceModel(){
		if(DEVICEMODEL.TP5 == deviceInfo.deviceModel){
			return "TP-5";
		}else if(DEVICEMODEL.TP8 == deviceInfo.deviceModel){
			return  "TP-8";
		}
		return deviceInfo.deviceModel.toString().toUpperCase();
	}

	
	public void Reboot(){
		XLog("Reboot.....");
		Function.Reboot(deviceInfo.chinaHWPanel,getApplicationContext());
	}

	public void SetBrightness(int value){
		// Turns a percentage into the 0–255 system range, truncating. For example, 50 becomes 127;
		// values above 100 or below 0 are clamped.
		int bness=(int)((value/100.0f)*255);
		if(bness >255){
			bness=255;
		}else if(bness < 0)
			bness=0;
		try {
			if(screenManager == null){
				screenManager = new ScreenManager(this);
			}
			screenManager.ModifySettingsScreenBrightness(this, bness);
		   } catch (Exception e) {
		    e.printStackTrace();
		   }
		
	}

	/**
	 * The reverse of SetBrightness, truncating again, so 50 stored as 127 reads back as 49.
	 * Returns 100 if reading fails.
	 */
	public int GetBrightness(){
		int brightness = 100;
		
		try{
			if(screenManager == null){
				screenManager = new ScreenManager(this);
			}
			int s = screenManager.getScreenBrightness(this);
   			brightness = (int)((s/255f)*100);
		}
		catch(Exception e){
    		e.printStackTrace();
   		}
		
		return brightness;
	}
	
	/**
	 * Needs screenManager and ScreenTimeout, which onCreate sets.
	 */
	public void WakeUpScreen(boolean bright){
		screenManager.WakeUpScreen(deviceInfo.eldaniaHWPanel, deviceInfo.chinaHWPanel, bright, ScreenTimeout);
	}
	
	/**
	 * Used only on hardware panels. A wider size chooses reverse landscape and removes the
	 * portrait tag; equal or taller sizes choose portrait and write the tag, which onCreate reads
	 * on the next launch.
	 */
	public void ConfigPanelSize(int pixNumW, int pixNumH) {
		XLog("Width = " + pixNumW + ", Height = " + pixNumH);
		
		if(EldaniaHWPanel()){
			if(pixNumW > pixNumH){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	        	Function.DeletePortraitTag();
			}else{
			
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				Function.WritePortraitTag();
			}
					
			
		}
	}

	/**
	 * The marker lives in the app's folder on external storage; finding it also consumes it.
	 */
	private boolean isDeleteUserData(){
		String spPath = Environment.getExternalStorageDirectory() + "/EldaniaDeviceApp/";
		String spName = spPath + "setting_preference";
		File f = new File(spPath);
		if(!f.exists()){
			return false;
		}
		
		File sp = new File(spName);
		if(!sp.exists()){
			return false;
		}else{
			sp.delete();
			return true;
		}
	}
	
	/**
	 * On API 23–29, read and write storage are requested at runtime, both with request code 101.
	 * On API 30+, hardware panels without all-files access are sent to the matching settings
	 * screen. Neither waits for the user's answer.
	 */
	private void Get_WriteExternalPermission(){
		// 拥有SDK的版本大于6.0 且小于11
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			if (checkSelfPermission(permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
				requestPermissions(new String[] { permission.WRITE_EXTERNAL_STORAGE }, 101);
			if (checkSelfPermission(permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
				requestPermissions(new String[] { permission.READ_EXTERNAL_STORAGE }, 101);
		}

		if (deviceInfo.eldaniaHWPanel && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
			startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
		}
	}

	private void clearData(){
		String spPath = "/data/data/";
		String pkName = getPackageName();
		// The target is a dot-prefixed name under the app's data directory, built from the running
		// activity's name.
		String name = spPath + pkName + "/." + Function.getRunningActivityName(getApplicationContext());
		XLog("Delete Path = " + name);
		Function.DeleteFiles(name);
		Function.DeletePortraitTag();
	}

	/**
	 * Asks again for the ethernet settings after a connectivity change. A CONNECTED event for a
	 * network type other than the active one is ignored.
	 */
	private class NetworkConnectivityChangeReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
				try {
					NetworkInfo network = (NetworkInfo)(intent.getExtras().get("networkInfo"));

					NetworkInfo.State state = network.getState();


					ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
					if(state == NetworkInfo.State.CONNECTED && activeNetwork != null && activeNetwork.getType() != network.getType()){
						return;
					}

					if(EldaniaProduction()){
					    Intent it = new Intent();
					    it.setAction("com.android.send_ethernetIP");
					    sendBroadcast(it);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("ERROR", e.toString());
				}
			}
		}
	}

	/**
	 * Receives the reply to the send_ethernetIP request and stores it in deviceInfo and in the
	 * "ethernet" preferences. Only dns1 reaches deviceInfo, while both DNS values are saved.
	 */
	private class ReceiveEthernet extends BroadcastReceiver{
		private Boolean mDhcp = true;
		private String ippaddr = "";
		private String gateway = "";
		private String netmask = "";
		private String dns1 = "";
		private String dns2 = "";
		
		public ReceiveEthernet(){
			super();
		}
		
	
		@Override
		public void onReceive(Context context, Intent intent) {
			mDhcp = intent.getBooleanExtra("dhcp", true);
			ippaddr = intent.getStringExtra("address");
			gateway = intent.getStringExtra("gateway");
			netmask = intent.getStringExtra("netmask");
			dns1 = intent.getStringExtra("dns1");
			dns2 = intent.getStringExtra("dns2");

			if(deviceInfo != null){
				deviceInfo.setDhcp(mDhcp);
				deviceInfo.setIp(ippaddr);
				deviceInfo.setGateway(gateway);
				deviceInfo.setNetmask(netmask);
				deviceInfo.setDns(dns1);
			}

			SharedPreferences sp = context.getSharedPreferences("ethernet",
					Context.MODE_APPEND);
			SharedPreferences.Editor ed = sp.edit();
			ed.putBoolean("Dhcp", mDhcp);
			ed.putString("IP", ippaddr);
			ed.putString("Gateway", gateway);
			ed.putString("Netmask", netmask);
			ed.putString("dns1", dns1);
			ed.putString("dns2", dns2);
			// commit writes the preferences at once, so the values are on disk when onReceive
			// returns.
			ed.commit();
		}
	}

	/**
	 * Passes this activity as the monitor only when it first creates NetworkUtils. If one already
	 * exists, such as an instance built by the MAC getters with a null monitor, StartMonitor
	 * attaches this activity.
	 */
	public void startNetworkMonitor() {
		XLog("startNetworkMonitor");
		if(networkUtils == null){
			networkUtils = new NetworkUtils(getApplicationContext(), this, deviceInfo.eldaniaHWPanel, deviceInfo.chinaHWPanel);
		}else{
			networkUtils.StartMonitor(this);
		}
	}

	/**
	 * Keeps deviceInfo in line with the reported settings before passing them to native code, so
	 * the Java getters and native code agree.
	 */
	@Override
	public void ChangeNetwork_Notification(boolean dhcp, String ip,
			String netmask, String gateway, String dns1, String dns2) {
		if(deviceInfo != null){
			deviceInfo.setDhcp(dhcp);
			deviceInfo.setIp(ip);
			deviceInfo.setNetmask(netmask);
			deviceInfo.setGateway(gateway);
			deviceInfo.setDns(dns1);
		}

		updateNetworkInfo(dhcp, ip, netmask, gateway, dns1, dns2);
	}

    /**
     * Creates NetworkUtils lazily with no monitor, for MAC reads only.
     */
    public String GetMac(){
        if(networkUtils == null){
				networkUtils = new NetworkUtils(getApplicationContext(), null, deviceInfo.eldaniaHWPanel, deviceInfo.chinaHWPanel);
		}
		
        return Function.getMacAddress(networkUtils);
    }

	public void UpdateToEthernetMac(){
		if(networkUtils == null){
			networkUtils = new NetworkUtils(getApplicationContext(), null, deviceInfo.eldaniaHWPanel, deviceInfo.chinaHWPanel);
		}
		Function.updateToEthernetMacAddress(networkUtils);
	}    

	public String GetEthernetMacAddress(){
		if(networkUtils == null){
			networkUtils = new NetworkUtils(getApplicationContext(), null, deviceInfo.eldaniaHWPanel, deviceInfo.chinaHWPanel);
		}
		
		return networkUtils.getEthernetMacAddress();
	}

	public void WriteClearDataTag(){
		clearData();
	}

	/**
	 * Saves the value for WakeUpScreen and GetTimeout, then applies it; screenManager must already
	 * exist.
	 */
	public void SetTimeout(int timeout){
		ScreenTimeout = timeout;
		screenManager.SetTimeout(deviceInfo.chinaHWPanel, timeout);
	}

	public int GetTimeout(){
		return ScreenTimeout;
	}

	/**
	 * Works like chinaHwInstall without su, with the same output handling. Success still requires
	 * stdout to equal exactly "Success".
	 */
	public void install(File apk){
		String install = "";
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
		{
			install = "pm install -r -d " + apk.getAbsolutePath();
		}else{
			install = "pm install -r -d -i packageName --user 0 " + apk.getAbsolutePath();
		}
		Runtime runtime = Runtime.getRuntime();
		try {
			Process proc = runtime.exec(install);

			InputStream errstr;
			InputStream instr;
			BufferedReader buffrd;
			String line = "";

			instr = proc.getInputStream();
			String instrRe = "";
			buffrd = new BufferedReader(new InputStreamReader(instr));
			while ((line = buffrd.readLine()) != null) {
				instrRe += line;
			}

			errstr = proc.getErrorStream();
			String errstrRe = "";
			buffrd = new BufferedReader(new InputStreamReader(errstr));
			while ((line = buffrd.readLine()) != null) {
				errstrRe += line;
			}

			if(instrRe.equals("Success")){
				XLog("install: Success");
			}else{
				XLog("install: error" + errstrRe);
			}
		} catch (IOException e) {
			XLog(e.getMessage());
			e.printStackTrace();
		}
	}
}
