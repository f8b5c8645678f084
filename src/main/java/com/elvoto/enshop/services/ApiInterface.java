/*
 * Builds the Retrofit client used to create HttpApi services. JSON is mapped with Jackson, and
 * each request passes through an OkHttp interceptor that adds the stored token.
 */
package com.elvoto.enshop.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.RequiresApi;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

import static com.elvoto.enshop.services.Constants.AUTHORIZATION_TOKEN;
import static com.elvoto.enshop.services.Constants.PREFS_NAME;

public interface ApiInterface {
    @SuppressLint("NewApi")
    @RequiresApi(api = Build.VERSION_CODES.N)
    static Retrofit getClient(final Context context) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Each call builds a new client; nothing is cached. The enshop.baseUrl system property
        // overrides the default address, and any value must end in "/" for Retrofit to accept it.
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("enshop.baseUrl", HttpApi.BASE_URL))
                .addConverterFactory(JacksonConverterFactory.create())
                .client(provideOkHttpClient(context))
                .build();
    }

    static OkHttpClient provideOkHttpClient(final Context context) {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        // Connect, read and write timeouts are all 20 seconds.
        client.connectTimeout(20, TimeUnit.SECONDS);
        client.readTimeout(20, TimeUnit.SECONDS);
        client.writeTimeout(20, TimeUnit.SECONDS);
        // Adds the stored auth token to every request
        client.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // The token is read when each request is made, so a token saved after the client
                // was built is still used. With none stored, requireNonNull throws before the
                // request is sent.
                final SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                Request newRequest = chain.request().newBuilder().addHeader("Authorization", Objects.requireNonNull(sp.getString(AUTHORIZATION_TOKEN, null))).build();
                return chain.proceed(newRequest);
            }
        });

        return client.build();
    }
}
