package com.elvoto.enshop.utils;

/**
 * Parallel arrays: the spinner position of a name indexes its area code (without "+").
 */
public class CountryData {

    public static final String[] countryNames = {"India", "Sri Lanka", "Singapore", "United Arab Emirates", "United Kingdom", "United States"};

    public static final String[] countryAreaCodes = {"91", "94", "65", "971", "44", "1"};
}
