/*
 * Stand-in for the vendor's native integrity library (libNEJni), which does not exist off the
 * device. It makes the checks that can be made from Java: a su binary (code 0, unsafe
 * environment) and a Frida agent mapped into this process (code 2). On a pass it opens the main
 * screen through N23, on a failure it hands N23 the code.
 */
package com.app.jni;

import android.app.Activity;
import android.os.Process;

import com.apps.N23;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class NEJni {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su"};
    private static final String MAPS_PATH = "/proc/self/maps";

    public static void call_process(Activity activity) {
        int code = check();
        if (code < 0) {
            N23.launchMainActivity();
        } else {
            N23.showErrorCode(code);
        }
    }

    /** Returns the failed check's code, or -1 when every check passes. */
    static int check() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) return 0;
        }
        try {
            String maps = new String(Files.readAllBytes(new File(MAPS_PATH).toPath()), StandardCharsets.ISO_8859_1);
            if (maps.contains("frida")) return 2;
        } catch (Exception ignored) {
            // no maps file to read: nothing is mapped that could be checked
        }
        return -1;
    }

    /** The native library ends the process once the user leaves the error dialog. */
    public static void call__process05() {
        Process.killProcess(Process.myPid());
    }
}
