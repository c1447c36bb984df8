/*
 * Holds what a finished transaction produced, as plain strings with one getter and one setter each
 * and no checks, so any field stays null until it is set. The example reads it through
 * TransactionResult.getTransactionInfo() in transactionSuccess and prints the number, approval
 * code, RRN, card label, PAN, creation time, company name and INN.
 */
package com.melnenia.lib;

/**
 * Data of a finished transaction, handed to the app through TransactionResult.
 */
public class TransactionInfo {

    /**
     * Has the same name as PaymentParams.clientPaymentId, the app-side payment id; this class does
     * nothing to link the two.
     */
    private String clientPaymentId;
    private String aid;
    private String authorizationCode;
    private String responseCode;
    private String cardLabel;
    private String companyName;
    private String inn;
    private String melneniaTransactionNumber;
    private String pan;
    private String rrn;
    private String tvr;
    /**
     * Kept as text; no date format is parsed or checked here.
     */
    private String created;

    public String getClientPaymentId() {
        return clientPaymentId;
    }

    public void setClientPaymentId(String clientPaymentId) {
        this.clientPaymentId = clientPaymentId;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getCardLabel() {
        return cardLabel;
    }

    public void setCardLabel(String cardLabel) {
        this.cardLabel = cardLabel;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getInn() {
        return inn;
    }

    public void setInn(String inn) {
        this.inn = inn;
    }

    public String getMelneniaTransactionNumber() {
        return melneniaTransactionNumber;
    }

    public void setMelneniaTransactionNumber(String melneniaTransactionNumber) {
        this.melneniaTransactionNumber = melneniaTransactionNumber;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getRrn() {
        return rrn;
    }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }

    public String getTvr() {
        return tvr;
    }

    public void setTvr(String tvr) {
        this.tvr = tvr;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }
}
