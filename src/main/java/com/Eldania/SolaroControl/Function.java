/*
 * Static helpers for an Android panel app that identify the device, keep small settings files on
 * external storage, and send system commands through local sockets. The class holds no fields.
 * Paired methods share state only through files and formats that both of them hard-code:
 * WriteBootInfo and ReadBootInfo share the Boot file and its "Key=Value" lines joined by CRLF,
 * WriteEthernetInfoXML and ReadEthernetInfoXML share one XML element, and getMacAddress caches a
 * MAC in mac_preference. Readers handle a missing file by leaving fields unchanged or returning
 * defaults, so a read before any write is allowed. Reboot and the Ethernet methods hand work to
 * outside services through ethernetConfig and sucmd, which log socket errors instead of throwing.
 */
package com.Eldania.SolaroControl;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class Function {

    
    public static String ReadDeviceSerialNumber()
    {
        // Failures of readSDFile are swallowed, so a missing or unreadable sn.txt yields the empty
        // string, not null as getSerialNumber returns on failure.
        String snPath = Environment.getExternalStorageDirectory() + "/EldaniaDeviceApp/sn.txt";

        String snString = "";
        try {
            snString = readSDFile(snPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return snString;
    }
    
    public static String getSerialNumber(){
        String serialNumberStr=null;
        // android.os.SystemProperties is not public API, so it is reached by reflection; get is
        // static, so the receiver passed to invoke is ignored. Any failure is swallowed and the
        // method returns null, which ReadDeviceModel checks before use.
        try {
            Class<?> c =Class.forName("android.os.SystemProperties");
            Method get =c.getMethod("get", String.class);

            serialNumberStr =(String)get.invoke(c, "ro.serialno");

            System.out.println(serialNumberStr);
        } catch (Exception ignored) {
        }
        return serialNumberStr;
    }

    // Tries up to 30 times to read the boot configuration file
    public static void ReadBootInfo(DeviceInfo deviceInfo,Context context)
    {
        // filepath first holds the Boot file's path and is then reused for that file's contents.
        String filepath;

        for (int i = 0 ;i<30 ;i++ )
        {
            try {
                // From Android Q the file lives in the app-specific external directory; earlier
                // versions use a fixed folder at the root of external storage, the same places
                // WriteBootInfo writes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    String path = context.getExternalFilesDir(null).getAbsolutePath();
                    filepath = path + "/Boot";

                    filepath = readSDFile(filepath);
                }else {
                    filepath = Environment.getExternalStorageDirectory() + "/NeuPanelTouch/Boot";
                    filepath = readSDFile(filepath);
                }
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            // Lines are split on CRLF as WriteBootInfo writes them. A file with bare LF, e.g.
            // "Boot=Ture\nApp=X", stays one line whose split on "=" gives three parts, so both
            // keys are ignored.
            String[] lines = filepath.split("\r\n");
            String appName = "";
            for (String line :lines)
            {
                // Only lines with exactly one "=" count; a value that itself contains "=" gives
                // three or more parts and the line is skipped.
                String[] keyValue = line.split("=");

                if (keyValue.length == 2) {

                    if (keyValue[0].trim().equals("Boot")) {
                        // Only the literal "Ture", the same spelling WriteBootInfo emits, sets
                        // boot; any other value leaves the field as it was, because this reader
                        // never sets it to false.
                        if (keyValue[1].trim().equals("Ture")) {
                            deviceInfo.boot = true;
                        }
                    } else if (keyValue[0].trim().equals("App")) {
                        appName = keyValue[1].trim();
                    }
                }
            }


            // bootApp changes only when the App value equals an enum constant's toString exactly;
            // an unknown or missing App leaves the previous choice.
            for (DeviceInfo.BOOTAPPNAME name : DeviceInfo.BOOTAPPNAME.values())
            {
                if (name.toString().equals(appName))
                {
                    deviceInfo.bootApp = name;
                }
            }
            // Reaching here means the read succeeded, so the retry loop ends after one parse.
            break;
        }
        return;
    }


    private static String readSDFile(String fileName) throws IOException {
        // The buffer is sized from available() and filled by a single read, then decoded as UTF-8;
        // a missing file surfaces as FileNotFoundException, an IOException.
        File file = new File(fileName);
        FileInputStream fis = new FileInputStream(file);
        int length = fis.available();
        byte[] buffer = new byte[length];
        fis.read(buffer);
        String res = new String(buffer, "UTF-8");
        fis.close();

        return res;
    }


    /**
     * Overwrites any existing file; the string is encoded with the platform default charset, and
     * the stream is closed even when the write throws.
     */
    private static void writeSDFile(String fileName, String write_str) throws IOException {
        FileOutputStream fos = null;

        try {
            File file = new File(fileName);
            fos = new FileOutputStream(file);
            fos.write(write_str.getBytes());
        }
        finally {
            if (fos != null) {
                fos.close();
            }
        }
    }
    
    public static boolean FindInstallSoftware(Context context, String pkgName) {
        PackageManager packageManager;
        List<PackageInfo> pInfo;

        // Scans every installed package, fetched with no extra flags, comparing names exactly and
        // returning true on the first match.
        packageManager = context.getPackageManager();
        pInfo = packageManager.getInstalledPackages(0);
        for (int i = 0; i < pInfo.size(); i++) {
            if (pInfo.get(i).packageName.equals(pkgName))
                return true;
        }
        return false;
    }

    public static void WriteBootInfo(DeviceInfo deviceInfo, Context context)
    {
        // Mirrors what ReadBootInfo parses, two CRLF-separated lines such as
        // "Boot=Ture\r\nApp=<enum name>"; bootApp must be non-null because toString is called on
        // it.
        String writeStr = deviceInfo.boot ? "Boot=" + "Ture" : "Boot=" + "False";
        writeStr += "\r\n" + "App=" + deviceInfo.bootApp.toString();
        File file;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String path = context.getExternalFilesDir(null).getAbsolutePath();

            file = new File(path + "/Boot");

            try {
                writeSDFile(file.getAbsolutePath() , writeStr);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }else {
            // Before Q the folder is created first; if it is absent and cannot be created, nothing
            // is written and no error is reported.
            if (isFolderExists(Environment.getExternalStorageDirectory() + "/NeuPanelTouch")) {
                file = new File(Environment.getExternalStorageDirectory() + "/NeuPanelTouch/Boot");

                try {
                    writeSDFile(Environment.getExternalStorageDirectory() + "/NeuPanelTouch/Boot" , writeStr);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String getProduction()
    {
        String productionString = null;
        try {
            // Errors are printed and leave productionString null, which the next check turns into
            // a null result.
            productionString = readSDFile("system/etc/NeuPanel.key");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (productionString == null ) return null;

        // Returns the text after the first "=" on the first line whose trimmed key is
        // "production". The value is not trimmed, so "production=eldania " yields "eldania " and
        // fails the equals check in ReadDeviceModel.
        String[] lines = productionString.split("\r\n");
        for (String line :lines)
        {
            String[] keyValue = line.split("=");
            if (keyValue.length > 1) {
                if (keyValue[0].trim().equals("production")) {
                    return keyValue[1];
                }
            }
        }
        return null;
    }

    public static void ReadDeviceModel(DeviceInfo deviceInfo)
    {
        String buildBoard = Build.BOARD;
        String buildModel = Build.MODEL;

        // Checks run in order and match substrings, so an earlier matching test wins even if a
        // later one also matches. The hardware flags are only ever set to true here, and the
        // fallback branch leaves them as they were.
        if (buildBoard.contains("JazzEQ-Eldania") || buildModel.contains("XTouch50"))
        {
            deviceInfo.deviceModel = DeviceInfo.DEVICEMODEL.XTouch50;
            deviceInfo.eldaniaHWPanel = true;
        } else if (buildBoard.contains("Melody-Eldania") || buildBoard.contains("Melody-Xil-Truly") || buildModel.contains("XTouch80"))
        {
            deviceInfo.deviceModel = DeviceInfo.DEVICEMODEL.XTouch80;
            deviceInfo.eldaniaHWPanel = true;
        } else if (buildBoard.contains("ELDANIA-050")) {
            deviceInfo.deviceModel = DeviceInfo.DEVICEMODEL.TP5;
            String serialNumberStr = getSerialNumber();
            // On a ELDANIA-050 board, a serial number containing "SL" reclassifies the panel from
            // TP5 to XTouch50 while still marking it as a China hardware panel.
            if (serialNumberStr != null && serialNumberStr.contains("SL")) {
                deviceInfo.deviceModel = DeviceInfo.DEVICEMODEL.XTouch50;
            }
            deviceInfo.eldaniaHWPanel = true;
            deviceInfo.chinaHWPanel = true;
        } else if (buildBoard.contains("ELDANIA-080")) {
            deviceInfo.deviceModel = DeviceInfo.DEVICEMODEL.TP8;
            deviceInfo.eldaniaHWPanel = true;
            deviceInfo.chinaHWPanel = true;
        } else {
            // Devices not recognised by board or model fall back to the production key; only the
            // exact value "eldania" selects Neupanel7, and everything else, including a missing
            // key, becomes XTouch50.
            String production = getProduction();
            if (production != null && production.equals("eldania")) {
                deviceInfo.deviceModel = DeviceInfo.DEVICEMODEL.Neupanel7;
            } else {
                deviceInfo.deviceModel = DeviceInfo.DEVICEMODEL.XTouch50;
            }

        }
    }


    // Sends the command to the ethernet configuration service over a local socket
    private static void ethernetConfig(String cmd)
    {
        // try-with-resources closes the socket even when connect fails.
        try (LocalSocket localSocket = new LocalSocket()) {
            // The one-argument LocalSocketAddress constructor uses the abstract namespace, unlike
            // sucmd, which asks for the reserved namespace.
            LocalSocketAddress localSocketAddress = new LocalSocketAddress("com.zyk.ethernetconfig.localsocket");
            localSocket.connect(localSocketAddress);
            OutputStream outputStream = localSocket.getOutputStream();
            // No terminator or length prefix is added; closing the output stream marks the end of
            // the command.
            byte[] outputBts = cmd.getBytes();
            outputStream.write(outputBts);
            localSocket.getOutputStream().flush();
            localSocket.getOutputStream().close();
        } catch (IOException ex) {
            Log.d("ethernetConfig", ex.getMessage());
        }
    }

    public static void EthernetDHCP()
    {
        ethernetConfig("dhcp");
    }

    public static void EthernetStaticIP(String ip,String subnet,String gateway,String dns)
    {
        String commandString = ip + "," + subnet + "," + gateway + "," + dns;
        ethernetConfig(commandString);
    }

    public static void Reboot(boolean chinaHWPanel,Context context)
    {
        // There are three routes: panels flagged chinaHWPanel by ReadDeviceModel run reboot
        // through su, Android R and later ask the su_server socket through sucmd, and older
        // versions launch a separate reboot package's entry activity.
        if (chinaHWPanel)
        {
            try{
                Runtime.getRuntime().exec("su -c reboot");
            }catch (IOException e)
            {
                Log.e("EldaniaLog",e.getMessage());
            }

        } else
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                sucmd("reboot");
            } else {
                PackageManager packageManager = context.getPackageManager();
                try {
                    Intent launchIntent = packageManager.getLaunchIntentForPackage("com.zyk.reboot");
                    if (launchIntent != null) {
                        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        context.startActivity(launchIntent);
                    } else {
                        // Throwing here routes the missing-package case into the same catch and
                        // log message as a lookup failure.
                        throw new PackageManager.NameNotFoundException("com.zyk.reboot");
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("Launch", e.getMessage());
                }
            }
        }

    }

    public static void WakeUpScreen(Context context)
    {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired; the lock is then
        // released, and the screen stays on for the usual timeout.
        WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
        wl.acquire();
        wl.release();
    }

    public static void RenameFile(String oldfilename,String newfilename){
        File oldfile = new File(oldfilename);
        File newfile = new File(newfilename);
        // The boolean from renameTo is dropped, so a failed rename is silent and callers such as
        // ReExtension cannot tell it happened.
        oldfile.renameTo(newfile);
    }

    public static String ReExtension(String filepath,String extension)
    {
        // Everything from the last dot onward is replaced, so extension must bring its own dot:
        // "/data/log.tmp" with ".txt" becomes "/data/log.txt". A path with no dot makes
        // lastIndexOf return -1 and substring throw, and a dot only in a folder name, as in
        // "/a.b/log", cuts the path at that folder.
        String newPath = filepath.substring(0, filepath.lastIndexOf("."));
        newPath += extension;
        // Any existing file or directory at the target is removed first, recursively, so the
        // rename does not collide with it.
        DeleteFiles(newPath);

        RenameFile(filepath, newPath);

        return newPath;
    }

    public static void copyFile(File source, File dest) throws IOException {
        try (FileInputStream inputStream = new FileInputStream(source);
             FileOutputStream outputStream = new FileOutputStream(dest)) {
            // Copies in 1024-byte chunks until read returns -1; dest is truncated on open, and
            // both streams close through try-with-resources.
            byte[] sourceByte = new byte[1024];
            int len = 0;
            while ( (len = inputStream.read(sourceByte)) != -1 ) {
                outputStream.write(sourceByte, 0, len);
            }
        }
    }

    public synchronized static String getAppName(Context context)
    {
        try
        {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            // labelRes is 0 when the manifest label is a literal string, not a resource; getString
            // then throws, and the catch turns that into null.
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
    
    public static String getRunningActivityName(Context context){
        ActivityManager activityManager=(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Takes the top task's activity and keeps only the simple class name, e.g.
        // "com.example.MainActivity" becomes "MainActivity"; an empty task list makes get(0)
        // throw.
        String runningActivity=activityManager.getRunningTasks(1).get(0).topActivity.getClassName();
        return runningActivity.substring(runningActivity.lastIndexOf(".")+1);
    }

    private static boolean isFolderExists(String strFolder)
    {
        // A missing folder is created with mkdirs, parents included, and the result is true if the
        // path existed or was created. exists() is also true for a regular file, so such a path
        // returns true as well.
        File file = new File(strFolder);

        if (!file.exists())
        {
            if (file.mkdirs())
            {
                return true;
            }
            else
                return false;
        }
        return true;
    }

    private static boolean deleteDirectory(String filePath) {
        boolean flag = false;
        if (!filePath.endsWith(File.separator)) {
            filePath = filePath + File.separator;
        }
        File dirFile = new File(filePath);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        flag = true;
        File[] files = dirFile.listFiles();

        // Depth-first: files are deleted directly and subdirectories by recursion, stopping at the
        // first failure, which leaves earlier deletions done and the directory itself in place.
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag) break;
            } else if (files[i].isDirectory()) {
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag) break;
            }
        }
        if (!flag) return false;

        // A directory can only be removed once it is empty, so this runs after all its children
        // are gone.
        if (dirFile.delete()) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        // Returns false for a missing path or a directory, so deleteDirectory's loop stops if a
        // file vanishes mid-walk.
        if (file.exists() && file.isFile()) {
            return file.delete();
        }
        return false;
    }

    public static boolean DeleteFiles(String filepath)
    {
        File file = new File(filepath);

        // Returns false when nothing exists at the path; otherwise it hands off to the file delete
        // or the recursive directory delete.
        if (!file.exists()) {
            return false;
        }
        if (file.isFile()) {
            return deleteFile(filepath);
        } else {
            return deleteDirectory(filepath);
        }
    }

    public static String getMacAddress(NetworkUtils networkUtils) {
        String mac_parent_path = Environment.getExternalStorageDirectory() + "/EldaniaDeviceApp/";
        String mac_path = mac_parent_path + "mac_preference";

        File parentFile = new File(mac_parent_path);
        // Only the last folder level is created, with mkdir; if that fails, the live Ethernet MAC
        // is returned without caching it.
        if (!parentFile.exists()) {
            boolean isSuccess = parentFile.mkdir();
            if (!isSuccess) {
                return networkUtils.getEthernetMacAddress();
            }
        }

        String macResult = "";
        try {
            macResult = readSDFile(mac_path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A cached value is used only if it is six colon-separated two-character groups, e.g.
        // "00:1A:2B:3C:4D:5E". A trailing newline makes the last group three characters, so that
        // cache counts as invalid and is rewritten. The characters are not checked to be
        // hexadecimal.
        if (!macResult.equals("")) {
            String[] mac = macResult.split(":");
            if (mac.length == 6 && mac[0].length() == 2 && mac[1].length() == 2 && mac[2].length() == 2 && mac[3].length() == 2 && mac[4].length() == 2 && mac[5].length() == 2) {
                return macResult;
            }
        }

        // On a missing or invalid cache the live address is fetched and written back, so the next
        // call returns it from the file.
        String result = networkUtils.getEthernetMacAddress();
        try {
            writeSDFile(mac_path,result);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void updateToEthernetMacAddress(NetworkUtils networkUtils) {
        String mac_parent_path = Environment.getExternalStorageDirectory() + "/EldaniaDeviceApp/";
        String mac_path = mac_parent_path + "mac_preference";
        // Deleting the cache forces getMacAddress down its fetch-and-write path, replacing any
        // stored address with the current Ethernet one.
        DeleteFiles(mac_path);
        getMacAddress(networkUtils);
    }

    public static void WritePortraitTag() {
        String tag_preference_parent_path = Environment.getExternalStorageDirectory() + "/EldaniaDeviceApp/";
        String tag_preference = tag_preference_parent_path + "portrait_preference_Tag";

        // The tag is an empty marker file: its presence means portrait, and isPortrait checks only
        // that it exists, never its content.
        File parentFile = new File(tag_preference_parent_path);
        if (!parentFile.exists()) {
            boolean isSuccess = parentFile.mkdir();
            if (!isSuccess) {
                return;
            }
        }

        File file = new File(tag_preference);
        try {
            // createNewFile does nothing and returns false if the tag already exists, so repeated
            // calls are harmless.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public static void DeletePortraitTag() {
        String tag_preference_parent_path = Environment.getExternalStorageDirectory() + "/EldaniaDeviceApp/";
        String tag_preference = tag_preference_parent_path + "portrait_preference_Tag";
        File parentFile = new File(tag_preference_parent_path);
        // A missing folder or tag means there is nothing to remove; the result of delete is
        // ignored.
        if (!parentFile.exists()) {
            return;
        }
        File file = new File(tag_preference);
        if (!file.exists()) {
            return;
        }

        file.delete();

    }

    public static boolean isPortrait() {
        String tag_preference_parent_path = Environment.getExternalStorageDirectory() + "/EldaniaDeviceApp/";
        String tag_preference = tag_preference_parent_path + "portrait_preference_Tag";
        File parentFile = new File(tag_preference_parent_path);
        if (!parentFile.exists()) {
            return false;
        }
        File file = new File(tag_preference);
        if (!file.exists()) {
            return false;
        }

        return true;

    }

    public static void WriteEthernetInfoXML(boolean useDHCP, String ip, String netmask, String gateway, String dns1, String dns2) {
        String ethernet_preference_parent_path = Environment.getExternalStorageDirectory() + "/EldaniaDeviceApp/";
        String ethernet_preference = ethernet_preference_parent_path + "ethernet_preference.xml";
        File parentFile = new File(ethernet_preference_parent_path);
        if (!parentFile.exists()) {
            boolean isSuccess = parentFile.mkdir();
            if (!isSuccess) {
                return;
            }
        }

        File file = new File(ethernet_preference);
        // The old file is deleted and recreated so the new document replaces it entirely.
        if (file.exists()) {
            file.delete();
        }

        FileOutputStream os = null;
        try {
            file.createNewFile();
            os = new FileOutputStream(file);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(os, "UTF-8");
            // Writes one standalone Ethernet element whose six attributes carry the settings, with
            // DHCP stored as "1" or "0"; ReadEthernetInfoXML reads the same attribute names.
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "Ethernet");

            //属性
            String _useDHCP = "0";
            if (useDHCP) {
                _useDHCP = "1";
            }
            serializer.attribute(null, "DHCP", _useDHCP);
            serializer.attribute(null, "IP", ip);
            serializer.attribute(null, "NETMASK", netmask);
            serializer.attribute(null, "GATEWAY", gateway);
            serializer.attribute(null, "DNS1", dns1);
            serializer.attribute(null, "DNS2", dns2);

            serializer.endTag(null, "Ethernet");
            serializer.endDocument();
            serializer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public static String[] ReadEthernetInfoXML() {
        // Defaults are returned when no file exists or parsing fails before an Ethernet element:
        // DHCP on, loopback IP, and zero mask, gateway and DNS. The index order matches
        // WriteEthernetInfoXML's parameters: DHCP, IP, netmask, gateway, DNS1, DNS2.
        String[] EthernetInfo = new String[]{"1", "127.0.0.1", "0.0.0.0", "0.0.0.0", "0.0.0.0", "0.0.0.0"};
        String ethernet_preference_parent_path = Environment.getExternalStorageDirectory() + "/EldaniaDeviceApp/";
        String ethernet_preference = ethernet_preference_parent_path + "ethernet_preference.xml";
        File file = new File(ethernet_preference);
        if (file.exists()) {
            try (FileInputStream input = new FileInputStream(file)) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xmlPullParser = factory.newPullParser();
                xmlPullParser.setInput(input, "utf-8");
                int eventType = xmlPullParser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {

                    switch (eventType) {
                        //文档开始事件，可以进行数据初始化处理
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        //开始元素事件
                        case XmlPullParser.START_TAG:
                            String name = xmlPullParser.getName();
                            if (name.equals("Ethernet")) {
                                //获取属性
                                String DHCP = xmlPullParser.getAttributeValue(null, "DHCP");
                                // getAttributeValue returns null for an absent attribute, so a
                                // partial element stores nulls in the array in place of the
                                // defaults.
                                String IP = xmlPullParser.getAttributeValue(null, "IP");
                                String NETMASK = xmlPullParser.getAttributeValue(null, "NETMASK");
                                String GATEWAY = xmlPullParser.getAttributeValue(null, "GATEWAY");
                                String DNS1 = xmlPullParser.getAttributeValue(null, "DNS1");
                                String DNS2 = xmlPullParser.getAttributeValue(null, "DNS2");

                                // All six slots are set together, and a later Ethernet element
                                // overwrites an earlier one.
                                EthernetInfo[0] = DHCP;
                                EthernetInfo[1] = IP;
                                EthernetInfo[2] = NETMASK;
                                EthernetInfo[3] = GATEWAY;
                                EthernetInfo[4] = DNS1;
                                EthernetInfo[5] = DNS2;
                            }
                            break;
                        //结束元素事件
                        case XmlPullParser.END_TAG:

                            break;
                    }

                    eventType = xmlPullParser.next();
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.d("EldaniaLog", "ethernet " + e.getMessage());
            }

        } else {
            Log.d("EldaniaLog", "ethernet is null");
        }

        return EthernetInfo;
    }

    // Sends a NUL-terminated command to the su_server local socket
    public static void sucmd(String msg) {
        msg += '\0';
        try (LocalSocket sc = new LocalSocket()) {
            // Connects in the reserved namespace under the name "su_server"; Reboot takes this
            // path on Android R and later with "reboot".
            LocalSocketAddress sa = new LocalSocketAddress("su_server", LocalSocketAddress.Namespace.RESERVED);
            sc.connect(sa);
            Log.i("su_server", "message = " + msg);
            // The whole string, terminator included, is logged and then sent; closing the output
            // marks the end of the message.
            sc.getOutputStream().write(msg.getBytes());
            sc.getOutputStream().flush();
            sc.getOutputStream().close();
        } catch (IOException e) {
            Log.d("sucmd", e.getMessage());
        }
    }

    public static String loadFileAsString(String filename) throws java.io.IOException {
        final int BUFLEN=1000;
        // Unlike readSDFile, this reads until end of file in 1024-char chunks, so a short read
        // cannot truncate the result. FileReader decodes with the platform default charset, and
        // the StringBuffer starts at 1000 chars and grows as needed.
        StringBuffer s=new StringBuffer(BUFLEN);
        BufferedReader file=new BufferedReader(new FileReader(filename));
        char [] b=new char[1024];

        int n;
        while ( (n=file.read(b)) != -1)
            s.append(String.valueOf(b,0,n));
        file.close();
        return s.toString();
    }
}
