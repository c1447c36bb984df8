package com.melnenia.lib.beans;

/**
 * Данные покупателя текущего платежа. Хранится через Global в настройках (Gson).
 */
public class Client {

    private String email;
    private String phone;
    /**
     * Подпись покупателя, null если не передана.
     */
    private byte[] signature;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Returns the stored array itself, not a copy, so changing its bytes changes this Client.
     */
    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }
}
