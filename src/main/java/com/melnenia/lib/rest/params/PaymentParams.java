/*
 * Collects everything an app passes for one payment or refund: credentials, terminal type,
 * operation type, amount and discount, description, customer mail and phone, signature, original
 * transaction number and client payment id. It is a mutable bean with no checks of its own; the
 * example fills it in HostActivity.onCreate and hands it to MelneNiaApi.startTransaction.
 */
package com.melnenia.lib.rest.params;

import com.melnenia.lib.MelneNiaApi;
import com.melnenia.lib.beans.TerminalType;

/**
 * Параметры платежа или возврата, которые приложение передаёт в MelneNiaApi.
 */
public class PaymentParams {

    private String login;
    private String password;
    private TerminalType terminalType;
    /**
     * Chooses payment or refund; the example sets PAYMENT, and transactionNumber is documented as
     * needed only for a refund.
     */
    private MelneNiaApi.OperationType operationType;
    /**
     * Сумма; null не проходит проверку аргументов.
     */
    private Double amount;
    /**
     * A primitive, so it is 0.0 unless set, unlike the boxed amount that can stay null.
     */
    private double discount;
    private String description;
    /**
     * Both mail and phone may stay null; the example sets neither.
     */
    private String mail;
    private String phone;
    /**
     * Подпись покупателя; для платежа через DATECS_DRD50 обязательна.
     */
    private byte[] signature;
    /**
     * Номер исходной транзакции; обязателен для возврата.
     */
    private String transactionNumber;
    /**
     * Ид. платежа на стороне приложения; повтор того же ид. продолжает уже начатый платёж.
     */
    private String clientPaymentId;

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public TerminalType getTerminalType() {
        return terminalType;
    }

    public void setTerminalType(TerminalType terminalType) {
        this.terminalType = terminalType;
    }

    public MelneNiaApi.OperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(MelneNiaApi.OperationType operationType) {
        this.operationType = operationType;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Returns the stored array itself, so changes the caller makes after setSignature show up
     * here.
     */
    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public String getTransactionNumber() {
        return transactionNumber;
    }

    public void setTransactionNumber(String transactionNumber) {
        this.transactionNumber = transactionNumber;
    }

    public String getClientPaymentId() {
        return clientPaymentId;
    }

    public void setClientPaymentId(String clientPaymentId) {
        this.clientPaymentId = clientPaymentId;
    }
}
