package com.melnenia.lib.utils;

import android.content.Context;

import java.util.Locale;

public class StringUtils {
    /**
     * Возвращает строковый ресурс по его имени
     *
     * @param context Контекст приложения
     * @param name    Имя ресурса
     * @return Текст ресурса
     */
    public static String getResourseString(Context context, String name) {
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return context.getString(id);
    }

    /**
     * Число, дополненное слева нулями до заданной ширины
     */
    public static String fromInt(int value, int width) {
        // Wider values are not cut: fromInt(7, 3) is "007", and fromInt(1234, 3) is "1234".
        return String.format(Locale.US, "%0" + width + "d", value);
    }
}
