/*
 * Lets a shop work through one order's items while packing, shows the buyer's address card and
 * photo, and marks the order DISPATCHED once every item is packed. onCreate reads the ORDER_ID,
 * ADDRESS_ID and USER_ID extras, then setUpView wires the views and starts three separate async
 * requests whose callbacks fill the address card, the photo and the item list. The item-list
 * callback builds the adapter, which keeps the packed count and updates the packed labels. The
 * packed button compares that count with the list size before sending the status change. A
 * successful dispatch opens HomePage after a short pause, while back, up and skip all open
 * PrepareOrderList.
 */
package com.elvoto.enshop.activities;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.transition.TransitionManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.elvoto.enshop.HomePage;
import com.elvoto.enshop.PrepareOrderList;
import com.elvoto.enshop.R;
import com.elvoto.enshop.adapter.InventoryPrepareOrderListAdapter;
import com.elvoto.enshop.services.ApiInterface;
import com.elvoto.enshop.services.HttpApi;
import com.elvoto.enshop.utils.ProgressDialogHandler;
import com.prisazo.model.OrderDetailsVO;
import com.prisazo.model.OrderVO;
import com.prisazo.model.UserAddressVO;
import com.prisazo.model.type.UserType;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InventoryProductPrepareActivity extends AppCompatActivity implements View.OnClickListener {

    private RecyclerView recyclerView;
    private InventoryPrepareOrderListAdapter orderListAdapter;
    private List<OrderDetailsVO> orderDetailsVOS;
    private TextView totalNumberOfProductsTxtView;
    private TextView productsPackedTextView;
    private TextView productPackedNumberLabel;
    private LinearLayout layout;
    private CardView buyerInfoLayout;
    private Button packedBtn;

    /**
     * The three ids come straight from the intent extras and stay null when the activity starts
     * without extras; each is sent to its request as it is.
     */
    private String orderIdString;
    private String addressIdString;
    private String buyerIdString;
    /**
     * Shown just before the dispatch request and dismissed in both of that request's callbacks.
     */
    private ProgressDialogHandler progressDialogHandler;

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_product_prepare);

        // requireNonNull throws if the theme gives no action bar; the up arrow enabled here is
        // handled in onOptionsItemSelected.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            orderIdString = bundle.getString("ORDER_ID");
            addressIdString = bundle.getString("ADDRESS_ID");
            buyerIdString = bundle.getString("USER_ID");
        }

        // Created before setUpView so it already exists when any request or click needs it.
        progressDialogHandler = new ProgressDialogHandler(this);

        setUpView();
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void setUpView() {

        layout = findViewById(R.id.inventory_prepare_order_layout);
        buyerInfoLayout = findViewById(R.id.buyer_details_card_view);
        productsPackedTextView = findViewById(R.id.packed_products_number);
        productPackedNumberLabel = findViewById(R.id.packed_products_number_label);
        totalNumberOfProductsTxtView = findViewById(R.id.total_number_of_orders_inventory_order_prepare_page);

        recyclerView = findViewById(R.id.prepare_order_inventory_info);
        // Tells the RecyclerView that its own size does not change with the adapter's contents, so
        // inserts need no full relayout.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        packedBtn = findViewById(R.id.order_packed_btn);
        Button skipPackedBtn = findViewById(R.id.skip_packing_btn);

        packedBtn.setOnClickListener(this);
        skipPackedBtn.setOnClickListener(this);
        findViewById(R.id.expand_product_list_btn).setOnClickListener(this);
        findViewById(R.id.expand_click_layout).setOnClickListener(this);

        // Arms an animated transition for the layout changes that follow on this view group.
        TransitionManager.beginDelayedTransition(layout);

        // The three requests run independently and can complete in any order; each callback
        // touches only its own part of the screen.
        getBuyerAddressInfo();
        downloadBuyerImage();
        getInventoryListForOrder();
    }

    /**
     * Toggles the buyer card. The arrow shows expand_more while the card is hidden and expand_less
     * while it is shown.
     */
    private void updateAddressLayoutVisibility() {

        ImageButton expandImgBtn = findViewById(R.id.expand_product_list_btn);
        // The transition must begin before the visibility changes so that the change is animated
        // rather than instant.
        TransitionManager.beginDelayedTransition(layout);

        if (buyerInfoLayout.getVisibility() == View.VISIBLE) {
            buyerInfoLayout.setVisibility(View.GONE);
            expandImgBtn.setBackgroundResource(R.drawable.ic_expand_more);
        } else {
            buyerInfoLayout.setVisibility(View.VISIBLE);
            expandImgBtn.setBackgroundResource(R.drawable.ic_expand_less);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void downloadBuyerImage() {
        // Fetches the buyer photo by buyer id. A non-success response or an empty body leaves the
        // image as it was without any message; only a transport failure shows the snackbar.
        ApiInterface.getClient(this).create(HttpApi.class).downloadProfileImage(buyerIdString).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        RoundedImageView imageView = findViewById(R.id.buyer_image_inventory_order_prepare_page);
                        // decodeStream returns null for bytes it cannot decode, which clears the
                        // image view.
                        imageView.setImageBitmap(BitmapFactory.decodeStream(response.body().byteStream()));
                        // The body is closed after decoding, which releases its stream and
                        // connection.
                        response.body().close();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                Snackbar.make(layout, "Something went wrong", Snackbar.LENGTH_SHORT).show();
            }
        });

    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void getBuyerAddressInfo() {

        // Loads the delivery address by address id. An HTTP error or an empty body leaves the name
        // and address views untouched.
        ApiInterface.getClient(this).create(HttpApi.class).getDeliveryAddress(addressIdString).enqueue(new Callback<UserAddressVO>() {
            @Override
            public void onResponse(@NonNull Call<UserAddressVO> call, @NonNull Response<UserAddressVO> response) {
                if (response.isSuccessful()) {
                    UserAddressVO userAddressVO = response.body();
                    TextView name = findViewById(R.id.buyer_name_inventory_order_prepare_page);
                    TextView address = findViewById(R.id.buyer_address_inventory_order_prepare_page);

                    if (userAddressVO != null) {
                        name.setText(userAddressVO.getBuyerName());
                        // Builds a multi-line block: door and street, then area and state, then
                        // landmark, pin code and contact, one per line. Any null field is printed
                        // as the word null by string concatenation.
                        address.setText(userAddressVO.getDoorNumber() + ", " + userAddressVO.getStreetName() + ",\n" + userAddressVO.getArea() + ", "
                                + userAddressVO.getState() + ".\n" + "landmark: " + userAddressVO.getLandmark() + "\n" + "Pin code: "
                                + userAddressVO.getPinCode() + "\n" + "Contact: " + userAddressVO.getContactNumber());
                    }

                }
            }

            @Override
            public void onFailure(@NonNull Call<UserAddressVO> call, @NonNull Throwable t) {
                Snackbar.make(layout, "Something went wrong", Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void getInventoryListForOrder() {

        ApiInterface.getClient(this).create(HttpApi.class)
                .getOrderDetailsListForOrder(orderIdString).enqueue(new Callback<List<OrderDetailsVO>>() {
            @Override
            public void onResponse(@NonNull Call<List<OrderDetailsVO>> call, @NonNull Response<List<OrderDetailsVO>> response) {
                if (response.isSuccessful()) {
                    // orderDetailsVOS and orderListAdapter are assigned only here. The
                    // packed-button branch of onClick reads both once the adapter is set.
                    orderDetailsVOS = response.body();

                    if (orderDetailsVOS != null) {
                        // The total shown is the size of the returned list, so an empty list shows
                        // 0.
                        totalNumberOfProductsTxtView.setText(String.valueOf(orderDetailsVOS.size()));

                        // The adapter gets the packed label, the count view and the root layout so
                        // that it can update the packed count itself; onClick later reads that
                        // count through getPackedProducts.
                        orderListAdapter = new InventoryPrepareOrderListAdapter(
                                InventoryProductPrepareActivity.this, orderDetailsVOS, productPackedNumberLabel, productsPackedTextView, layout
                        );
                        recyclerView.setAdapter(orderListAdapter);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<OrderDetailsVO>> call, @NonNull Throwable t) {
                Snackbar.make(layout, "Something went wrong", Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onClick(View v) {
        int clickId = v.getId();

        if (clickId == R.id.order_packed_btn) {

            // Example with 5 items. With 5 packed the order dispatches. With 0 packed, remaining
            // is 5 and the message is "No items packed". With 4 packed it is "1 item remaining !".
            // With 3 packed it is "2 items remaining !". An empty list has 0 packed out of 0, so
            // it counts as fully packed. Until the item list has come, nothing is packed.
            if (orderListAdapter == null) {
                Snackbar.make(layout, "No items packed", Snackbar.LENGTH_SHORT).show();
                return;
            }
            int productsPacked = orderListAdapter.getPackedProducts();
            // Equality with the list size is the only path that sends the status change.
            if (productsPacked == orderDetailsVOS.size()) {
                // The dialog is shown here, and successStatusChange's callbacks dismiss it.
                progressDialogHandler.showProgress(this);
                successStatusChange();
            } else {
                int remaining = orderDetailsVOS.size() - productsPacked;
                String msg = "";
                // The remaining != size tests keep the messages exclusive: with a 1-item list and
                // 0 packed, remaining is 1, yet only "No items packed" is set.
                if (remaining == orderDetailsVOS.size()) {
                    msg = "No items packed";
                }
                if (remaining == 1 && remaining != orderDetailsVOS.size()) {
                    msg = remaining + " item remaining !";
                }
                if (remaining > 1 && remaining != orderDetailsVOS.size()) {
                    msg = remaining + " items remaining !";
                }

                Snackbar.make(layout, msg, Snackbar.LENGTH_SHORT).show();
            }
        }

        // Skipping makes no status change and just leaves the same way as back.
        if (clickId == R.id.skip_packing_btn) {

            onBackPressed();
        }

        // Both the arrow button and the layout around it toggle the card.
        if(clickId == R.id.expand_product_list_btn || clickId == R.id.expand_click_layout) {
            updateAddressLayoutVisibility();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes the same way as back. super is still called and its result is
        // returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public void successStatusChange() {
        HttpApi httpApi = ApiInterface.getClient(this).create(HttpApi.class);

        OrderVO orderVO = new OrderVO();
        orderVO.setOrderId(UUID.fromString(orderIdString));
        orderVO.setStatus("DISPATCHED");
        // The updater is sent as the string form of UserType.SHOP.
        orderVO.setUpdateBy(String.valueOf(UserType.SHOP));

        httpApi.changeStatus(orderVO).enqueue(new Callback<OrderVO>() {
            @Override
            public void onResponse(@NonNull Call<OrderVO> call, @NonNull Response<OrderVO> response) {
                progressDialogHandler.dismissProgress();
                // On a non-success response the dialog closes with no message, and the packed
                // button stays clickable for another try.
                if (response.isSuccessful()) {
                    // Made unclickable so that a second tap during the pause before navigation
                    // cannot send the request again.
                    packedBtn.setClickable(false);

                    Snackbar.make(layout, "Order Dispatched", Snackbar.LENGTH_SHORT).show();
                    // The 1000 ms pause lets the snackbar be seen before successIntent opens
                    // HomePage.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            successIntent();
                        }
                    }, 1000);
                }
            }

            @Override
            public void onFailure(@NonNull Call<OrderVO> call, @NonNull Throwable t) {
                progressDialogHandler.dismissProgress();
                Snackbar.make(layout, "Something went wrong", Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    private void successIntent() {
        startActivity(new Intent(this, HomePage.class));
        // finish removes this screen, so back from HomePage does not return to a dispatched order.
        finish();
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, PrepareOrderList.class));
        finish();
    }
}
