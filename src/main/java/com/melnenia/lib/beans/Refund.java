package com.melnenia.lib.beans;

/**
 * Данные текущего возврата. Хранится через Global в настройках (Gson).
 */
public class Refund {

    /**
     * Ошибка последнего возврата, null если ошибки нет.
     */
    private String error;

    public String getError() {
        return error;
    }

    /**
     * Pass null to clear a previous refund error.
     */
    public void setError(String error) {
        this.error = error;
    }
}
