package com.Eldania.SolaroControl;

import android.content.Intent;
import android.os.Environment;

import com.Eldania.SolaroControl.stubs.ShadowLocalSocket;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

/** Test helpers: a panel of a given board, its logs, and what reached the panel's tools. */
final class Panel {
    static final File TOOLS_LOG = new File(System.getenv("PANEL_TOOLS_LOG"));

    private Panel() {
    }

    /** Starts SolaroControl from the launcher on a board (null: Robolectric's own board). */
    static ActivityController<SolaroControl> start(String board) {
        if (board != null) ShadowBuild.setBoard(board);
        ShadowEnvironment.addExternalDir("panel");
        TOOLS_LOG.delete();
        ShadowLocalSocket.reset();
        return Robolectric.buildActivity(SolaroControl.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EldaniaLog")) {
            if (item.msg.startsWith(text)) return true;
        }
        return false;
    }

    /** The command lines that the panel's tools su, getprop and pm got. */
    static List<String> tools() {
        try {
            return TOOLS_LOG.exists() ? Files.readAllLines(TOOLS_LOG.toPath()) : new ArrayList<String>();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The su and pm command lines only: a DHCP poller that an earlier test started may still call getprop. */
    static List<String> commands() {
        List<String> lines = tools();
        lines.removeIf(line -> line.startsWith("getprop"));
        return lines;
    }

    /** A file under EldaniaDeviceApp/ on the external storage. */
    static File deviceApp(String name) {
        return new File(Environment.getExternalStorageDirectory() + "/EldaniaDeviceApp/" + name);
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes());
        }
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /** Runs the job and tells whether it asked the process to exit (the exit itself is refused). */
    static boolean exits(Runnable job) {
        final boolean[] exited = {false};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exited[0] = true;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            job.run();
        } catch (SecurityException refused) {
            // the exit that the job asked for
        } finally {
            System.setSecurityManager(null);
        }
        return exited[0];
    }

    /** Waits up to 5 s for a background poller to make the condition true. */
    static boolean within5s(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        return condition.getAsBoolean();
    }
}
