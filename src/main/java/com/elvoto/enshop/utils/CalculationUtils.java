package com.elvoto.enshop.utils;

public class CalculationUtils {

    /**
     * The price left after taking off a discount given in percent.
     */
    public float calculateDiscount(float price, float discount) {
        return price - price * discount / 100;
    }
}
