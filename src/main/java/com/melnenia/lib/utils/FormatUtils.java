package com.melnenia.lib.utils;

public class FormatUtils {
    /**
     * Проверяет, что строка состоит только из цифр; null и пустая строка числом не считаются.
     */
    public static boolean isNumeric(String value) {
        // \d here means ASCII digits only, so "-5", "1.5" and " 7" give false.
        return value != null && value.matches("\\d+");
    }
}
