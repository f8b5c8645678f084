/*
 * Details screen for one inventory product. It takes the id from the "PRODUCT_ID" extra, fetches
 * the product and shows its name (also as the action bar title), label, description, price and
 * image. When a discount is stored, it shows the price computed by CalculationUtils beside the
 * struck-through original. The description block folds open and shut. Edit opens
 * InventoryEditInfoActivity with the same id and finishes this screen. Delete asks for
 * confirmation in a custom dialog, then calls deleteInventoryItem and leaves through onBackPressed
 * on success.
 */
package com.elvoto.enshop.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.transition.TransitionManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.bumptech.glide.Glide;
import com.elvoto.enshop.R;
import com.elvoto.enshop.services.ApiInterface;
import com.elvoto.enshop.services.HttpApi;
import com.elvoto.enshop.utils.CalculationUtils;
import com.prisazo.model.InventoryVO;

import java.util.Objects;

import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InventoryProductInfo extends AppCompatActivity implements View.OnClickListener {

    private ImageView productImage;
    private TextView productName, productPrice, productDiscount, productWithoutOfferPrice;
    private TextView productDescription, productLabel;
    private ImageButton expandDescriptionBtn;
    private ConstraintLayout parentLayout;
    private LinearLayout descriptionLayout;
    /**
     * Comes from the launching intent and is used unchanged for the fetch, the delete and the
     * hand-off to the editor; it stays null when no extras were passed.
     */
    private String productId;

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_product_info);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        Bundle b = getIntent().getExtras();

        if(b!=null) {
            productId = b.getString("PRODUCT_ID");
        }

        setUpView();
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void setUpView() {

        productName = findViewById(R.id.product_name_info);
        productPrice = findViewById(R.id.product_actual_price_info);
        productDiscount = findViewById(R.id.product_discount_info);
        productDescription = findViewById(R.id.product_description_info);
        productLabel = findViewById(R.id.product_label_info);
        productWithoutOfferPrice = findViewById(R.id.product_without_offer_price);
        parentLayout = findViewById(R.id.description_constraint_layout);
        descriptionLayout = findViewById(R.id.description_layout);
        productImage = findViewById(R.id.product_image_info);

        LinearLayout dropDownLayout = findViewById(R.id.product_description_drop_down_info);
        Button editInventoryItemBtn = findViewById(R.id.edit_product_info_btn);
        Button deleteItemBtn = findViewById(R.id.delete_product_btn);
        expandDescriptionBtn = findViewById(R.id.description_expand_btn);

        expandDescriptionBtn.setOnClickListener(this);
        dropDownLayout.setOnClickListener(this);
        deleteItemBtn.setOnClickListener(this);
        editInventoryItemBtn.setOnClickListener(this);
        // The fetch starts after all views are bound, because its callback writes into them.
        callGetProductInfoService();
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void callGetProductInfoService() {

        HttpApi apiInterface = ApiInterface.getClient(this).create(HttpApi.class);
        apiInterface.getInventoryProductInfo(productId)
                .enqueue(new Callback<InventoryVO>() {
                    @Override
                    public void onResponse(@NonNull Call<InventoryVO> call, @NonNull Response<InventoryVO> response) {

                        if(response.isSuccessful()){

                            InventoryVO inventoryVO = response.body();
                            if(inventoryVO != null){
                                productName.setText(inventoryVO.getProductName());
                                // The product name also becomes the action bar title, replacing
                                // whatever title the activity started with.
                                Objects.requireNonNull(getSupportActionBar()).setTitle(inventoryVO.getProductName());
                                productLabel.setText(inventoryVO.getProductLabel());
                                // Starts as the undiscounted price and is replaced inside the
                                // discount branch, so one setText covers both cases.
                                String price = "₹ "+inventoryVO.getProductPrice();

                                // A null or empty discount skips this branch. The discount views
                                // then keep the visibility the layout gives them, and the plain
                                // stored price is shown.
                                if (StringUtils.isNotEmpty(inventoryVO.getProductDiscount())) {

                                    productDiscount.setVisibility(View.VISIBLE);
                                    productWithoutOfferPrice.setVisibility(View.VISIBLE);
                                    String discount = inventoryVO.getProductDiscount()+"% Off";
                                    productDiscount.setText(discount);
                                    CalculationUtils calculationUtils = new CalculationUtils();
                                    // parseFloat throws on text that is not a number. The edit
                                    // screen only accepts parsable price and discount values.
                                    // String.valueOf prints calculateDiscount's result as it is,
                                    // with no rounding here.
                                    String actualPrice = String.valueOf(calculationUtils.calculateDiscount(
                                            Float.parseFloat(inventoryVO.getProductPrice()),
                                            Float.parseFloat(inventoryVO.getProductDiscount())));

                                    price = "₹ "+ actualPrice;
                                    String priceWithoutOffer = "₹ "+inventoryVO.getProductPrice();
                                    productWithoutOfferPrice.setText(priceWithoutOffer);
                                    // Adds the strike-through flag to the paint flags read from
                                    // productPrice, marking the original price as superseded.
                                    productWithoutOfferPrice.setPaintFlags(productPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                }
                                productDescription.setText(inventoryVO.getProductDescription());
                                productPrice.setText(price);

                                // Glide.with ties the image load to this activity's lifecycle, and
                                // asBitmap decodes the image at getProductImageURL into a bitmap
                                // for the ImageView.
                                Glide.with(InventoryProductInfo.this).asBitmap()
                                        .load(inventoryVO.getProductImageURL())
                                        .into(productImage);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<InventoryVO> call, Throwable t) {

                    }
                });
    }

    @Override
    public void onClick(View v) {

        int viewId = v.getId();
        // The arrow button and the drop-down row both toggle the same description block, so either
        // one opens or closes it.
        if (viewId == R.id.description_expand_btn || viewId == R.id.product_description_drop_down_info) {
            if(descriptionLayout.getVisibility() == View.VISIBLE) {
                // beginDelayedTransition must come before the visibility change so that
                // parentLayout animates the change instead of jumping.
                TransitionManager.beginDelayedTransition(parentLayout);
                descriptionLayout.setVisibility(View.GONE);
                expandDescriptionBtn.setBackgroundResource(R.drawable.ic_arrow_drop_down);
            }
            else {
                TransitionManager.beginDelayedTransition(parentLayout);
                descriptionLayout.setVisibility(View.VISIBLE);
                expandDescriptionBtn.setBackgroundResource(R.drawable.ic_arrow_drop_up);
            }
        }

        if(viewId == R.id.delete_product_btn)
            alertDialog();

        // This screen finishes when the editor opens; the editor later starts a fresh copy with
        // the same id, so the details reload after an edit.
        if(viewId == R.id.edit_product_info_btn) {
            startActivity(new Intent(this,InventoryEditInfoActivity.class).
                    putExtra("PRODUCT_ID",productId));
            finish();
        }
    }

    private void alertDialog()
    {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(InventoryProductInfo.this);
        View mView = getLayoutInflater().inflate(R.layout.inventory_delete_dialog_box_layout, null);

        TextView dialogBoxTitle = mView.findViewById(R.id.dialog_box_title);
        TextView dialogBoxMessage = mView.findViewById(R.id.dialog_box_message);
        Button negativeBtn = mView.findViewById(R.id.negative_button);
        Button positiveBtn = mView.findViewById(R.id.positive_button);

        mBuilder.setView(mView);
        // The dialog is final so the two anonymous button listeners can dismiss it.
        final AlertDialog dialog = mBuilder.create();
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The thread only enqueues the request and then ends; the result arrives later
                // through the Retrofit callback.
                new Thread(new Runnable() {
                    public void run() {
                        callDeleteProductService();
                    }
                }).start();
            }
        });
        dialog.show();
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void callDeleteProductService() {
        HttpApi apiInterface = ApiInterface.getClient(this).create(HttpApi.class);

        apiInterface.deleteInventoryItem(productId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                // After a successful delete the screen closes through onBackPressed, returning to
                // the previous screen. An error or a failed request leaves the screen open with no
                // message.
                if(response.isSuccessful()) {
                    onBackPressed();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every item, reporting all menu selections as handled.
        return true;
    }
}
