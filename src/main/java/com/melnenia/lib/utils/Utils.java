package com.melnenia.lib.utils;

import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.TimeZone;
import java.util.UUID;

public class Utils {
    public static UUID createUUID() {
        return UUID.randomUUID();
    }

    /**
     * Смещение часового пояса устройства от UTC в минутах
     */
    public static int getOffsetTimeZone() {
        // Counts the daylight saving in effect now: UTC+3 gives 180, and UTC-5 gives -300.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }

    /**
     * ОС устройства и её версия
     */
    public static String getDeviceInfo() {
        return "Android " + Build.VERSION.RELEASE;
    }

    /**
     * Идентификатор устройства, построенный из описания сборки, без обращения к Context
     */
    public static String getImei() {
        // The same build values give the same UUID on every device that shares them.
        String build = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        return UUID.nameUUIDFromBytes(build.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
