package com.elvoto.enshop.utils;

/**
 * Implemented by fragments that want a say when the back key is pressed. Returns true when the
 * press has been handled.
 */
public interface OnBackPressed {

    boolean onBackPressed();
}
