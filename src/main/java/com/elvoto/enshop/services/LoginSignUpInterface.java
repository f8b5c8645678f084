package com.elvoto.enshop.services;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * For the calls made before a token is stored (number check, login, password change): no auth
 * header.
 */
public interface LoginSignUpInterface {
    static Retrofit getClient() {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("enshop.baseUrl", HttpApi.BASE_URL))
                .addConverterFactory(JacksonConverterFactory.create())
                .build();
    }
}
