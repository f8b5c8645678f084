/*
 * Edit screen for one inventory product. It reads the product id from the launching intent's
 * "PRODUCT_ID" extra, fetches the product through HttpApi and fills the five text fields with the
 * stored values. The save button runs validateProductData, which marks every bad field and, only
 * when all pass, builds an InventoryVO from the field text and sends it with updateInventoryInfo.
 * A successful update, the back key and the up arrow each start InventoryProductInfo with the same
 * id and finish this screen. productId is the shared state: onCreate sets it, and both the fetch
 * and the update use it.
 */
package com.elvoto.enshop.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.elvoto.enshop.R;
import com.elvoto.enshop.services.ApiInterface;
import com.elvoto.enshop.services.HttpApi;
import com.prisazo.model.InventoryVO;

import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InventoryEditInfoActivity extends AppCompatActivity implements View.OnClickListener {

    private TextInputLayout productNameInoutLayout, textInputLayoutProductLabel, textInputLayoutProductPrice;
    private TextInputLayout discountInputLayout, textInputLayoutProductDescription;

    private TextInputEditText inputEditTextProductName, inputEditTextProductLabel, discountEditText;
    private TextInputEditText inputEditTextProductDescription, inputEditTextProductPrice;
    /**
     * Set from the "PRODUCT_ID" extra, and stays null when the intent has no extras. A save passes
     * it to UUID.fromString, so it must hold UUID text for an update to be sent.
     */
    private String productId;

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_edit_info);
        // requireNonNull throws at once if the theme provides no support action bar, instead of
        // failing later on a null.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        Bundle b = getIntent().getExtras();
        if(b!=null){
            productId = b.getString("PRODUCT_ID");
        }

        setUpView();
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void setUpView() {

        productNameInoutLayout = findViewById(R.id.product_edit_info_name_input_layout);
        inputEditTextProductName = findViewById(R.id.product_edit_info_name_edt_txt);
        textInputLayoutProductLabel = findViewById(R.id.product_edit_info_label_input_layout);
        inputEditTextProductLabel = findViewById(R.id.product_edit_info_label_edt_txt);
        textInputLayoutProductDescription = findViewById(R.id.product_edit_info_description_input_layout);
        inputEditTextProductDescription = findViewById(R.id.product_edit_info_description_edt_txt);
        textInputLayoutProductPrice = findViewById(R.id.product_edit_info_price_input_layout);
        inputEditTextProductPrice = findViewById(R.id.product_edit_info_price_edt_txt);
        discountInputLayout = findViewById(R.id.product_edit_info_discount_input_layout);
        discountEditText = findViewById(R.id.product_edit_info_discount_edt_txt);

        Button saveButton = findViewById(R.id.edit_info_inventory_btn);
        saveButton.setOnClickListener(this);
        // The fetch starts only after every field is bound, because its callback writes straight
        // into those fields.
        callGetProductInfoService();
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void callGetProductInfoService() {
        HttpApi apiInterface = ApiInterface.getClient(this).create(HttpApi.class);
        // enqueue runs the request off the main thread. Retrofit on Android delivers the callbacks
        // on the main thread, which is why onResponse can set view text directly.
        apiInterface.getInventoryProductInfo(productId)
                .enqueue(new Callback<InventoryVO>() {
                    @Override
                    public void onResponse(@NonNull Call<InventoryVO> call, @NonNull Response<InventoryVO> response) {

                        // A non-2xx response or a null body leaves every field empty, and the user
                        // sees no message.
                        if(response.isSuccessful()){

                            InventoryVO inventoryVO = response.body();
                            if(inventoryVO != null){
                                inputEditTextProductName.setText(inventoryVO.getProductName());
                                inputEditTextProductLabel.setText(inventoryVO.getProductLabel());
                                // Price and discount come back as strings and are shown as stored,
                                // so the user edits the exact stored text.
                                inputEditTextProductPrice.setText(inventoryVO.getProductPrice());
                                discountEditText.setText(inventoryVO.getProductDiscount());
                                inputEditTextProductDescription.setText(inventoryVO.getProductDescription());
                            }
                        }
                    }

                    // A failed request leaves the form as it was, with no message.
                    @Override
                    public void onFailure(Call<InventoryVO> call, Throwable t) {

                    }
                });
    }


    /**
     * Every field is checked before deciding, so all errors show at once, and the update is sent
     * only when all pass. Name and label need at least 2 characters, description at least 35, and
     * price must be a number of at least 5. A discount, when given, must be a number.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void validateProductData() {

        // Starts true and is only ever cleared, so any one failing check blocks the update. For
        // example, name "A" with price "3" sets both errors and sends nothing.
        boolean valid = true;

        // Length counts characters, so "TV" passes and "T" fails.
        if(StringUtils.isEmpty(inputEditTextProductName.getText().toString()) ||
                inputEditTextProductName.getText().toString().length() < 2){
            valid = false;
            productNameInoutLayout.setError("Enter valid product name *");
        }

        if(StringUtils.isEmpty(inputEditTextProductLabel.getText().toString()) ||
                inputEditTextProductLabel.getText().toString().length() < 2){
            valid = false;
            textInputLayoutProductLabel.setError("Enter valid product label");
        }

        if(StringUtils.isEmpty(inputEditTextProductDescription.getText().toString()) ||
                inputEditTextProductDescription.getText().toString().length() < 35){
            valid = false;
            textInputLayoutProductDescription.setError("Product description must be more than 30 words");
        }

        // isParsable is tested first so parseFloat is never reached with an empty string or text
        // that is no number; a decimal price such as "200.5" passes.
        if(!NumberUtils.isParsable(inputEditTextProductPrice.getText().toString()) ||
                Float.parseFloat(inputEditTextProductPrice.getText().toString()) < 5){
            // With the price check, "4.99" fails, "5" and "200.5" pass.
            valid = false;
            textInputLayoutProductPrice.setError("Enter valid price to your product");
        }

        // The details screen reads the discount as a number.
        if(!discountEditText.getText().toString().equals("") &&
                !NumberUtils.isParsable(discountEditText.getText().toString())){
            // An empty discount skips this check, "10" passes and "ten" fails.
            valid = false;
            discountInputLayout.setError("Enter valid discount to your product");
        }

        // This is the only path to the update call, so nothing is sent while any field is marked
        // invalid.
        if(valid)
            callServiceToUpdateInventoryInfo();
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void callServiceToUpdateInventoryInfo() {

        HttpApi apiInterface = ApiInterface.getClient(this).create(HttpApi.class);
        InventoryVO inventoryVO = new InventoryVO();
        // productId must be UUID text here, since UUID.fromString throws on anything else, null
        // included.
        inventoryVO.setInventoryId(UUID.fromString(productId));
        inventoryVO.setProductName(Objects.requireNonNull(inputEditTextProductName.getText()).toString());
        inventoryVO.setProductLabel(inputEditTextProductLabel.getText().toString());
        inventoryVO.setProductDescription(inputEditTextProductDescription.getText().toString());
        inventoryVO.setProductPrice(inputEditTextProductPrice.getText().toString());
        // With an empty discount field the setter is skipped, so the sent object keeps the
        // discount value a new InventoryVO starts with.
        if(!discountEditText.getText().toString().equals(""))
            inventoryVO.setProductDiscount(discountEditText.getText().toString());

        apiInterface.updateInventoryInfo(inventoryVO).enqueue(new Callback<InventoryVO>() {
            @Override
            public void onResponse(Call<InventoryVO> call, Response<InventoryVO> response) {

                // Only a successful response leaves the screen; an error response or failure keeps
                // the form open with the user's input.
                if(response.isSuccessful()){
                    updateSuccessIntent();
                }
            }

            @Override
            public void onFailure(Call<InventoryVO> call, Throwable t) {

            }
        });
    }

    private void updateSuccessIntent() {
        // Reopens the details screen with the same id so it fetches the updated product, and
        // finish drops the editor from the back stack.
        Intent intent = new Intent(this, InventoryProductInfo.class).
                putExtra("PRODUCT_ID",productId);
        startActivity(intent);
        finish();
    }


    @Override
    public void onBackPressed() {

        // This does not call super. It starts a fresh details screen instead, since the details
        // screen finished itself when it opened this editor.
        Intent intent = new Intent(this,InventoryProductInfo.class).
                putExtra("PRODUCT_ID",productId);
        startActivity(intent);
        finish();
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onClick(View v) {

        if(v.getId() == R.id.edit_info_inventory_btn)
            validateProductData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every item, so any menu item counts as handled, not only the up arrow.
        return true;
    }
}
