package com.elvoto.enshop;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.elvoto.enshop.services.Constants;
import com.elvoto.enshop.services.HttpApi;
import com.elvoto.enshop.services.LoginSignUpInterface;
import com.prisazo.model.UserVO;
import com.prisazo.model.type.UserType;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends a code to MOBILE_NO_WITH_CODE and signs in with the code the user types. On the
 * forgot-password path (INTENT_TYPE 1) it goes on to EnterNewPassword; otherwise it shows the
 * sign-up part (first name and password), signs the shop owner up and logs in through SplashScreen.
 */
public class VerifyPhoneActivity extends AppCompatActivity {

    private EditText codeEditText;
    private TextInputEditText firstNameEditText, passwordEditText, confirmPasswordEditText;
    private TextInputLayout firstNameInputLayout, passwordInputLayout, confirmPasswordInputLayout;
    private LinearLayout layout, verifyCodeLayout, signUpLayout;
    private String verificationId;
    private String mobileNo;
    private int intentType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_phone);
        Objects.requireNonNull(getSupportActionBar()).hide();
        Bundle bundle = Objects.requireNonNull(getIntent().getExtras());
        String mobileNoWithCode = bundle.getString("MOBILE_NO_WITH_CODE");
        mobileNo = bundle.getString("MOBILE_NO");
        intentType = bundle.getInt("INTENT_TYPE");
        findView();
        PhoneAuthProvider.getInstance().verifyPhoneNumber(mobileNoWithCode, 60, TimeUnit.SECONDS, this,
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
                        verificationId = id;
                    }

                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                        signInWithCredential(credential);
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                        Snackbar.make(layout, "Verification failed", Snackbar.LENGTH_SHORT).show();
                    }
                });
    }

    private void findView() {
        layout = findViewById(R.id.verify_phone_layout);
        verifyCodeLayout = findViewById(R.id.verify_code_layout);
        signUpLayout = findViewById(R.id.sign_up_layout);
        codeEditText = findViewById(R.id.editTextCode);
        firstNameEditText = findViewById(R.id.first_name);
        passwordEditText = findViewById(R.id.sign_up_password);
        confirmPasswordEditText = findViewById(R.id.sign_up_confirm_password);
        firstNameInputLayout = findViewById(R.id.first_name_text_layout);
        passwordInputLayout = findViewById(R.id.sign_up_password_text_layout);
        confirmPasswordInputLayout = findViewById(R.id.sign_up_confirm_password_text_layout);
        Button signInButton = findViewById(R.id.buttonSignIn);
        Button signUpButton = findViewById(R.id.sign_up_button);
        signInButton.setOnClickListener(view -> {
            String code = codeEditText.getText().toString().trim();
            if (StringUtils.isEmpty(code)) {
                codeEditText.setError("Enter the code");
                codeEditText.requestFocus();
            } else if (verificationId == null) {
                Snackbar.make(layout, "Please wait for the code", Snackbar.LENGTH_SHORT).show();
            } else {
                signInWithCredential(PhoneAuthProvider.getCredential(verificationId, code));
            }
        });
        signUpButton.setOnClickListener(view -> validateSignUpData());
    }

    private void signInWithCredential(PhoneAuthCredential credential) {
        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (!task.isSuccessful()) {
                            codeEditText.setError("Wrong code");
                            codeEditText.requestFocus();
                        } else if (intentType == Constants.FORGET_PASSWORD_INTENT) {
                            startActivity(new Intent(VerifyPhoneActivity.this, EnterNewPassword.class));
                            finish();
                        } else {
                            verifyCodeLayout.setVisibility(View.GONE);
                            signUpLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * Same password rules as EnterNewPassword: at least 6 characters, letters and digits, and the
     * confirmation must match.
     */
    private void validateSignUpData() {
        String firstName = String.valueOf(firstNameEditText.getText()).trim();
        String password = String.valueOf(passwordEditText.getText());
        boolean validData = true;
        firstNameInputLayout.setError(null);
        passwordInputLayout.setError(null);
        confirmPasswordInputLayout.setError(null);
        if (StringUtils.isBlank(firstName)) {
            validData = false;
            firstNameInputLayout.setError("Enter first name");
        }
        if (StringUtils.isEmpty(password)) {
            validData = false;
            passwordInputLayout.setError("Enter password");
        } else if (password.length() < 6) {
            validData = false;
            passwordInputLayout.setError("Password must have at least 6 characters");
        } else if (!EnterNewPassword.isValidPassword(password)) {
            validData = false;
            passwordInputLayout.setError("Password must contain characters and digits");
        }
        if (!password.equals(String.valueOf(confirmPasswordEditText.getText()))) {
            validData = false;
            confirmPasswordInputLayout.setError("Password and Confirm password doesn't match");
        }
        if (validData) {
            Objects.requireNonNull(FirebaseAuth.getInstance().getCurrentUser()).getIdToken(true)
                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        @Override
                        public void onComplete(@NonNull Task<GetTokenResult> task) {
                            if (task.isSuccessful() && task.getResult() != null) {
                                signUp(firstName, password, task.getResult().getToken());
                            } else {
                                Snackbar.make(layout, "Something went wrong", Snackbar.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }

    private void signUp(String firstName, String password, String idToken) {
        HttpApi apiService = LoginSignUpInterface.getClient().create(HttpApi.class);
        UserVO userVO = new UserVO();
        userVO.setFirstName(firstName);
        userVO.setPassword(password);
        userVO.setMobileNo(mobileNo);
        userVO.setUserName(mobileNo);
        userVO.setUserType(UserType.SHOP);
        userVO.setTokenInformation(idToken);
        Call<UserVO> call = apiService.signUp(userVO);
        call.enqueue(new Callback<UserVO>() {
            @Override
            public void onResponse(Call<UserVO> call, Response<UserVO> response) {
                if (response.isSuccessful()) {
                    // SplashScreen logs in with the saved login and, for a user with no business
                    // yet, goes on to CreateBusiness.
                    SharedPreferences.Editor editor = getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE).edit();
                    editor.putString("USER_NAME", mobileNo);
                    editor.putString("USER_PASS", password);
                    editor.apply();
                    startActivity(new Intent(VerifyPhoneActivity.this, SplashScreen.class));
                    finish();
                } else {
                    Snackbar.make(layout, "Sign up failed", Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<UserVO> call, Throwable t) {
                Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, Login.class));
        finish();
    }
}
