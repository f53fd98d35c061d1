package com.evretec.k21gpio;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Switches the K21's power line through its GPIO value file.
 */
public class K21GpioController {
    private static final String TAG = "K21GpioController";
    public static final String K21_POWER_PATH = "/dev/k21_power";

    public void K21PowerOn() {
        write("1");
    }

    public void K21PowerOff() {
        write("0");
    }

    private void write(String value) {
        try (FileOutputStream out = new FileOutputStream(K21_POWER_PATH)) {
            out.write(value.getBytes());
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + K21_POWER_PATH, e);
        }
    }
}
