/*
 * Holds payment verification data that Jackson maps straight onto the private fields, ignoring
 * getters and setters and dropping unknown JSON properties. Most values stay raw strings. Flag
 * fields hold "1" for true, and helper methods turn them into booleans, while created is parsed to
 * an integer only on request. TransactionResult copies part of these values into TransactionInfo.
 */
package com.melnenia.lib.beans;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Field visibility ANY makes Jackson bind JSON keys to the field names, so renaming a field
 * changes its key while getter and setter names do not matter; fields absent from the JSON keep
 * their initial values.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, isGetterVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PaymentVerification {

    /**
     * termid and cardholder start as empty strings rather than null, unlike the other strings.
     */
    private String termid = "";
    private String cardholder = "";
    private String tid;
    private String tc;

    private String aid;
    private String tvr;
    private String code;
    private String companyName;
    private String inn;
    private String cardLabel;
    private String needAdvice;
    private DolData dol;
    private String interval;
    private String rrn;
    private String pan;

    private String iccRelatedData;
    private String fw_sk;
    private String fw_kcv;

    private String tlv;
    private String cid;

    private List<String> aid_selection_commands;
    private List<String> aid_labels;

    private String message;
    private String number;
    private String approval;
    private String created;

    private PayerInfo payerInfo;

    private String needUpdate;
    private String needUpdateCatalogue;
    private String needUpdateOrders;
    private String needUpdateConfig;

    private String operationType;

    private String fiscalReceiptPrinted;

    /**
     * Defaults used when the JSON omits these keys: no PIN entered, signature required.
     */
    private boolean pinEntered = false;
    private boolean signRequired = true;

    private String sdkClientPaymentId;

    public String getTermid() {
        return termid;
    }

    public void setTermid(String termid) {
        this.termid = termid;
    }

    public String getCardholder() {
        return cardholder;
    }

    public void setCardholder(String cardholder) {
        this.cardholder = cardholder;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getTc() {
        return tc;
    }

    public void setTc(String tc) {
        this.tc = tc;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getTvr() {
        return tvr;
    }

    public void setTvr(String tvr) {
        this.tvr = tvr;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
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

    public String getCardLabel() {
        return cardLabel;
    }

    public void setCardLabel(String cardLabel) {
        this.cardLabel = cardLabel;
    }

    public boolean isNeedAdvice() {
        // True only for exactly "1"; null, "0" or any other text gives false.
        return needAdvice != null && needAdvice.equals("1") ? true : false;
    }

    public String getNeedAdvice() {
        return needAdvice;
    }

    public void setNeedAdvice(String needAdvice) {
        this.needAdvice = needAdvice;
    }

    public DolData getDol() {
        return dol;
    }

    public void setDol(DolData dol) {
        this.dol = dol;
    }

    public String getInterval() {
        return interval;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public String getRrn() {
        return rrn;
    }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    /**
     * Has no setter, so the value can only arrive through field deserialization.
     */
    public String getIccRelatedData() {
        return iccRelatedData;
    }

    public String getTlv() {
        return tlv;
    }

    public void setTlv(String tlv) {
        this.tlv = tlv;
    }

    public String getFw_sk() {
        return fw_sk;
    }

    public void setFw_sk(String fw_sk) {
        this.fw_sk = fw_sk;
    }

    public String getFw_kcv() {
        return fw_kcv;
    }

    public void setFw_kcv(String fw_kcv) {
        this.fw_kcv = fw_kcv;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public List<String> getAid_selection_commands() {
        return aid_selection_commands;
    }

    public void setAid_selection_commands(List<String> aid_selection_commands) {
        this.aid_selection_commands = aid_selection_commands;
    }

    public List<String> getAid_labels() {
        return aid_labels;
    }

    public void setAid_labels(List<String> aid_labels) {
        this.aid_labels = aid_labels;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getApproval() {
        return approval;
    }

    public void setApproval(String approval) {
        this.approval = approval;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public Integer getCreatedTimestamp() {
        // Parses created with Integer.valueOf: null gives null, "1700" gives 1700, and non-numeric
        // or out-of-range text throws NumberFormatException.
        return null == created ? null : Integer.valueOf(created);
    }

    public boolean isNeedUpdate() {
        // Uses the same exact "1" test as the other flags, with an empty check first.
        return !TextUtils.isEmpty(needUpdate) && needUpdate.equals("1") ? true : false;
    }

    public void setNeedUpdate(String needUpdate) {
        this.needUpdate = needUpdate;
    }

    public PayerInfo getPayerInfo() {
        return payerInfo;
    }

    public void setPayerInfo(PayerInfo payerInfo) {
        this.payerInfo = payerInfo;
    }

    /**
     * Reads needUpdateCatalogue even though the method name is shorter.
     */
    public boolean isNeedUpdateCatalog() {
        return !TextUtils.isEmpty(needUpdateCatalogue) && needUpdateCatalogue.equals("1") ? true : false;
    }

    public boolean isNeedUpdateOrders() {
        return !TextUtils.isEmpty(needUpdateOrders) && needUpdateOrders.equals("1") ? true : false;
    }

    public String getNeedUpdateCatalogue() {
        return needUpdateCatalogue;
    }

    public void setNeedUpdateCatalogue(String needUpdateCatalogue) {
        this.needUpdateCatalogue = needUpdateCatalogue;
    }

    public String getNeedUpdateOrders() {
        return needUpdateOrders;
    }

    public void setNeedUpdateOrders(String needUpdateOrders) {
        this.needUpdateOrders = needUpdateOrders;
    }

    /**
     * Unlike the other update flags, needUpdateConfig has no boolean helper, so callers compare
     * the raw string.
     */
    public String getNeedUpdateConfig() {
        return needUpdateConfig;
    }

    public void setNeedUpdateConfig(String needUpdateConfig) {
        this.needUpdateConfig = needUpdateConfig;
    }

    public boolean isPinEntered() {
        return pinEntered;
    }

    public void setPinEntered(boolean pinEntered) {
        this.pinEntered = pinEntered;
    }

    public boolean isSignRequired() {
        return signRequired;
    }

    public void setSignRequired(boolean signRequired) {
        this.signRequired = signRequired;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public boolean isRefund() {
        // Any non-empty value other than exactly "payment" counts as a refund, so "refund" or
        // "PAYMENT" gives true, while null or "" gives false.
        return !TextUtils.isEmpty(operationType) && !operationType.equals("payment");
    }

    public String getFiscalReceiptPrinted() {
        return fiscalReceiptPrinted;
    }

    public void setFiscalReceiptPrinted(String fiscalReceiptPrinted) {
        this.fiscalReceiptPrinted = fiscalReceiptPrinted;
    }

    public boolean isFiscalReceiptPrinted() {
        // True only when the flag is exactly "1".
        return !TextUtils.isEmpty(fiscalReceiptPrinted) && fiscalReceiptPrinted.equals("1");
    }

    /**
     * Non-static inner class holding five string values under their raw keys, exposed through
     * getters only.
     */
    public class DolData {

        private String _71;
        private String _72;
        private String _91;
        private String _89;
        private String _8A;

        public String get_71() {
            return _71;
        }

        public String get_72() {
            return _72;
        }

        public String get_91() {
            return _91;
        }

        public String get_89() {
            return _89;
        }

        public String get_8A() {
            return _8A;
        }
    }

    /**
     * TransactionResult copies this into TransactionInfo as the client payment id.
     */
    public String getSdkClientPaymentId() {
        return sdkClientPaymentId;
    }

    public void setSdkClientPaymentId(String sdkClientPaymentId) {
        this.sdkClientPaymentId = sdkClientPaymentId;
    }
}
