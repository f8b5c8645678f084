/*
 * Declares an empty interface; CreateCategory uses Retrofit's Callback instead.
 */
package com.elvoto.enshop.services;

public interface Callback {
}
