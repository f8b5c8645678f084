/*
 * Starts password recovery: the user picks a country and types a ten-digit mobile number, the
 * server confirms that an account exists for it, and phone verification takes over. On Continue
 * the code first checks connectivity, then validates the number, builds the international form
 * from the chosen country's area code, and sends the bare number to the server. When the server
 * returns a user id, that id and the number are saved to "LoginPrefs", and VerifyPhoneActivity
 * opens with the full number and the forgot-password intent type.
 */
package com.elvoto.enshop;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.elvoto.enshop.services.Constants;
import com.elvoto.enshop.services.HttpApi;
import com.elvoto.enshop.services.LoginSignUpInterface;
import com.elvoto.enshop.utils.CountryData;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgotPasswordEnterMobileNo extends AppCompatActivity {
    LinearLayout mobileValidate;
    private EditText editText;
    private Spinner spinner;
    /**
     * number holds the trimmed digits as typed. phoneNumberWithCode is set only after validation
     * passes, and successIntent reads it later.
     */
    String number, phoneNumberWithCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password_enter_mobile_no);
        Objects.requireNonNull(getSupportActionBar()).hide();
        editText = findViewById(R.id.editTextPhone);
        mobileValidate = findViewById(R.id.mobilevalidate);
        spinner =  findViewById(R.id.spinnerCountries);
        // The spinner shows countryNames, and its selected position is later used as an index into
        // countryAreaCodes, so the two arrays must line up entry by entry.
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, CountryData.countryNames));
        findViewById(R.id.buttonContinue).setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public void onClick(View v) {
                // Connectivity is checked before any validation or request. When offline, only the
                // Snackbar is shown.
                if (!isOnline()) {
                    Snackbar.make(mobileValidate, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
                } else {
                    String code = CountryData.countryAreaCodes[spinner.getSelectedItemPosition()];
                    number = editText.getText().toString().trim();
                    if (!isValidPhone(editText.getText().toString().trim())) {
                        editText.setError("Valid number is required");
                        editText.requestFocus();
                    } else {
                        // For example, code "91" and number "9876543210" give "+919876543210".
                        // This full form is only passed on to verification; the existence check
                        // receives the bare number.
                        phoneNumberWithCode  = "+" + code + number;
                        checkExistingMobile(number);
                    }
                }
            }
        });
    }
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void checkExistingMobile(final String mobile) {
        HttpApi apiService =
                LoginSignUpInterface.getClient().create(HttpApi.class);
        Call<String> call = apiService.checkExistingUser(mobile);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()) {
                    // A successful response with a body is taken as the user id for that number. A
                    // successful response with no body changes nothing on screen.
                    if (response.body() != null) {
                        SharedPreferences loginPreferences = getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor loginPreferences_edit = loginPreferences.edit();
                        // intern() returns a String with the same content, so the stored value is
                        // the response text unchanged.
                        loginPreferences_edit.putString("USER_ID",response.body().intern());
                        loginPreferences_edit.putString("USER_NAME", mobile);
                        loginPreferences_edit.apply();
                        successIntent();
                    }

                } else {
                    // Any unsuccessful response, whatever its cause, is shown as an unknown
                    // number.
                    editText.setError("Mobile number does not exist");
                    editText.requestFocus();
                }
            }
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Snackbar.make(mobileValidate, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
            }
        });
    }
    private void successIntent() {
        Intent intent1 = new Intent(this, VerifyPhoneActivity.class);
        intent1.putExtra("MOBILE_NO_WITH_CODE", phoneNumberWithCode);
        intent1.putExtra("INTENT_TYPE",Constants.FORGET_PASSWORD_INTENT);
        startActivity(intent1);
        finish();
    }
    public static boolean isValidPhone(String phone) {
        // Exactly ten digits with a non-zero first digit. "9876543210" passes, while "0123456789"
        // and the nine-digit "987654321" fail, as do "+" signs and spaces.
        Pattern p = Pattern.compile("^[1-9]\\d{9}$");
        Matcher m = p.matcher(phone);
        return m.matches();
    }
    protected boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, and a network that is still
        // connecting counts as online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
    @Override
    public void onBackPressed() {
        // Back always goes to Login and finishes this screen.
        Intent intent1 = new Intent(this, Login.class);
        startActivity(intent1);
        finish();
    }
}
