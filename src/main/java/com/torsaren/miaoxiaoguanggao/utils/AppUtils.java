package com.torsaren.miaoxiaoguanggao.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;

/**
 * Signs that the app runs on an emulator rather than a phone. Each check answers true for "looks
 * like an emulator"; callers refuse SMS codes and withdrawals if any of them does.
 */
public class AppUtils {
    private static final String[] PIPES = {"/dev/socket/qemud", "/dev/qemu_pipe"};

    /** No Bluetooth adapter, or one without a name. */
    public static boolean notHasBlueTooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null || TextUtils.isEmpty(adapter.getName());
    }

    /** Phones have a light sensor; emulators usually do not. */
    public static boolean notHasLightSensorManager(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sensorManager == null || sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) == null;
    }

    /** Build values that emulator images carry. */
    public static boolean isFeatures() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.toLowerCase().contains("vbox")
                || Build.FINGERPRINT.toLowerCase().contains("test-keys")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    /** An Intel or AMD (x86) processor, or the emulator's virtual hardware. */
    public static boolean checkIsNotRealPhone() {
        for (String abi : Build.SUPPORTED_ABIS) {
            if (abi.startsWith("x86")) {
                return true;
            }
        }
        String hardware = Build.HARDWARE.toLowerCase();
        return hardware.contains("goldfish") || hardware.contains("ranchu") || hardware.contains("vbox");
    }

    /** The emulator's qemu pipes exist. */
    public static boolean checkPipes() {
        for (String pipe : PIPES) {
            if (new File(pipe).exists()) {
                return true;
            }
        }
        return false;
    }
}
