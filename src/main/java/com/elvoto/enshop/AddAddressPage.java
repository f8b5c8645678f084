/*
 * Collects a new delivery address, checks it on the device, and sends it to the server through the
 * Retrofit HttpApi client. The save button runs validation, and only a fully valid form shows the
 * spinner, disables the button and starts the asynchronous save. The user id is read from the
 * "LoginPrefs" preferences and parsed as a UUID. On success a snackbar shows and, after a short
 * delay, HomePage opens and this activity finishes; on any error the button is enabled again so
 * the user can retry.
 */
package com.elvoto.enshop;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.LinearLayout;

import com.elvoto.enshop.services.ApiInterface;
import com.elvoto.enshop.services.HttpApi;
import com.prisazo.model.UserAddressVO;

import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddAddressPage extends AppCompatActivity {

    LinearLayout mainLayout;
    private TextInputEditText doorNumber;
    private TextInputEditText streetName;
    private TextInputEditText area;
    private TextInputEditText city;
    private TextInputEditText landmark;
    private TextInputEditText state;
    private TextInputEditText pinCode;
    Button addAddressButton;
    ProgressDialog progress;


    /**
     * The layout must be inflated before findViewComponents runs, because every findViewById call
     * there depends on it.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_address_page);
        findViewComponents();
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void findViewComponents() {
        progress = new ProgressDialog(this);
        progress.setMessage("Loading");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The dialog cannot be cancelled, so while a request is pending only the response
        // callbacks can dismiss it.
        progress.setCancelable(false);
        mainLayout = findViewById(R.id.add_address_layout);
        doorNumber = findViewById(R.id.door_number);
        streetName = findViewById(R.id.street_name);
        area = findViewById(R.id.area_name);
        city = findViewById(R.id.city_name);
        landmark = findViewById(R.id.landmark_name);
        state = findViewById(R.id.state_name);
        pinCode = findViewById(R.id.pin_code);
        addAddressButton = findViewById(R.id.save_address);
        addAddressButton.setOnClickListener(v -> {
            validateAddressData();
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void validateAddressData() {
        Boolean addAddressStatus = true;
        if (StringUtils.isBlank(pinCode.getText())) {
            addAddressStatus = false;
            pinCode.setError("Enter valid pin code");
            pinCode.requestFocus();
        } else if (pinCode.getText().toString().length() < 6) {
            addAddressStatus = false;
            pinCode.setError("Enter valid pin code");
            pinCode.requestFocus();
        }
        if (StringUtils.isBlank(landmark.getText())) {
            addAddressStatus = false;
            landmark.setError("Enter landmark");
            landmark.requestFocus();
        }
        if (StringUtils.isBlank(state.getText())) {
            addAddressStatus = false;
            state.setError("Enter state name");
            state.requestFocus();
        }
        if (StringUtils.isBlank(area.getText())) {
            addAddressStatus = false;
            area.setError("Enter area name");
            area.requestFocus();
        }
        if (StringUtils.isBlank(city.getText())) {
            addAddressStatus = false;
            city.setError("Enter city name");
            city.requestFocus();
        }
        if (StringUtils.isBlank(streetName.getText())) {
            addAddressStatus = false;
            streetName.setError("Enter street name");
            streetName.requestFocus();

        }
        if (StringUtils.isBlank(doorNumber.getText())) {
            addAddressStatus = false;
            doorNumber.setError("Enter door number");
            doorNumber.requestFocus();
        }
        // Disabling the button before the request starts blocks duplicate submissions. Only the
        // error and failure callbacks enable it again.
        if (addAddressStatus){
            progress.show();
            addAddressButton.setClickable(false);
            saveAddressToDb();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void saveAddressToDb() {
        final SharedPreferences loginPrefs = getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
        HttpApi apiService =
                ApiInterface.getClient(this).create(HttpApi.class);
        UserAddressVO addressObj = new UserAddressVO();
        // The stored "USER_ID" value must be a valid UUID string, or UUID.fromString throws
        // IllegalArgumentException.
        addressObj.setUserId(UUID.fromString(loginPrefs.getString("USER_ID", "")));
        addressObj.setDoorNumber(Objects.requireNonNull(doorNumber.getText()).toString());
        addressObj.setStreetName(Objects.requireNonNull(streetName.getText()).toString());
        addressObj.setCity(Objects.requireNonNull(city.getText()).toString());
        addressObj.setArea(Objects.requireNonNull(area.getText()).toString());
        addressObj.setState(Objects.requireNonNull(state.getText()).toString());
        addressObj.setLandmark(Objects.requireNonNull(landmark.getText()).toString());
        // Integer.parseInt throws NumberFormatException for text that is not a decimal integer
        // that fits in an int.
        addressObj.setPinCode(Integer.parseInt(Objects.requireNonNull(pinCode.getText()).toString()));

        Call<UserAddressVO> addressVOCall = apiService.craeteAddress(addressObj);
        // Retrofit runs the call off the main thread and, on Android, delivers the callbacks on
        // the main thread, so the UI can be updated directly in them.
        addressVOCall.enqueue(new Callback<UserAddressVO>() {
            @Override
            public void onResponse(Call<UserAddressVO> call, Response<UserAddressVO> response) {
                progress.dismiss();
                if (response.isSuccessful()) {
                    Snackbar.make(mainLayout, "Address created successfully", Snackbar.LENGTH_SHORT).show();
                    // The 1500 ms delay keeps the snackbar visible before navigation. The button
                    // stays disabled on this path, so a second save cannot start.
                    new Handler().postDelayed(AddAddressPage.this::successIntent, 1500);
                } else {
                    addAddressButton.setClickable(true);
                    Snackbar.make(mainLayout, "Something went wrong !", Snackbar.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<UserAddressVO> call, Throwable t) {
                addAddressButton.setClickable(true);
                progress.dismiss();
                Snackbar.make(mainLayout, "Something went wrong !", Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Finishing after startActivity removes this form from the back stack, so Back from HomePage
     * does not return to it.
     */
    final void successIntent() {
        Intent success = new Intent(AddAddressPage.this, HomePage.class);
        startActivity(success);
        finish();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(AddAddressPage.this, Login.class);
        startActivity(intent);
        finish();
    }
}
