/*
 * Lets a user set a new password and then signs them straight back in, by chaining asynchronous
 * Retrofit calls where each callback starts the next step. The form is validated, then the new
 * password is sent with the Firebase ID token fetched in onCreate. The user name and password are
 * saved to the "LoginPrefs" preferences, the user logs in, the returned authorization header and
 * user id are stored, a push token is registered, and the business id and first address id are
 * looked up before HomePage opens. Each callback writes to the same preferences file before
 * calling the next step, and a failed step either shows a Snackbar or redirects to Login,
 * CreateBusiness or AddAddressPage.
 */
package com.elvoto.enshop;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elvoto.enshop.services.ApiInterface;
import com.elvoto.enshop.services.HttpApi;
import com.elvoto.enshop.services.LoginSignUpInterface;
import com.elvoto.enshop.services.LoginVO;
import com.prisazo.model.BusinessVO;
import com.prisazo.model.UserAddressVO;
import com.prisazo.model.UserVO;
import com.prisazo.model.type.UserType;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EnterNewPassword extends AppCompatActivity {

    private TextInputEditText passwordEditText, confirmPasswordEditText;
    private TextInputLayout passwordInputLayout, confirmPasswordInputLayout;
    /**
     * Trimmed copy of the password field, refreshed in afterTextChanged after every edit. It stays
     * null until the field is first edited, and it is the value that is sent, saved and used for
     * login.
     */
    private String passwordString;
    private LinearLayout layout;
    /**
     * Firebase ID token filled in asynchronously by onCreate. It stays null if there is no
     * signed-in user, if the token task fails, or if the task has not finished when the button is
     * pressed; changePassword sends whatever it holds at that moment.
     */
    private String uidToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_new_password);
        Objects.requireNonNull(getSupportActionBar()).hide();
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser != null) {
            // getIdToken(true) forces a fresh token from the server instead of a cached one, and
            // the listener stores it only when the task succeeds with a result.
            currentUser.getIdToken(true)
                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        @Override
                        public void onComplete(@NonNull Task<GetTokenResult> task) {
                            if (task.isSuccessful() && task.getResult() != null) {
                                Log.d("TOKEN_ID_GENERATOR", "onComplete: token received");
                                uidToken= task.getResult().getToken();
                            }
                        }
                    });
        }
        // The form is wired up at once, without waiting for the token task, so the button can be
        // pressed before uidToken is set.
        findView();
    }
    private void findView() {
        passwordEditText = findViewById(R.id.password);
        confirmPasswordEditText = findViewById(R.id.confirm_password);
        passwordInputLayout =  findViewById(R.id.password_text_layout);
        confirmPasswordInputLayout = findViewById(R.id.confirm_password_text_layout);
        layout = findViewById(R.id.new_password_linear_layout);
        Button createButton = findViewById(R.id.change_password_button);
        createButton.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public void onClick(View v) {
                // The emptiness check comes first and short-circuits: a non-empty field means
                // afterTextChanged has run, so passwordString is not null by the time equals is
                // reached. The stored password is trimmed but the confirm text is not, so "abc123"
                // against "abc123 " counts as a mismatch. Only emptiness and equality are checked
                // here; the length and pattern rules shown by the watcher are not checked again.
                if (StringUtils.isNotEmpty(passwordEditText.getText().toString()) && passwordString.equals(confirmPasswordEditText.getText().toString())) {
                    changePassword();
                } else {
                    confirmPasswordInputLayout.setError("Password and Confirm password doesn't match");
                }
            }
        });
        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Clearing the error before each change means any message shown afterwards
                // reflects the current text. When every check in onTextChanged passes, no new
                // error is set and the layout stays clear.
                passwordInputLayout.setErrorEnabled(false);
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checks run in order and only the first failing one sets a message: "" gives the
                // enter-password error, "abc12" (5 characters) the length error, and "abcdef" the
                // characters-and-digits error.
                if (StringUtils.isEmpty(passwordEditText.getText())) {
                    passwordInputLayout.setError("Enter password");
                } else if (StringUtils.length(s) < 6) {
                    passwordInputLayout.setError("Password must have at least 6 characters");
                } else if (!isValidPassword(passwordEditText.getText().toString())) {
                    passwordInputLayout.setError("Password must contain characters and digits");
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
                // This reads the final text after the edit has been applied. Trimming drops
                // leading and trailing spaces, so " abc123 " is stored as "abc123".
                passwordString = Objects.requireNonNull(passwordEditText.getText()).toString().trim();
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void changePassword() {
        // The update goes through the LoginSignUpInterface client, the same one requestLogin uses.
        // The calls after login use ApiInterface.getClient(this) instead.
        HttpApi apiService = LoginSignUpInterface.getClient().create(HttpApi.class);
        UserVO userVO = new UserVO();
        userVO.setPassword(passwordString);
        userVO.setUserType(UserType.SHOP);
        // No user id or name is set on this request. Only the password, type SHOP and the Firebase
        // ID token are sent.
        userVO.setTokenInformation(uidToken);
        Call<UserVO> call = apiService.updatePassword(userVO);
        call.enqueue(new Callback<UserVO>() {
            @Override
            public void onResponse(Call<UserVO> call, Response<UserVO> response) {
                if (response.isSuccessful()) {
                    UserVO body = response.body();
                    // Only a successful response that has a body continues. A 2xx response with no
                    // body leaves the screen as it is and shows no message.
                    if (body != null) {
                        Snackbar.make(layout, "Password changed successfully", Snackbar.LENGTH_SHORT).show();
                        // The user name returned by the server and the new password are saved
                        // before logging in, so the stored credentials match what requestLogin
                        // sends.
                        SharedPreferences loginPreferences = getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor loginPreferences_edit = loginPreferences.edit();
                        loginPreferences_edit.putString("USER_NAME", body.getUserName());
                        loginPreferences_edit.putString("USER_PASS",passwordString);
                        loginPreferences_edit.apply();
                        requestLogin(body.getUserName(),passwordString);
                    }
                } else {
                    Snackbar.make(layout, "Something went wrong", Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<UserVO> call, Throwable t) {
                Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
            }
        });
    }
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void requestLogin(String username, String password) {
        HttpApi apiService =
                LoginSignUpInterface.getClient().create(HttpApi.class);
        LoginVO loginVO = new LoginVO(username, password);
        Call<ResponseBody> call = apiService.logIn(loginVO);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // Both values come from response headers, not the body. A missing header
                    // yields null, which is stored as is and then passed on to onTokenRefresh.
                    String authorization = response.headers().get("authorization");
                    final String userId = response.headers().get("X-USER-ID");
                    Log.d("authorization", "onResponse: authorization received");
                    SharedPreferences loginPreferences = getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor loginPreferences_edit = loginPreferences.edit();
                    loginPreferences_edit.putString("AUTHORIZATION_TOKEN",authorization);
                    loginPreferences_edit.putString("USER_ID", userId);
                    // apply() updates the in-memory preferences at once, so later steps that read
                    // "LoginPrefs" see these values before the disk write finishes.
                    loginPreferences_edit.apply();
                    onTokenRefresh(userId);
                } else {
                    // A rejected login sends the user to the Login screen and closes this one.
                    Intent intent = new Intent(EnterNewPassword.this, Login.class);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
            }
        });
    }
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void getBusinessIdFromDB(final String userId) {
        HttpApi apiService = ApiInterface.getClient(this).create(HttpApi.class);
        Call<BusinessVO> call = apiService.getBusinessId(userId);
        call.enqueue(new Callback<BusinessVO>() {
            @Override
            public void onResponse(Call<BusinessVO> call, Response<BusinessVO> response) {
                if (response.isSuccessful()) {
                    BusinessVO businessVO = response.body();
                    // A successful response with a null body ends the chain with no message.
                    // Otherwise the business id is stored and the address lookup follows.
                    if (businessVO != null) {
                        SharedPreferences loginPreferences = getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor loginPreferences_edit = loginPreferences.edit();
                        loginPreferences_edit.putString("BUSINESS_ID", Objects.requireNonNull(businessVO).getBusinessId().toString());
                        loginPreferences_edit.apply();
                        getAddressIdFromDB(userId);
                    }
                } else {
                    // Any unsuccessful response leads to CreateBusiness. finish() is not called,
                    // so this screen stays on the back stack.
                    Intent intent = new Intent(EnterNewPassword.this, CreateBusiness.class);
                    startActivity(intent);
                }
            }

            @Override
            public void onFailure(Call<BusinessVO> call, Throwable t) {
                Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
            }
        });
    }
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void getAddressIdFromDB(final String userId) {
        HttpApi apiService = ApiInterface.getClient(this).create(HttpApi.class);
        Call<List<UserAddressVO>> call = apiService.getAddressList(userId);
        call.enqueue(new Callback<List<UserAddressVO>>() {
            @Override
            public void onResponse(Call<List<UserAddressVO>> call, Response<List<UserAddressVO>> response) {
                if (response.isSuccessful()) {
                    List<UserAddressVO> userAddressVOList = response.body();
                    // requireNonNull throws NullPointerException on a successful response without
                    // a body. For a non-empty list, only the first entry's address id is kept; an
                    // empty list sends the user to AddAddressPage instead.
                    if (!Objects.requireNonNull(userAddressVOList).isEmpty()) {
                        UserAddressVO userAddressVO = userAddressVOList.get(0);
                        SharedPreferences loginPreferences = getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor loginPreferences_edit = loginPreferences.edit();
                        loginPreferences_edit.putString("ADDRESS_ID", userAddressVO.getAddressId().toString());
                        loginPreferences_edit.apply();
                        successIntent();
                    } else {
                        Intent intent = new Intent(EnterNewPassword.this, AddAddressPage.class);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    Snackbar.make(layout, "Something went wrong", Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<UserAddressVO>> call, Throwable t) {
                Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
            }
        });
    }
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void onTokenRefresh(String userId) {
        // getToken returns null while no instance ID token is available yet. The retries are three
        // immediate back-to-back calls with no wait, making four attempts in all. If every attempt
        // returns null, push registration is skipped with a Toast and the chain goes straight on
        // to the business lookup.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        if (refreshedToken == null) {
            // Try a few more times before giving up on push notifications
            for (int i = 0; i < 3; i++) {
                refreshedToken = FirebaseInstanceId.getInstance().getToken();
            }
            if (refreshedToken == null) {
                Toast.makeText(getApplicationContext(), "Push notification not supported ", Toast.LENGTH_SHORT).show();
                getBusinessIdFromDB(userId);
                return;
            }
        }
        updateUserFirebaseToken(userId, refreshedToken);
    }
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void updateUserFirebaseToken(final String userId, String firebaseToken) {
        HttpApi apiService = ApiInterface.getClient(this).create(HttpApi.class);
        UserVO userVO = new UserVO();
        // UUID.fromString throws if userId is null or not in the standard UUID text form, and this
        // happens before any request is sent.
        userVO.setUserId(UUID.fromString(userId));
        userVO.setFireBaseToken(firebaseToken);
        Call<ResponseBody> call = apiService.updateFirebaseToken(userVO);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // Only a successful token update continues to the business lookup. An error
                    // response ends the chain with a Snackbar.
                    getBusinessIdFromDB(userId);
                } else {
                    Snackbar.make(layout, "Something went wrong", Snackbar.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
            }
        });
    }
    @Override
    public void onBackPressed() {
        // Back always goes to Login and finishes this screen, instead of returning to the previous
        // activity.
        Intent intent1 = new Intent(this, Login.class);
        startActivity(intent1);
        finish();
    }
    private void successIntent() {
        // Handler() binds to the current thread's Looper, which is the main thread inside these
        // Retrofit callbacks. HomePage opens after 1200 ms, and finish() removes this screen so
        // that Back from HomePage does not return here.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent =new Intent (EnterNewPassword.this , HomePage.class);
                startActivity(intent);
                finish();
            }
        },1200);
    }
    public static boolean isValidPassword(String password) {
        // matches() tests the whole string, so the password needs at least one lowercase letter,
        // at least one digit, and a total length of 4 to 20 characters. "abc123" passes, while
        // "ABC123" (no lowercase), "abcdef" (no digit) and any 21-character string fail. The
        // pattern is compiled again on every call.
        Pattern p = Pattern.compile("((?=.*[a-z])(?=.*\\d).{4,20})");
        Matcher m = p.matcher(password);
        return m.matches();
    }
}
