package com.melnenia.lib.retrofit;

/**
 * Ответ сервера: код (0 - успех, 401 - сессия не действительна), сообщение и данные.
 * Имена полей те же, что читают классы rest.result.
 */
public class MelneniaResponse<T> {
    private int error;
    private String message;
    private T data;

    /**
     * Reads the error key. Gson binds by field name, so renaming the field breaks parsing.
     */
    public int getCode() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
