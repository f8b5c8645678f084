/*
 * Shows one incoming order to a seller and lets them accept or reject it, call the buyer, or
 * inspect each ordered product. onCreate reads the order, address and buyer ids from the intent
 * extras, then setUpView wires the buttons and queues three independent Retrofit requests, for the
 * buyer's address, the buyer's photo and the order's product rows, which may complete in any
 * order. Accepting sends a CONFIRMED status at once, while rejecting passes through reason dialogs
 * that store the text in the shared reason field before changeOrderStatus builds the update
 * through getOrderVO. A successful update returns to HomePage after a short delay, and the back
 * action opens NewOrderList instead.
 */
package com.elvoto.enshop.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.transition.TransitionManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.bumptech.glide.Glide;
import com.elvoto.enshop.HomePage;
import com.elvoto.enshop.NewOrderList;
import com.elvoto.enshop.R;
import com.elvoto.enshop.adapter.ViewOrderInfoActivityAdapter;
import com.elvoto.enshop.services.ApiInterface;
import com.elvoto.enshop.services.HttpApi;
import com.elvoto.enshop.utils.CameraUtils;
import com.elvoto.enshop.utils.RecyclerTouchListener;
import com.prisazo.model.InventoryVO;
import com.prisazo.model.OrderDetailsVO;
import com.prisazo.model.OrderVO;
import com.prisazo.model.UserAddressVO;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.makeramen.roundedimageview.RoundedImageView;

import org.jetbrains.annotations.NotNull;

import java.io.InputStream;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements View.OnClickListener so that one onClick method serves the accept, reject, expand and
 * call views, telling them apart by view id.
 */
public class ViewInventoryOrderInfo extends AppCompatActivity implements View.OnClickListener {

    /**
     * Taken from the ORDER_ID, ADDRESS_ID and USER_ID extras, and left null when the intent
     * carries no extras; orderIdString must parse as a UUID when a status update is built.
     */
    private String orderIdString, addressIdString, buyerIdString;

    private RecyclerView recyclerView;

    /**
     * Assigned only when the order details request succeeds, and the same list is handed to the
     * adapter, so a row position taken from a click indexes the matching detail.
     */
    private List<OrderDetailsVO> orderDetailsVOS;

    private LinearLayout layout;
    /**
     * Reject choices shown as radio items; their index order matches the switch cases in
     * CreateAlertDialogWithRadioButtonGroup, where index 3 opens the free-text prompt.
     */
    private CharSequence[] values = {"Product not in inventory", "Quantity not available", "Same brand not available", "Other reasons"};

    /**
     * Kept in a field so the choice listener, which runs after create, can dismiss this dialog
     * once an item is picked.
     */
    private AlertDialog alertDialog;
    /**
     * Cancel reason shared between the reject dialogs and getOrderVO; each reject path assigns it
     * before it starts changeOrderStatus("CANCELED").
     */
    private String reason;

    private CardView buyerAddressLayout;
    private TextView totalItemsTxtView, totalOrderAmountTxtView;

    /**
     * Filled from the delivery address contact number when that request succeeds, and read by
     * callCustomer to build the tel: URI.
     */
    private String Buyer_Mobile_Number;

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_inventory_order_info);
        // requireNonNull throws if the theme gives no action bar; the up arrow it enables is
        // handled in onOptionsItemSelected.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            orderIdString = bundle.getString("ORDER_ID");
            addressIdString = bundle.getString("ADDRESS_ID");
            buyerIdString = bundle.getString("USER_ID");
        }
        setUpView();
    }


    @RequiresApi(api = Build.VERSION_CODES.N)
    private void setUpView() {

        layout = findViewById(R.id.view_inventory_order_info_main_layout);
        buyerAddressLayout = findViewById(R.id.buyer_address_info_layout);
        totalItemsTxtView = findViewById(R.id.total_items_view_inventory_order_info);
        totalOrderAmountTxtView = findViewById(R.id.total_order_amount_txt_view);

        Button rejectBtn = findViewById(R.id.reject_order_btn);
        Button acceptBtn = findViewById(R.id.accept_order_btn);
        recyclerView = findViewById(R.id.prepare_order_inventory_info);

        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip
        // relayout of the parent.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // A tap on a row looks up the detail at that position and fetches its inventory record for
        // the product dialog; long presses do nothing.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(
                this, recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {

                OrderDetailsVO o = orderDetailsVOS.get(position);
                getProductInfo(String.valueOf(o.getInventoryId()), o);

            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }

        ));

        // All five views share this activity as their listener, and the expand button and the
        // layout around it both toggle the address card.
        rejectBtn.setOnClickListener(this);
        acceptBtn.setOnClickListener(this);
        findViewById(R.id.expand_product_list_btn).setOnClickListener(this);
        findViewById(R.id.expand_click_layout).setOnClickListener(this);
        findViewById(R.id.call_buyer_btn).setOnClickListener(this);

        // Animates the layout changes made in the following frame, such as views filled by the
        // responses below.
        TransitionManager.beginDelayedTransition(layout);

        // These three requests are queued independently, and each callback touches only its own
        // views, so no call order among them is needed.
        getBuyerAddressInfo();

        downloadBuyerImage();

        getInventoryListOfOrder();

    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void getProductInfo(String inventoryId, final OrderDetailsVO orderDetailsVO) {

        // enqueue runs the request in the background and Retrofit on Android delivers the
        // callbacks on the main thread, so the dialog can be built directly in onResponse.
        final Call<InventoryVO> call = ApiInterface.getClient(this).create(HttpApi.class).getInventoryProductInfo(inventoryId);
        call.enqueue(new Callback<InventoryVO>() {
            @Override
            public void onResponse(@NotNull Call<InventoryVO> call, @NotNull retrofit2.Response<InventoryVO> response) {

                // A non-2xx response, an empty body or a network failure leaves the screen
                // unchanged, with no message.
                if (response.isSuccessful()) {

                    InventoryVO inventoryVO = response.body();
                    if (inventoryVO != null) {
                        alertDialog(inventoryVO, orderDetailsVO);
                    }
                }
            }

            @Override
            public void onFailure(@NotNull Call<InventoryVO> call, @NotNull Throwable t) {

            }

        });
    }

    /**
     * Toggles the address card between VISIBLE and GONE and swaps the arrow icon to match; any
     * state other than VISIBLE counts as hidden and is shown.
     */
    private void updateAddressLayoutVisibility() {

        ImageButton expandBtn = findViewById(R.id.expand_product_list_btn);
        TransitionManager.beginDelayedTransition(layout);

        if (buyerAddressLayout.getVisibility() == View.VISIBLE) {
            buyerAddressLayout.setVisibility(View.GONE);
            expandBtn.setBackgroundResource(R.drawable.ic_expand_more);

        } else {
            buyerAddressLayout.setVisibility(View.VISIBLE);
            expandBtn.setBackgroundResource(R.drawable.ic_expand_less);

        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void downloadBuyerImage() {

        final Call<ResponseBody> call = ApiInterface.getClient(this).create(HttpApi.class).downloadProfileImage(buyerIdString);
        call.enqueue(new Callback<ResponseBody>() {
            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public void onResponse(@NotNull Call<ResponseBody> call, @NotNull Response<ResponseBody> response) {

                if (response.isSuccessful()) {

                    if (response.body() != null) {
                        RoundedImageView roundedImageView = findViewById(R.id.buyer_image_view);
                        InputStream is = response.body().byteStream();
                        // The body is decoded in full before it is closed; decodeStream returns
                        // null for bytes it cannot decode, which leaves the image view empty.
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        response.body().close();

                        roundedImageView.setImageBitmap(bitmap);
                    }
                }
            }

            @Override
            public void onFailure(@NotNull Call<ResponseBody> call, @NotNull Throwable t) {

            }

        });

    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void getBuyerAddressInfo() {

        // Only a successful response with a body fills the name, address and contact number;
        // otherwise those views keep their layout text.
        final Call<UserAddressVO> call = ApiInterface.getClient(this).create(HttpApi.class).getDeliveryAddress(addressIdString);

        call.enqueue(new Callback<UserAddressVO>() {
            @Override
            public void onResponse(@NotNull Call<UserAddressVO> call, @NonNull Response<UserAddressVO> response) {

                if (response.isSuccessful()) {

                    UserAddressVO userAddressVO = response.body();
                    TextView buyerNameTxtView, buyerAddressTxtView;

                    buyerNameTxtView = findViewById(R.id.buyer_name_txt_view);
                    buyerAddressTxtView = findViewById(R.id.buyer_address_txt_view);

                    if (userAddressVO != null) {

                        buyerNameTxtView.setText(userAddressVO.getBuyerName());
                        // Joins the address parts into four lines, for example door and street,
                        // then area and state, then landmark, pin code and contact each on their
                        // own line.
                        String fullAddress = userAddressVO.getDoorNumber() + ", " + userAddressVO.getStreetName() + ",\n" +
                                userAddressVO.getArea() + ", " + userAddressVO.getState()
                                + ".\n" + "landmark: " + userAddressVO.getLandmark() + "\n"
                                + "Pin code: " + userAddressVO.getPinCode()
                                + "\n" + "Contact: " + userAddressVO.getContactNumber();
                        Buyer_Mobile_Number = userAddressVO.getContactNumber();
                        buyerAddressTxtView.setText(fullAddress);

                    }
                }
            }

            @Override
            public void onFailure(@NotNull Call<UserAddressVO> call, @NotNull Throwable t) {

            }
        });

    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void getInventoryListOfOrder() {

        final Call<List<OrderDetailsVO>> call = ApiInterface.getClient(this).create(HttpApi.class).getOrderDetailsListForOrder(orderIdString);
        call.enqueue(new Callback<List<OrderDetailsVO>>() {
            @Override
            public void onResponse(@NotNull Call<List<OrderDetailsVO>> call, @NotNull retrofit2.Response<List<OrderDetailsVO>> response) {

                if (response.isSuccessful()) {

                    // Replaces the list used by the row click listener, so clicks refer to the
                    // latest response.
                    orderDetailsVOS = response.body();
                    if (orderDetailsVOS != null) {
                        // Counts detail rows, not summed quantities: three rows of two units each
                        // still show 3.
                        totalItemsTxtView.setText(String.valueOf(orderDetailsVOS.size()));
                        // The total amount view is passed to the adapter rather than filled here.
                        ViewOrderInfoActivityAdapter adapter = new ViewOrderInfoActivityAdapter(ViewInventoryOrderInfo.this, orderDetailsVOS, totalOrderAmountTxtView);
                        recyclerView.setAdapter(adapter);
                    }
                }
            }

            @Override
            public void onFailure(@NotNull Call<List<OrderDetailsVO>> call, @NotNull Throwable t) {

            }

        });
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public void CreateAlertDialogWithRadioButtonGroup() {

        AlertDialog.Builder builder = new AlertDialog.Builder(ViewInventoryOrderInfo.this);
        final ViewInventoryOrderInfo instance = this;
        builder.setTitle("Select cancel reason ");
        // The -1 leaves no item checked, so the listener fires only on a real choice, and each
        // choice opens a follow-up dialog.
        builder.setSingleChoiceItems(values, -1, (dialog, item) -> {
            switch (item) {
                case 0:
                    // Cases 0 to 2 pass the same text as the matching values entry, so the
                    // confirmation shows the chosen label and later sends it as the reason.
                    instance.showRejectAlert("Product not in inventory");
                    break;
                case 1:
                    instance.showRejectAlert("Quantity not available");
                    break;
                case 2:
                    instance.showRejectAlert("Same brand not available");
                    break;
                case 3:
                    // Free-text reason entered by the seller
                    AlertDialog.Builder b = new AlertDialog.Builder(instance);
                    b.setTitle("Proceed with rejection ? ");
                    b.setMessage("Enter your reason");

                    final EditText editText = new EditText(instance);
                    editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    b.setView(editText);

                    b.setPositiveButton("confirm", (dialogInterface, i) -> {

                        reason = editText.getText().toString().trim();
                        // After trimming, the reason must be at least 8 characters. "no stock"
                        // passes, and "expired" (7) is refused: the prompt closes, nothing is
                        // sent.
                        if (!reason.equals("") && reason.length() > 7) {
                            // The new thread only calls changeOrderStatus, which itself just
                            // enqueues the request, so the network work still happens on
                            // Retrofit's own threads.
                            Thread thread = new Thread(new Runnable() {
                                @RequiresApi(api = Build.VERSION_CODES.N)
                                @Override
                                public void run() {
                                    instance.changeOrderStatus("CANCELED");
                                }

                            });

                            thread.start();

                        } else {
                            // The prompt has already closed when the confirm button was pressed,
                            // so the toast is the message the seller sees.
                            editText.setError("Enter valid reason");
                            Toast.makeText(instance, "Reason not valid", Toast.LENGTH_SHORT).show();
                        }
                    });

                    b.setNegativeButton("dismiss", (dialogInterface, i) -> {
                        dialogInterface.cancel();
                    });

                    b.show();

                    break;
            }
            // Runs after every branch, closing the choice list once its follow-up dialog is open.
            instance.alertDialog.dismiss();
        });

        // Assigned before show so the listener above can reach the dialog through
        // instance.alertDialog.
        alertDialog = builder.create();
        alertDialog.show();
    }

    private void showRejectAlert(final String selectedReason) {

        AlertDialog.Builder builder = new AlertDialog.Builder(ViewInventoryOrderInfo.this);

        final ViewInventoryOrderInfo instance = this;
        builder.setTitle("Proceed with rejection ?");
        builder.setMessage(selectedReason);
        builder.setPositiveButton("yes", (dialog, which) -> {

            // Must be set before changeOrderStatus runs, because getOrderVO reads reason for every
            // status other than CONFIRMED and throws if it is null.
            reason = selectedReason;

            Thread thread = new Thread(new Runnable() {
                @RequiresApi(api = Build.VERSION_CODES.N)
                @Override
                public void run() {
                    instance.changeOrderStatus("CANCELED");
                }
            });

            thread.start();
        });

        builder.setNegativeButton("no", (dialog, which) -> dialog.cancel());
        builder.show();
    }

    @android.support.annotation.RequiresApi(api = Build.VERSION_CODES.N)
    public void changeOrderStatus(final String changeStatus) {

        // LoginPrefs supplies the BUSINESS_ID sent as the updater of the order.
        SharedPreferences preferences = getSharedPreferences("LoginPrefs", MODE_PRIVATE);

        // getOrderVO runs here synchronously, so a bad order id or a null reason throws from this
        // method before anything is sent.
        final Call<OrderVO> call = ApiInterface.getClient(this).create(HttpApi.class).changeStatus(getOrderVO(changeStatus, preferences));

        call.enqueue(new Callback<OrderVO>() {
            @Override
            public void onResponse(@NotNull Call<OrderVO> call, @NonNull Response<OrderVO> response) {

                if (response.isSuccessful()) {
                    // Any status other than CONFIRMED is reported as a rejection.
                    String message = changeStatus.equals("CONFIRMED") ? "Order Accepted" : "Order Rejected";
                    Snackbar.make(layout, message, Snackbar.LENGTH_SHORT).show();
                    // Only a successful response leaves the screen; a non-2xx response shows
                    // nothing and keeps the order open.
                    successIntent();
                }
            }

            @Override
            public void onFailure(@NotNull Call<OrderVO> call, @NotNull Throwable t) {
                // Network failures keep the seller on this screen so they can try again.
                Snackbar.make(layout, "Something went wrong", Snackbar.LENGTH_SHORT).show();
            }

        });
    }

    private void successIntent() {

        // The Handler binds to the Looper of the calling thread, the main thread when called from
        // the Retrofit callback, and the 800 ms delay lets the snackbar appear before the screen
        // changes.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(ViewInventoryOrderInfo.this, HomePage.class));
                // Finishing removes this screen, so pressing back on HomePage does not return to
                // an order that was already handled.
                finish();
            }
        }, 800);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onClick(View view) {

        // Separate if statements, each checking one id; a view has one id, so at most one branch
        // runs per click.
        int id = view.getId();

        if (id == R.id.accept_order_btn) {
            // Accepting has no confirmation step and sends no cancel reason.
            changeOrderStatus("CONFIRMED");
        }

        if (id == R.id.reject_order_btn) {
            CreateAlertDialogWithRadioButtonGroup();
        }

        if (id == R.id.expand_product_list_btn || id == R.id.expand_click_layout) {
            updateAddressLayoutVisibility();
        }

        if (id == R.id.call_buyer_btn) {
            callCustomer();
        }
    }

    private void callCustomer() {

        AlertDialog.Builder builder = new AlertDialog.Builder(ViewInventoryOrderInfo.this);
        builder.setTitle("Reject");
        builder.setMessage("Are you sure want to call?");
        builder.setPositiveButton("CONFIRM", (dialog, which) -> {

            // The intent is built before the permission check so that the same intent can be
            // started once permission is granted.
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Buyer_Mobile_Number));
            // ACTION_CALL needs CALL_PHONE at run time; without it the call is passed to the
            // permission request rather than started.
            if (ActivityCompat.checkSelfPermission(ViewInventoryOrderInfo.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                requestCallPermission(intent);
                return;
            }

            startActivity(intent);

        });

        builder.setNegativeButton("DISMISS", (dialog, which) -> {
            dialog.cancel();
        });

        builder.show();
    }

    private void requestCallPermission(final Intent intent) {

        // When permission is granted the pending call starts, when it is permanently denied a
        // dialog points to settings, and an ordinary denial does nothing.
        Dexter.withActivity(ViewInventoryOrderInfo.this)
                .withPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.CALL_PHONE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {

                        if (report.areAllPermissionsGranted()) {
                            startActivity(intent);
                        } else if (report.isAnyPermissionPermanentlyDenied()) {
                            showPermissionsAlert();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Goes on to the system prompt without showing any rationale of its own.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    private void showPermissionsAlert() {

        // The positive button hands off to CameraUtils.openSettings, and the negative button only
        // closes the dialog.
        new AlertDialog.Builder(this).setTitle("Permissions required").setMessage("Give permission to make call").setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                CameraUtils.openSettings(ViewInventoryOrderInfo.this);
            }
        })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow goes through onBackPressed, so it opens NewOrderList as well; the super
        // call still runs afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @NonNull
    private OrderVO getOrderVO(String changeStatus, SharedPreferences preferences) {

        // The cancel reason is set only for statuses other than CONFIRMED, and the updater falls
        // back to an empty string when BUSINESS_ID is missing from preferences.
        OrderVO orderVO = new OrderVO();

        if (!changeStatus.equals("CONFIRMED")) {
            orderVO.setCancelReason(Objects.requireNonNull(reason));
        }

        // UUID.fromString throws IllegalArgumentException when the order id is not in UUID form.
        orderVO.setOrderId(UUID.fromString(orderIdString));
        orderVO.setStatus(Objects.requireNonNull(changeStatus));
        orderVO.setUpdateBy(preferences.getString("BUSINESS_ID", ""));

        return orderVO;

    }

    @SuppressLint("SetTextI18n")
    private void alertDialog(InventoryVO inventoryVO, OrderDetailsVO orderDetailsVO) {

        AlertDialog.Builder builder = new AlertDialog.Builder(ViewInventoryOrderInfo.this);
        // The parent is null because the AlertDialog supplies its own container for the view.
        @SuppressLint("InflateParams") View dialogView = getLayoutInflater()
                .inflate(R.layout.product_info_dialog_layout, null);

        RoundedImageView roundedImageView = dialogView.findViewById(R.id.product_image_alert_info);
        TextView productName = dialogView.findViewById(R.id.product_name_alert_info);
        TextView description = dialogView.findViewById(R.id.description_alert_info);
        TextView productLabel = dialogView.findViewById(R.id.product_label_alert_info);
        TextView productPrice = dialogView.findViewById(R.id.product_price_alert_info);

        productName.setText(inventoryVO.getProductName());
        description.setText(inventoryVO.getProductDescription());
        productLabel.setText(inventoryVO.getProductLabel());

        // Unit price derived from the line total and quantity
        int unitPrice = (int) (Float.parseFloat(orderDetailsVO.getTotalAmount()) / Float.parseFloat(orderDetailsVO.getQuantity()));
        // The cast drops the remainder, so a total of 250 for quantity 3 shows 83 and 112.5 for
        // quantity 3 shows 37. Non-numeric text throws NumberFormatException.
        productPrice.setText("\u20b9 " + String.valueOf(unitPrice));

        // Glide loads the product image URL in the background and binds the request to this
        // activity's lifecycle.
        Glide.with(this).asBitmap().load(inventoryVO.getProductImageURL()).into(roundedImageView);

        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        // Cancelable, so tapping outside or pressing back closes the product dialog.
        dialog.setCancelable(true);
        dialog.show();

    }

    @Override
    public void onBackPressed() {
        // Back always opens NewOrderList and finishes this screen, rather than returning to
        // whatever screen launched it.
        startActivity(new Intent(ViewInventoryOrderInfo.this, NewOrderList.class));
        finish();
    }

}
