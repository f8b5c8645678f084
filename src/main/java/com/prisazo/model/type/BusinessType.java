/*
 * The kinds of business an owner registers, sent with the business.
 */
package com.prisazo.model.type;

public enum BusinessType {
    SHOP, PHARMACY, GROCERY
}
