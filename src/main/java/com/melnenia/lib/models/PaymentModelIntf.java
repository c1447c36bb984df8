package com.melnenia.lib.models;

import android.content.Context;

import com.melnenia.lib.TransactionResult;
import com.melnenia.lib.rest.params.PaymentParams;

import java.util.List;

/**
 * Интерфейс для платёжной модели
 */
public interface PaymentModelIntf {

    /**
     * Callback
     */
    interface PaymentModelCallback {

        /**
         * Соединение установлено
         */
        void connected();

        /**
         * Соединение разорвано
         */
        void disconnected();

        /**
         * Карта распознана
         */
        void cardDetected();

        /**
         * Запрос проведения платежа отправлен
         */
        void requestSended();

        /**
         * Список приложений для выбора (при применении платежной карты, имеющей несколько приложений, для возможности выбора приложения, с которым держатель хочет провести операцию).
         *
         * @param applications Идентификаторы приложений
         */
        void applicationSelection(List<String> applications);

        /**
         * Платёж проведен успешно
         *
         * @param result  данные по транзакции
         */
        void transactionSuccess(TransactionResult result);

        /**
         * Платеж завершен ошибкой
         *
         * @param result  данные по транзакции
         */
        void transactionError(TransactionResult result);

        /**
         * Ошибка авторизации
         *
         * @param error        Сообщение об ошибке
         */
        void authError(String error);

    }

    /**
     * Начать платеж
     *
     * @param context               Context приложения или Service
     * @param params                Параметры платежа
     * @param callback              Callback результата выполнения
     */
    void start(Context context, PaymentParams params, PaymentModelCallback callback);

    /**
     * Закончить платёж
     */
    void stop();

    /**
     * Возвращает уровень заряда ридера
     *
     * @return Уровень заряда ридера
     */
    int getChargeLevel();

    /**
     * Возвращает текущий результат прохождения платежа
     *
     * @return текущий результат прохождения платежа от 0 до 1
     */
    double getProgress();

    /**
     * Выбрать приложение для проведения платежа
     *
     * @param selectedIndex Выбранный индекс
     */
    void applicationSelection(int selectedIndex);
}
