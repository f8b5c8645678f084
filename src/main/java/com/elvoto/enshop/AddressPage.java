/*
 * Shows the customer's saved addresses, fetched from the server, and lets the user pick one for an
 * order. The RecyclerView touch listener maps a tapped position into userAddressVOS and shows a
 * confirm dialog. Confirming stores that address id as "CUSTOMER_ADDRESS_ID" in "LoginPrefs" and
 * opens CreateExternalNewOrder with INTENT_CODE 1. The add button opens CreateExternalAddress with
 * INTENT_CODE 2 instead. Both Back and the action-bar up arrow go to CreateExternalUser.
 */
package com.elvoto.enshop;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvoto.enshop.adapter.AddressListAdapter;
import com.elvoto.enshop.services.ApiInterface;
import com.elvoto.enshop.services.HttpApi;
import com.elvoto.enshop.utils.RecyclerTouchListener;
import com.prisazo.model.UserAddressVO;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddressPage extends AppCompatActivity {

    private ProgressDialog progressDialog;
    private LinearLayout addressPageLayout;
    private TextView selectedAddress;
    private TextView selectedAddressBuyerName;
    private TextView selectedAddressPinCode;
    private TextView selectedAddressContactNumber;
    private View addAddress;
    private RecyclerView recyclerView;
    private AddressListAdapter addressListAdapter;
    private AlertDialog alertDialog;
    /**
     * Shared between the load callback and the tap handler; a successful load replaces it with the
     * response body. Tap positions index into it, so it must stay the same list the adapter was
     * given.
     */
    List<UserAddressVO> userAddressVOS;

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_page);
        userAddressVOS = new ArrayList<>();
        // Throws if the theme provides no action bar. The up arrow enabled here is handled in
        // onOptionsItemSelected.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        // findView must run first because the load callback uses recyclerView, progressDialog and
        // addressPageLayout.
        findView();
        loadAddressList();
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void loadAddressList() {
        final SharedPreferences loginPrefs = getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
        HttpApi apiService =
                ApiInterface.getClient(this).create(HttpApi.class);
        // The customer id comes from "CUSTOMER_USER_ID", and null is passed if it was never
        // stored.
        Call<List<UserAddressVO>> call = apiService.getAddressList(loginPrefs.getString("CUSTOMER_USER_ID", null));
        call.enqueue(new Callback<List<UserAddressVO>>() {
            @Override
            public void onResponse(Call<List<UserAddressVO>> call, Response<List<UserAddressVO>> response) {
                if (response.isSuccessful()) {
                    userAddressVOS = response.body();
                    // Each successful load builds a new adapter over the new list rather than
                    // updating an existing one.
                    addressListAdapter = new AddressListAdapter(AddressPage.this, userAddressVOS);
                    recyclerView.setAdapter(addressListAdapter);
                    progressDialog.dismiss();
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(AddressPage.this, "Address not found", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<UserAddressVO>> call, Throwable t) {
                progressDialog.dismiss();
                Snackbar.make(addressPageLayout, "Something went wrong !", Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void findView() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        recyclerView = findViewById(R.id.address_list);
        // Tells the RecyclerView that adapter content changes do not change its own size, so it
        // can skip re-measuring itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        addressPageLayout = findViewById(R.id.address_page);
        Button addAddress = findViewById(R.id.add_address);
        addAddress.setOnClickListener(v -> {
                    // Finishing after the start removes the list from the back stack.
                    startActivity(new Intent(AddressPage.this, CreateExternalAddress.class).putExtra("INTENT_CODE", 2));
                    finish();
                }
        );

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // position is the adapter position supplied by RecyclerTouchListener, used
                // directly as an index into userAddressVOS.
                UserAddressVO address = userAddressVOS.get(position);
                final String addressId = String.valueOf(address.getAddressId());
                // Builds the dialog text one part per line: buyer name, door and street, area and
                // state, landmark, pincode, then contact number.
                final String addressString = address.getBuyerName() + "\n" + Objects.requireNonNull(address).getDoorNumber() + ", " + address.getStreetName() + "," + "\n" + address.getArea() + ", " + address.getState() + "."
                        + "\n" + "Landmark: " + address.getLandmark() + "\n" + "Pincode: " + address.getPinCode() + "\n" + address.getContactNumber();
                AlertDialog.Builder builder = new AlertDialog.Builder(AddressPage.this);
                builder.setTitle("Selected Address");
                builder.setMessage(addressString);

                builder.setPositiveButton("CONFIRM", (dialog, which) -> {
                    SharedPreferences loginPrefs = getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor loginPrefsEditor = loginPrefs.edit();
                    // apply updates the in-memory preferences at once and writes them to disk
                    // asynchronously, so the next screen can read the id immediately.
                    loginPrefsEditor.putString("CUSTOMER_ADDRESS_ID", addressId);
                    loginPrefsEditor.apply();
                    successIntent();
                });

                // Cancelling only closes the dialog, and the user stays on the list.
                builder.setNegativeButton("NO", (dialog, which) -> dialog.cancel());

                builder.show();
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow is routed through onBackPressed, so both navigate the same way. Other menu
        // items return false and fall through to default handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    final void successIntent() {
        Intent success = new Intent(AddressPage.this, CreateExternalNewOrder.class).putExtra("INTENT_CODE", 1);
        startActivity(success);
        finish();
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, CreateExternalUser.class));
        finish();
    }
}
