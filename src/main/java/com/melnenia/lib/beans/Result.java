package com.melnenia.lib.beans;

/**
 * Ответ сервера, приведённый к общему виду: объект данных, код ошибки и сообщение.
 * Код 0 означает успех, 1 - нет соединения, -1 - ответ не удалось получить или разобрать.
 *
 * @param <T> тип объекта данных
 */
public class Result<T> {

    private T entity;
    /**
     * Starts at 0, which means success, so every failure path must set a code explicitly.
     */
    private int errorCode;
    private String message;

    public T getEntity() {
        return entity;
    }

    public void setEntity(T entity) {
        this.entity = entity;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
