/*
 * Account kinds: SHOP for shop owners who sign up, USER for customers.
 */
package com.prisazo.model.type;

public enum UserType {
    SHOP, USER
}
