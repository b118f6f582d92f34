/*
 * Keeps one set of ethernet settings, with static defaults, and moves them to and from a text file
 * of "key:value" lines. Both the read and the write first call EthernetUtil.accessConfigFile to
 * loosen file permissions. The write emits exactly the six keys the read recognises, so writing
 * and then reading the same path restores every field.
 */
package com.Eldania.SolaroControl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class EthConfig {

    public boolean dhcp = false;
    public String ip = "10.0.0.8";
    public String subnet = "255.255.255.0";
    public String gateway = "10.0.0.1";
    public String dns1 = "8.8.8.8";
    public String dns2 = "4.4.4.4";

    public EthConfig() {
    }

    /**
     * Failures while opening or parsing are printed and swallowed, so a missing file leaves the
     * fields unchanged and a partial read keeps whatever was parsed so far; only close can throw
     * out.
     */
    public void readConfigFile(String filePath) throws IOException {
        File configFile = new File(filePath);
        FileInputStream fileInputStream = null;
        try {
            EthernetUtil.accessConfigFile();
            fileInputStream = new FileInputStream(configFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
            String line = reader.readLine();
            while (line != null) {
                String[] arr = line.split(":");
                String key = arr[0].trim();
                String value = arr.length > 1 ? arr[1].trim() : "";
                // Keys are matched by substring in this order and the first match wins;
                // unrecognised keys, including blank lines, are skipped.
                if (key.contains("dhcp")) {
                    // Any value containing "true" turns DHCP on; everything else, including an
                    // empty value, turns it off.
                    dhcp = value.contains("true");
                } else if (key.contains("ip")) {
                    ip = value;
                } else if (key.contains("subnet")) {
                    subnet = value;
                } else if (key.contains("gateway")) {
                    gateway = value;
                } else if (key.contains("dns1")) {
                    dns1 = value;
                } else if (key.contains("dns2")) {
                    dns2 = value;
                }
                line = reader.readLine();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null)
                fileInputStream.close();
        }
    }

    public void writeConfigFile(String filePath) throws IOException {
        EthernetUtil.accessConfigFile();
        File configFile = new File(filePath);
        StringBuilder builder = new StringBuilder();
        // Lines end in CRLF, which readLine strips on the way back in.
        builder.append("dhcp:" + dhcp + "\r\n");
        builder.append("ip:" + ip + "\r\n");
        builder.append("subnet:" + subnet + "\r\n");
        builder.append("gateway:" + gateway + "\r\n");
        builder.append("dns1:" + dns1 + "\r\n");
        builder.append("dns2:" + dns2 + "\r\n");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(configFile);
            fos.write(builder.toString().getBytes());
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null)
                fos.close();
        }

    }

    public boolean isDhcp() {
        return dhcp;
    }
}
