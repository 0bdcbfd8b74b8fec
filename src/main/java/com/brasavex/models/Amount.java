package com.brasavex.models;

/**
 * A store price: the amount in currency units and its ISO 4217 code.
 */
public class Amount {
    /**
     * A double in currency units, such as 4.99; no rounding is done here.
     */
    private final double price;
    private final String currencyCode;

    public Amount(double price, String currencyCode) {
        this.price = price;
        this.currencyCode = currencyCode;
    }

    public double getPrice() {
        return price;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
