/*
 * Form for a customer's delivery address, prefilled with the name and mobile number passed in the
 * intent, saved to the server and then handed on to order creation. onCreate reads the extras;
 * their INTENT_CODE chooses which field takes focus and which screen Back opens. The save button
 * runs validateAddressData, which on success disables the button, shows the progress dialog and
 * calls saveAddressToDb. A successful response stores the new address id under
 * "CUSTOMER_ADDRESS_ID" in "LoginPrefs" and, after 1.5 seconds, opens CreateExternalNewOrder. A
 * failure re-enables the button.
 */
package com.elvoto.enshop;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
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

public class CreateExternalAddress extends AppCompatActivity {

    private TextInputEditText buyerName;
    private TextInputEditText doorNumber;
    private TextInputEditText streetName;
    private TextInputEditText area;
    private TextInputEditText city;
    private TextInputEditText landmark;
    private TextInputEditText state;
    private TextInputEditText pinCode;
    private TextInputEditText contactNumber;
    LinearLayout addAddress_layout;
    private String customerMobileNumber;
    private String customerName;
    /**
     * Stays 0 when the intent has no extras or no INTENT_CODE; only 1 and 2 get special handling,
     * and everything other than 2 takes the same back route.
     */
    private int intentCode;
    ProgressDialog progress;
    Button saveAddress;

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_external_address);
        // Throws if the theme provides no action bar; the up arrow it enables is handled in
        // onOptionsItemSelected.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        // Must run before the extras are applied, because setText and requestFocus need the views
        // to be bound.
        findVIew();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            customerMobileNumber = extras.getString("CUSTOMER_MOBILE_NUMBER");
            customerName = extras.getString("CUSTOMER_USER_NAME");
            intentCode = extras.getInt("INTENT_CODE");
            // Code 1 focuses the door number and code 2 the buyer name; any other code leaves
            // focus at the default.
            if (intentCode == 1) {
                doorNumber.requestFocus();
            }
            if (intentCode == 2) {
                buyerName.requestFocus();
            }
            // A missing extra gives null here, which leaves the field empty.
            buyerName.setText(customerName);
            contactNumber.setText(customerMobileNumber);

        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void findVIew() {

        progress = new ProgressDialog(this);
        progress.setMessage("Loading");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setCancelable(false);

        addAddress_layout = findViewById(R.id.add_address_layout);
        buyerName = findViewById(R.id.delivery_name_text_view);
        doorNumber = findViewById(R.id.door_number);
        streetName = findViewById(R.id.street_name);
        area = findViewById(R.id.area_name);
        city = findViewById(R.id.city_name);
        landmark = findViewById(R.id.landmark_name);
        state = findViewById(R.id.state_name);
        pinCode = findViewById(R.id.pin_code);
        contactNumber = findViewById(R.id.contact_number);
        saveAddress = findViewById(R.id.save_address);
        saveAddress.setOnClickListener(view -> {
            validateAddressData();
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void validateAddressData() {
        Boolean validData = true;
        if (StringUtils.isBlank(pinCode.getText()) || pinCode.getText().toString().length() < 6) {
            validData = false;
            pinCode.setError("Enter valid pin code");
            pinCode.requestFocus();
        }
        if (StringUtils.isBlank(landmark.getText())) {
            validData = false;
            landmark.setError("Enter landmark");
            landmark.requestFocus();
        }
        if (StringUtils.isBlank(state.getText())) {
            validData = false;
            state.setError("Enter state");
            state.requestFocus();
        }
        if (StringUtils.isBlank(city.getText())) {
            validData = false;
            city.setError("Enter city");
            city.requestFocus();
        }
        if (StringUtils.isBlank(area.getText())) {
            validData = false;
            area.setError("Enter area");
            area.requestFocus();
        }
        if (StringUtils.isBlank(streetName.getText())) {
            validData = false;
            streetName.setError("Enter street name");
            streetName.requestFocus();
        }
        if (StringUtils.isBlank(doorNumber.getText())) {
            validData = false;
            doorNumber.setError("Enter door number");
            doorNumber.requestFocus();
        }
        if (StringUtils.isBlank(contactNumber.getText()) || contactNumber.getText().toString().length() < 10) {
            validData = false;
            contactNumber.setError("Enter a valid contact number");
            contactNumber.requestFocus();
        }
        if (StringUtils.isBlank(buyerName.getText())) {
            validData = false;
            buyerName.setError("Enter name");
            buyerName.requestFocus();
        }
        if (validData) {
            // Disabled before the request so that it cannot be submitted twice; both failure paths
            // in saveAddressToDb enable it again.
            saveAddress.setClickable(false);
            progress.show();
            saveAddressToDb();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void saveAddressToDb() {
        SharedPreferences sharedPreferences = getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
        HttpApi httpApi = ApiInterface.getClient(this).create(HttpApi.class);
        UserAddressVO userAddressVO = new UserAddressVO();
        // The customer id comes from "CUSTOMER_USER_ID" in LoginPrefs, not from the intent;
        // UUID.fromString throws if it is missing or malformed.
        userAddressVO.setUserId(UUID.fromString(sharedPreferences.getString("CUSTOMER_USER_ID", null)));
        userAddressVO.setBuyerName(buyerName.getText().toString());
        userAddressVO.setDoorNumber(Objects.requireNonNull(doorNumber.getText()).toString());
        userAddressVO.setStreetName(Objects.requireNonNull(streetName.getText()).toString());
        userAddressVO.setCity(Objects.requireNonNull(city.getText()).toString());
        userAddressVO.setArea(Objects.requireNonNull(area.getText()).toString());
        userAddressVO.setState(Objects.requireNonNull(state.getText()).toString());
        userAddressVO.setLandmark(Objects.requireNonNull(landmark.getText()).toString());
        // The pin code is sent as an int, so Integer.parseInt needs plain digits within int range;
        // the validation checks only that it is not blank and has at least 6 characters.
        userAddressVO.setPinCode(Integer.parseInt(Objects.requireNonNull(pinCode.getText()).toString()));
        userAddressVO.setContactNumber(contactNumber.getText().toString());

        Call<UserAddressVO> userAddressVOCall = httpApi.createAddress(userAddressVO);
        userAddressVOCall.enqueue(new Callback<UserAddressVO>() {
            @Override
            public void onResponse(Call<UserAddressVO> call, Response<UserAddressVO> response) {
                if (response.isSuccessful()) {
                    UserAddressVO addressVO = response.body();
                    SharedPreferences sharedPreferences = getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Throws if a successful response has no body.
                    editor.putString("CUSTOMER_ADDRESS_ID", String.valueOf(Objects.requireNonNull(addressVO).getAddressId()));
                    editor.apply();
                    progress.dismiss();
                    Snackbar.make(addAddress_layout, "Address created successfully", Snackbar.LENGTH_SHORT).show();
                    Handler handler = new Handler();
                    // The delay lets the success snackbar show before leaving, and the button
                    // stays unclickable meanwhile.
                    handler.postDelayed(() -> callIntent(), 1500);
                } else {
                    saveAddress.setClickable(true);
                    progress.dismiss();
                    Snackbar.make(addAddress_layout, "Something went wrong !", Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<UserAddressVO> call, Throwable t) {
                saveAddress.setClickable(true);
                progress.dismiss();
                Snackbar.make(addAddress_layout, "Something went wrong !", Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Opens the order screen with INTENT_CODE 2 and finishes, so Back from there does not return
     * to this form.
     */
    final void callIntent() {
        Intent intent = new Intent(CreateExternalAddress.this, CreateExternalNewOrder.class).putExtra("INTENT_CODE", 2);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow goes through onBackPressed, so it follows the same INTENT_CODE routing
            // as the Back button; other items return false.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        Intent intent;
        // Code 2 goes back to AddressPage; any other value, including 1 and the 0 from missing
        // extras, goes to CreateExternalUser.
        if (intentCode == 2) {
            intent = new Intent(CreateExternalAddress.this, AddressPage.class);
        } else {
            intent = new Intent(CreateExternalAddress.this, CreateExternalUser.class);
        }
        startActivity(intent);
        finish();
    }
}
