package com.melnenia.lib.rest;

/**
 * Обработчик для приёма данных с сервера.
 */
public interface RestResult {

    /**
     * Метод вызывается при успешном ответе.
     * @param task Задача, выполнившая запрос.
     * @param errorCode Код ошибки запроса.
     * @param rezult Пришедший объект с сервера.
     */
	public void success(Object task, int errorCode, Object rezult);

    /**
     * Вызывыается при неудачном запросе.
     * @param task Задача, выполнившая запрос.
     * @param errorCode Код ошибки запроса.
     * @param error Сообщение об ошибке запроса.
     * @param rezult Пришедший объект с сервера.
     */
	public void error(Object task, int errorCode, String error, Object rezult);

}
