package com.Eldania.SolaroControl.stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the panel's socket services (su_server, com.zyk.ethernetconfig.localsocket,
 * DisplayTimeout, DisplayDimTimeout, DisplayOffTimeout): a Robolectric shadow of LocalSocket that
 * records each message, its text up to a trailing NUL, under the socket's name, and logs it.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private static final List<String[]> sent = new ArrayList<>();

    private String name;
    private OutputStream output;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) {
        name = endpoint.getName();
    }

    @Implementation
    protected OutputStream getOutputStream() {
        if (output == null) {
            output = new ByteArrayOutputStream() {
                @Override
                public void close() {
                    String text = toString();
                    if (text.endsWith("\0")) text = text.substring(0, text.length() - 1);
                    synchronized (sent) {
                        sent.add(new String[]{name, text});
                    }
                    Log.d("PanelSocket", name + " <- " + text);
                }
            };
        }
        return output;
    }

    /** The messages the panel got on the socket of that name, oldest first. */
    public static List<String> messages(String socketName) {
        List<String> result = new ArrayList<>();
        synchronized (sent) {
            for (String[] message : sent) {
                if (message[0].equals(socketName)) result.add(message[1]);
            }
        }
        return result;
    }

    /** Forgets every message; Robolectric keeps this static for the whole JVM. */
    public static void reset() {
        synchronized (sent) {
            sent.clear();
        }
    }
}
