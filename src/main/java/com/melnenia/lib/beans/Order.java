/*
 * Holds the current order's amount, discount, description and last payment error as mutable fields
 * without checks.
 */
package com.melnenia.lib.beans;

/**
 * Данные текущего заказа. Хранится через Global в настройках (Gson).
 */
public class Order {

    /**
     * Boxed so that it can be null while unset, whereas discount is a primitive that starts at
     * 0.0.
     */
    private Double amount;
    private double discount;
    private String description;
    /**
     * Ошибка последнего платежа, null если ошибки нет.
     */
    private String error;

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

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
