/*
 * Shrinks the app's font scale, then decides where the user starts. With no network it shows a
 * message and closes. With no saved user name it opens Login after a short pause. Otherwise it
 * re-authenticates with the stored credentials while a progress bar fills over five seconds. Each
 * step of the chain writes what it learns (token, user id, business id, first address id) into the
 * "LoginPrefs" preferences that later screens read. When the chain completes, an "INTENT_TYPE"
 * extra passed in the launch intent can send the user to the new-orders list instead of the home
 * page.
 */
package com.elvoto.enshop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.elvoto.enshop.services.ApiInterface;
import com.elvoto.enshop.services.HttpApi;
import com.elvoto.enshop.services.LoginSignUpInterface;
import com.elvoto.enshop.services.LoginVO;
import com.elvoto.enshop.utils.NetworkConnectionChecker;
import com.elvoto.enshop.utils.ProgressBarAnimation;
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

/**
 * Startup screen. With saved credentials it chains login, then business lookup, then address
 * lookup, then push-token upload, each success starting the next step. A non-success response
 * sends the user to the screen that supplies the missing data, or back to Login.
 */
public class SplashScreen extends AppCompatActivity {

    private ProgressBar progressBar;
    private ConstraintLayout layout;

    /**
     * Launch extras, kept so finishIntent can check whether the screen was opened with a
     * notification type.
     */
    private Bundle bundle;

    /**
     * Stays null unless the launch intent carried an "INTENT_TYPE" extra.
     */
    private String intentType = null;

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the inflated layout already uses the reduced scale.
        adjustFontScale(getResources().getConfiguration());
        setContentView(R.layout.activity_splash_screen);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        bundle = getIntent().getExtras();
        if (bundle != null) {
            intentType = bundle.getString("INTENT_TYPE");
        }
        layout = findViewById(R.id.splash_layout);
        findComponents();
        checkLoginPreferences();

    }

    public void adjustFontScale(Configuration configuration) {
        // Fixes the scale at 0.89 and derives scaledDensity from it: on a screen with density 2.0,
        // scaledDensity becomes 0.89 × 2.0 = 1.78, so 10sp text renders 17.8px tall instead of
        // 20px. The updated configuration is pushed into the base context's resources.
        configuration.fontScale = (float) 0.89;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        getBaseContext().getResources().updateConfiguration(configuration, metrics);
    }

    private void findComponents() {
        progressBar = findViewById(R.id.splash_screen_loading_bar);
        // A maximum of 100 matches the 0 to 100 range of the fill animation; the bar is also
        // stretched three times horizontally.
        progressBar.setMax(100);
        progressBar.setScaleX(3f);
    }

    private void progressBarAnimation() {
        // Animates the bar from 0 to 100 over 5000 ms; this only times the visual and is not tied
        // to the network calls.
        ProgressBarAnimation animation = new ProgressBarAnimation(progressBar, 0, 100);
        animation.setDuration(5000);
        progressBar.setAnimation(animation);
    }

    @SuppressLint("ResourceAsColor")
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void checkLoginPreferences() {
        NetworkConnectionChecker networkConnectionChecker = new NetworkConnectionChecker();
        boolean isOnline = networkConnectionChecker.isOnline(this);
        if (isOnline) {
            SharedPreferences sharedPreferences = getSharedPreferences("LoginPrefs", MODE_PRIVATE);
            // The saved user name decides the path: if present, the stored password is sent again
            // to get a fresh token; if absent, Login opens after 1200 ms.
            String userName = sharedPreferences.getString("USER_NAME", null);
            if (userName != null) {

                progressBar.setVisibility(View.VISIBLE);
                progressBarAnimation();
                String password = sharedPreferences.getString("USER_PASS", null);
                requestLogin(userName, password);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(SplashScreen.this, Login.class));
                        SplashScreen.this.finish();
                    }
                }, 1200);
            }
        } else {
            // Offline, the message is shown and the activity finishes 1200 ms later without
            // opening any other screen.
            Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT)
                    .show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 1200);
        }

    }


    @RequiresApi(api = Build.VERSION_CODES.N)
    private void requestLogin(String userName, String password) {
        LoginVO loginVO = new LoginVO(userName, password);
        HttpApi authService = LoginSignUpInterface.getClient().create(HttpApi.class);
        Call<ResponseBody> responseValue = authService.logIn(loginVO);
        responseValue.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.isSuccessful()) {

                    // OkHttp header lookup ignores case, so "authorization" also matches
                    // "Authorization". The token and user id are saved, and the credentials are
                    // written back so the next launch can log in again.
                    String authorization = response.headers().get("authorization");
                    String userId = response.headers().get("X-USER-ID");
                    Log.d("authorization", "onResponse: token received");
                    SharedPreferences sharedPreferences = getSharedPreferences("LoginPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
                    prefsEditor.putString("AUTHORIZATION_TOKEN", authorization);
                    prefsEditor.putString("USER_ID", userId);
                    prefsEditor.putString("USER_NAME", userName);
                    prefsEditor.putString("USER_PASS", password);
                    prefsEditor.apply();
                    // The user id taken from the login header is passed down the rest of the
                    // chain.
                    getBusinessIdFromDB(userId);

                } else {
                    // Any non-success login response, such as rejected credentials, sends the user
                    // to the Login screen.
                    Intent intent = new Intent(SplashScreen.this, Login.class);
                    startActivity(intent);
                    finish();
                }

            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                // A transport failure only shows a message; the splash stays open and no later
                // step runs. The other three callbacks in the chain fail the same way.
                Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT)
                        .show();
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void getBusinessIdFromDB(String userId) {
        HttpApi apiService = ApiInterface.getClient(this).create(HttpApi.class);
        Call<BusinessVO> businessCall = apiService.getBusinessId(userId);
        businessCall.enqueue(new Callback<BusinessVO>() {
            @Override
            public void onResponse(@NonNull Call<BusinessVO> call, @NonNull Response<BusinessVO> response) {
                if (response.isSuccessful()) {

                    // A successful response with a null body stores nothing and does not start the
                    // address step, so no navigation follows.
                    BusinessVO businessVO = response.body();
                    if (businessVO != null) {

                        SharedPreferences sharedPreferences = getSharedPreferences("LoginPrefs", MODE_PRIVATE);
                        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
                        prefsEditor.putString("BUSINESS_ID", Objects.requireNonNull(businessVO).getBusinessId().toString());
                        prefsEditor.apply();
                        getAddressIdFromDB(userId);
                    }

                } else {
                    // A non-success reply here is read as the user having no business yet, so the
                    // business creation screen opens.
                    Intent intent = new Intent(SplashScreen.this, CreateBusiness.class);
                    startActivity(intent);
                    finish();
                }

            }

            @Override
            public void onFailure(@NonNull Call<BusinessVO> call, @NonNull Throwable t) {
                Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT)
                        .show();
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void getAddressIdFromDB(String userId) {
        HttpApi apiInterface = ApiInterface.getClient(this).create(HttpApi.class);
        Call<List<UserAddressVO>> addressCall = apiInterface.getAddressList(userId);
        addressCall.enqueue(new Callback<List<UserAddressVO>>() {
            @Override
            public void onResponse(@NonNull Call<List<UserAddressVO>> call, @NonNull Response<List<UserAddressVO>> response) {
                if (response.isSuccessful()) {
                    List<UserAddressVO> userAddressVOList = response.body();
                    // Objects.requireNonNull throws a NullPointerException if a successful
                    // response has no body. Only the first address in the list is stored.
                    if (!Objects.requireNonNull(userAddressVOList).isEmpty()) {
                        UserAddressVO addressVO = userAddressVOList.get(0);
                        SharedPreferences sharedPreferences = getSharedPreferences("LoginPrefs", MODE_PRIVATE);
                        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
                        prefsEditor.putString("ADDRESS_ID", addressVO.getAddressId().toString());
                        prefsEditor.apply();

                        onTokenRefresh(userId);
                    } else {
                        // An empty address list sends the user to add an address before
                        // continuing.
                        Intent intent = new Intent(SplashScreen.this, AddAddressPage.class);
                        startActivity(intent);
                        finish();

                    }
                } else {
                    // A non-success reply from the address lookup returns the user to Login.
                    Intent intent = new Intent(SplashScreen.this, Login.class);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<UserAddressVO>> call, @NonNull Throwable t) {
                Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT)
                        .show();
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public void onTokenRefresh(String userId) {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // If no token is available, getToken is called three more times back to back and the last
        // result is kept.
        if (refreshedToken == null) {
            for (int i = 0; i < 3; i++) {
                refreshedToken = FirebaseInstanceId.getInstance().getToken();
            }
            if (refreshedToken == null) {
                Toast.makeText(getApplicationContext(), "Push notification not supported ", Toast.LENGTH_SHORT).show();
                // Without a token the upload is skipped and the chain goes on to finishIntent.
                finishIntent();
                return;
            }
        }
        updateUserFirebaseToken(userId, refreshedToken);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void updateUserFirebaseToken(String userId, String token) {
        HttpApi httpService = ApiInterface.getClient(this).create(HttpApi.class);
        UserVO userVO = new UserVO();
        // UUID.fromString throws IllegalArgumentException if the saved X-USER-ID value is not in
        // UUID form.
        userVO.setUserId(UUID.fromString(userId));
        userVO.setFireBaseToken(token);

        Call<ResponseBody> updateFireBaseToken = httpService.updateFirebaseToken(userVO);
        updateFireBaseToken.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                // The chain only ends normally once the server accepts the token; a non-success
                // reply returns the user to Login.
                if (response.isSuccessful()) {
                    finishIntent();
                } else {
                    Intent intent = new Intent(SplashScreen.this, Login.class);
                    startActivity(intent);
                    finish();

                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT)
                        .show();
            }
        });

    }

    public void finishIntent() {
        // After 1000 ms, an intent type of exactly "New order for you" opens the new-order list. A
        // missing, empty, or different type opens the home page. The splash finishes either way.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent;
                if (bundle != null && StringUtils.isNotEmpty(intentType)) {
                    if (intentType.equals("New order for you"))
                        intent = new Intent(SplashScreen.this, NewOrderList.class);
                    else
                        intent = new Intent(SplashScreen.this, HomePage.class);
                } else {
                    intent = new Intent(SplashScreen.this, HomePage.class);
                }
                startActivity(intent);
                finish();
            }
        }, 1000);
    }


}
