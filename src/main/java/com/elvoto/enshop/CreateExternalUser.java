/*
 * Registers a walk-in customer by mobile number, or reuses an existing account, and stores the
 * customer's user id in the LoginPrefs preferences for later order screens. Each edit of the
 * mobile field hides the first-name field, and once ten characters are entered,
 * checkExistingMobile asks the server for a user. A found id is saved and the address list opens;
 * otherwise the first-name field reappears. Sign-up validates both fields, creates a user named by
 * the mobile number with a random password, saves the returned id and opens the address form.
 */
package com.elvoto.enshop;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.RequiresApi;

import com.elvoto.enshop.services.ApiInterface;
import com.elvoto.enshop.services.HttpApi;
import com.elvoto.enshop.services.LoginSignUpInterface;
import com.prisazo.model.UserVO;
import com.prisazo.model.type.UserType;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateExternalUser extends AppCompatActivity {
    private TextInputLayout firstNameTextLayout, mobileNumberTextLayout;
    private TextInputEditText firstNameEditText, mobileNumberEditText;
    private Button signUp;
    private ProgressDialog progress;
    /**
     * Filled from the create-user response and forwarded to the address form by successIntent.
     */
    private String customerName, customerMobileNumber;
    private LinearLayout layout;

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_create_external_user);
        findView();
    }
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void findView() {
        progress = new ProgressDialog(this);
        progress.setMessage("Loading");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setCancelable(false);
        layout = findViewById(R.id.sign_up_linear_layout);
        firstNameTextLayout = findViewById(R.id.first_name_text_layout);
        mobileNumberTextLayout = findViewById(R.id.mobile_number_text_layout);
        firstNameEditText = findViewById(R.id.first_name);
        mobileNumberEditText = findViewById(R.id.mobile_number);
        signUp = findViewById(R.id.sign_up);
        signUp.setOnClickListener(view -> validateData());
        mobileNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                // Hidden again on every edit, so the first-name step shows only after a lookup
                // that finds no match.
                firstNameTextLayout.setVisibility(View.GONE);
                String mobileNumber = String.valueOf(mobileNumberEditText.getText());
                // Lookups fire only at exactly ten characters, such as on typing the tenth digit,
                // or again whenever an edit brings the length back to ten.
                if (mobileNumber.length() == 10) {
                    checkExistingMobile(mobileNumber);
                }
            }
        });
    }
    @android.support.annotation.RequiresApi(api = Build.VERSION_CODES.N)
    private void checkExistingMobile(String mobileNumber) {
        HttpApi httpApi = LoginSignUpInterface.getClient().create(HttpApi.class);
        Call<String> call = httpApi.checkExistingUser(mobileNumber);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> callResponse, Response<String> response) {
                // An existing account: its id replaces CUSTOMER_USER_ID and the shop goes straight
                // to that customer's addresses.
                if (response.isSuccessful()) {
                    String userId = response.body().intern();
                    Log.d("MAIN_THING" , "onResponse_UDEID:" + userId);
                    SharedPreferences loginPrefs = getSharedPreferences("LoginPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor edit = loginPrefs.edit();
                    edit.putString("CUSTOMER_USER_ID", userId);
                    edit.apply();
                    addressList();
                }
                else if (response.body() == null) {
                    TransitionManager.beginDelayedTransition(firstNameTextLayout);
                    firstNameTextLayout.setVisibility(View.VISIBLE);
                    firstNameEditText.requestFocus();
                }
            }
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Snackbar.make(layout, "Something went wrong", Snackbar.LENGTH_SHORT).show();
            }
        });
    }
    @android.support.annotation.RequiresApi(api = Build.VERSION_CODES.N)
    private void validateData() {
        // Both checks run before deciding. When both fail, the first-name layout ends with focus
        // because it requests it last, and the errors are cleared after 1500 ms either way.
        final Handler handler = new Handler();
        Boolean valid = true;
        if (!isValidPhone(mobileNumberEditText.getText().toString().trim())) {
            valid = false;
            mobileNumberTextLayout.setError("Enter valid mobilenumber");
            mobileNumberTextLayout.requestFocus();
        }
        // The first name is required here even while its field is hidden.
        if (StringUtils.isBlank(firstNameEditText.getText())) {
            valid = false;
            firstNameTextLayout.setError("Enter first name");
            firstNameTextLayout.requestFocus();
        }
        handler.postDelayed(() -> {
            firstNameTextLayout.setErrorEnabled(false);
            mobileNumberTextLayout.setErrorEnabled(false);
        }, 1500);
        if (valid) {
            progress.show();
            signUp.setClickable(false);
            customerSignUp();
        }
    }
    /**
     * Accepts exactly ten digits with a non-zero first digit: "9876543210" matches, while
     * "0987654321" and "987654321" do not.
     */
    public static boolean isValidPhone(String phoneNumber) {
        Pattern pattern = Pattern.compile("^[1-9]\\d{9}$");
        Matcher matcher = pattern.matcher(phoneNumber);
        return matcher.matches();
    }
    @android.support.annotation.RequiresApi(api = Build.VERSION_CODES.N)
    private void customerSignUp() {
        HttpApi request = ApiInterface.getClient(this).create(HttpApi.class);
        UserVO user = new UserVO();
        user.setFirstName(firstNameEditText.getText().toString());
        // The random password is neither shown nor stored on this screen; the mobile number
        // doubles as the user name.
        user.setPassword(generatePassword());
        user.setMobileNo(mobileNumberEditText.getText().toString().trim());
        user.setUserName(mobileNumberEditText.getText().toString().trim());
        user.setUserType(UserType.USER);
        Call<UserVO> call = request.createNewUser(user);
        call.enqueue(new Callback<UserVO>() {
            @Override
            public void onResponse(Call<UserVO> call, Response<UserVO> response) {
                // Only a successful reply with a body saves the new id and moves on; a null body
                // does nothing further.
                if (response.isSuccessful()) {
                    UserVO userVO = response.body();
                    if (userVO != null) {
                        progress.dismiss();
                        Snackbar.make(layout, "Success", Snackbar.LENGTH_SHORT).show();
                        customerName = userVO.getFirstName();
                        customerMobileNumber = userVO.getMobileNo();
                        SharedPreferences loginPrefs = getSharedPreferences("LoginPrefs", MODE_PRIVATE);
                        SharedPreferences.Editor edit = loginPrefs.edit();
                        edit.putString("CUSTOMER_USER_ID", String.valueOf(userVO.getUserId()));
                        edit.apply();
                        successIntent();
                    }
                } else {
                    // Any unsuccessful reply is reported as a duplicate number, and the button is
                    // re-enabled.
                    signUp.setClickable(true);
                    progress.dismiss();
                    Snackbar.make(layout, "Mobile number already exist", Snackbar.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<UserVO> call, Throwable t) {
                progress.dismiss();
                signUp.setClickable(true);
                Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * 130 random bits written in base 32 give at most 26 characters, since each base-32 digit
     * holds 5 bits.
     */
    private static String generatePassword() {
        return new BigInteger(130, new SecureRandom()).toString(32);
    }
    /**
     * Sends INTENT_CODE 1 together with the customer's name and number to the address form, and
     * finishes this screen.
     */
    private void successIntent() {
        Intent intent = new Intent(this, CreateExternalAddress.class)
                .putExtra("CUSTOMER_USER_NAME", customerName)
                .putExtra("INTENT_CODE", 1)
                .putExtra("CUSTOMER_MOBILE_NUMBER", customerMobileNumber);
        startActivity(intent);
        finish();
    }
    private void addressList() {
        Intent intent = new Intent(this, AddressPage.class);
        startActivity(intent);
        finish();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, consuming it whether or not it was the up arrow.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }
}
