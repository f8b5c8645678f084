/*
 * Runs the sign-in screen: it checks that both fields are filled, then starts a chain of
 * asynchronous requests, each one started from the success callback of the one before. The chain
 * logs in, saves the token and user id from the response headers, fetches the user's business and
 * then address, and registers a push token before opening the home screen. A missing business or
 * an empty address list sends the user to a setup screen instead. One shared progress dialog
 * covers the whole chain, and every branch that ends the chain dismisses it.
 */
package com.elvoto.enshop;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elvoto.enshop.services.ApiInterface;
import com.elvoto.enshop.services.HttpApi;
import com.elvoto.enshop.services.LoginSignUpInterface;
import com.elvoto.enshop.services.LoginVO;
import com.elvoto.enshop.utils.NetworkConnectionChecker;
import com.prisazo.model.BusinessVO;
import com.prisazo.model.UserAddressVO;
import com.prisazo.model.UserVO;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Login extends AppCompatActivity {

    private EditText mobileNo;
    private EditText password;
    /**
     * Shown once before the first request and dismissed by whichever callback ends the chain, so
     * it must be built in findView before any request runs.
     */
    private ProgressDialog progress;
    private LinearLayout layout;
    /**
     * True only during the one-second window after a first back press; the delayed runnable in
     * onBackPressed resets it.
     */
    private boolean doubleBackToExitPressedOnce = false;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // requireNonNull makes a theme without an action bar throw here at start-up rather than
        // fail silently.
        Objects.requireNonNull(getSupportActionBar()).hide();
        findView();
    }

    /**
     * Last step of the login chain. If the first read gives null, it reads the token three more
     * times in a row. If it is still null, it shows a warning and goes to the home screen without
     * registering a token. Otherwise updateUserFirebaseToken registers the token and finishes the
     * login.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void onTokenRefresh(String userId) {
        String fbToken = FirebaseInstanceId.getInstance().getToken();
        int count = 0;
        if (fbToken == null) {
            while (count < 3) {
                fbToken = FirebaseInstanceId.getInstance().getToken();
                count++;
            }
            if (fbToken == null) {
                Toast.makeText(getApplicationContext(),
                        "Push notification not supported ", Toast.LENGTH_SHORT).show();
                logInIntent();
                return;
            }
        }
        Log.d("FIRE_BASE_TOKEN", "onTokenRefresh: " + fbToken);
        updateUserFirebaseToken(userId, fbToken);
    }

    /**
     * Starts the chain with the credentials exactly as typed, and uses LoginSignUpInterface for
     * the client where the later steps use ApiInterface.getClient(this). A successful response
     * carries its results in headers, not in the body.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void requestLogIn() {
        HttpApi httpApi = LoginSignUpInterface.getClient().create(HttpApi.class);
        String uname = String.valueOf(mobileNo.getText());
        String passwd = String.valueOf(password.getText());
        Call<ResponseBody> call = httpApi.logIn(new LoginVO(uname, passwd));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if ((response.isSuccessful())) {
                    // Either header may be absent, in which case get returns null and null is
                    // stored.
                    String authToken = response.headers().get("authorization");
                    String userId = response.headers().get("X-USER-ID");
                    Log.d("authorization", "onResponse: token received");
                    // apply() writes in the background, and the next request is started right
                    // after it.
                    SharedPreferences.Editor editor = getSharedPreferences("LoginPrefs", MODE_PRIVATE).edit();
                    editor.putString("AUTHORIZATION_TOKEN", authToken);
                    editor.putString("USER_ID", userId);
                    editor.putString("USER_NAME", uname);
                    editor.putString("USER_PASS", passwd);
                    editor.apply();
                    // Later steps need only the user id, so it is passed along rather than read
                    // back from preferences.
                    getBusinessIdFromDB(userId);
                } else {
                    // Rejected credentials end the chain here; dismissing the dialog lets the user
                    // edit the fields and try again.
                    progress.dismiss();
                    Snackbar.make(
                            layout,
                            "Username or password doesn't match",
                            Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progress.dismiss();
                Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Any non-success response is taken to mean the user has no business yet and opens
     * CreateBusiness. Only a transport failure keeps the user on this screen with a connection
     * message.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void getBusinessIdFromDB(String userId) {
        Call<BusinessVO> call = ApiInterface.getClient(this).create(HttpApi.class)
                .getBusinessId(userId);
        call.enqueue(new Callback<BusinessVO>() {
            @Override
            public void onResponse(Call<BusinessVO> call, Response<BusinessVO> response) {
                if (response.isSuccessful()) {
                    BusinessVO businessVO = response.body();
                    SharedPreferences.Editor editor = getSharedPreferences("LoginPrefs", MODE_PRIVATE).edit();
                    // If a successful response has an empty body, requireNonNull throws
                    // NullPointerException instead of storing a value.
                    editor.putString("BUSINESS_ID", Objects.requireNonNull(businessVO).getBusinessId().toString());
                    editor.apply();
                    getAddressIdFromDB(userId);
                } else {
                    progress.dismiss();
                    Intent intent = new Intent(Login.this, CreateBusiness.class);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onFailure(Call<BusinessVO> call, Throwable t) {
                progress.dismiss();
                Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Only the first address in the returned list is stored as ADDRESS_ID. An empty list means no
     * address exists yet and opens AddAddressPage. A non-success response is reported as a
     * connection problem.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void getAddressIdFromDB(String userId) {
        Call<List<UserAddressVO>> call = ApiInterface.getClient(this).create(HttpApi.class)
                .getAddressList(userId);
        call.enqueue(new Callback<List<UserAddressVO>>() {
            @Override
            public void onResponse(Call<List<UserAddressVO>> call, Response<List<UserAddressVO>> response) {
                if (response.isSuccessful()) {
                    List<UserAddressVO> userAddressVOS = response.body();
                    if (!Objects.requireNonNull(userAddressVOS).isEmpty()) {
                        UserAddressVO addressVO = userAddressVOS.get(0);
                        SharedPreferences.Editor editor = getSharedPreferences("LoginPrefs", MODE_PRIVATE).edit();
                        editor.putString("ADDRESS_ID", addressVO.getAddressId().toString());
                        editor.apply();
                        // Token registration runs only after both the business id and the address
                        // id are saved.
                        onTokenRefresh(userId);
                    } else {
                        progress.dismiss();
                        Intent intent = new Intent(Login.this, AddAddressPage.class);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    progress.dismiss();
                    Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<UserAddressVO>> call, Throwable t) {
                progress.dismiss();
                Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * UUID.fromString needs the user id in canonical UUID form; any other string throws
     * IllegalArgumentException before a request is made. Only a successful update leads on to the
     * home screen.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void updateUserFirebaseToken(String userId, String fbToken) {
        HttpApi httpApi = ApiInterface.getClient(this).create(HttpApi.class);
        UserVO userVO = new UserVO();
        userVO.setUserId(UUID.fromString(userId));
        userVO.setFireBaseToken(fbToken);
        Call<ResponseBody> call = httpApi.updateFirebaseToken(userVO);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful())
                    logInIntent();
                else {
                    progress.dismiss();
                    Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progress.dismiss();
                Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shared end of a successful login. finish() closes this activity, so pressing back on the
     * home screen does not return here.
     */
    private void logInIntent() {
        progress.dismiss();
        Intent intent = new Intent(this, HomePage.class);
        startActivity(intent);
        finish();
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void findView() {
        layout = findViewById(R.id.linear_layout_log_in);
        // Not cancelable, so back presses and outside touches cannot dismiss it while requests are
        // still running.
        progress = new ProgressDialog(this);
        progress.setMessage("Logging in");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setCancelable(false);
        mobileNo = findViewById(R.id.username);
        password = findViewById(R.id.password);
        Button loginButton = findViewById(R.id.loginbutton);
        Button signup = findViewById(R.id.signup);
        Button forgotButton = findViewById(R.id.forgot_password_button);
        Login actvity = this;
        // Like sign-up below, this leaves the login screen and finishes it rather than stacking on
        // top of it.
        forgotButton.setOnClickListener((e) -> {
                    Intent intent = new Intent(actvity, ForgotPasswordEnterMobileNo.class);
                    startActivity(intent);
                    finish();
                }
        );
        // The button only triggers validation; a request starts only if validateLogInData passes.
        loginButton.setOnClickListener((e) -> validateLogInData());
        signup.setOnClickListener((e) -> {
            Intent intent = new Intent(actvity, EnterMobileNo.class);
            startActivity(intent);
            finish();
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void validateLogInData() {
        // Both fields are checked before deciding, so two blank fields show both error messages at
        // once instead of only the first.
        Boolean result = true;
        if (StringUtils.isBlank(mobileNo.getText().toString())) {
            result = false;
            mobileNo.setError("Enter mobile number");
        }
        if (StringUtils.isBlank(password.getText().toString())) {
            result = false;
            password.setError("Enter password");
        }
        // Continue to next page
        if (result) {
            NetworkConnectionChecker checker = new NetworkConnectionChecker();
            // The dialog is shown only when a request is actually sent; offline, only the snackbar
            // appears.
            if (checker.isOnline(this)) {
                progress.show();
                requestLogIn();
            } else {
                Snackbar.make(
                        layout,
                        "Please check your data connection",
                        Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The first press shows a hint and sets the flag, and a second press within one second closes
     * the screen. For example, presses at 0 s and 0.5 s exit, while presses at 0 s and 1.2 s each
     * count as a first press.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            finish();
            return;
        }
        doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Press back again to quit", Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 1 * 1000);
    }
}
