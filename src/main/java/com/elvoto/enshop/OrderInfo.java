/*
 * Shows the details of one order whose ID arrives in the launching intent. onCreate binds every
 * view first, then requests the order. Its success callback starts separate asynchronous requests
 * for the delivery address, for either the inventory line items or a single order image, for the
 * bill image, and for the delivery associate's details and photo. Each request fills its own
 * section and reveals layouts that start hidden. Callbacks store bitmaps and the associate's phone
 * number in fields that click handlers read later, so popups and the call dialog use whatever has
 * arrived by the time the user taps. Back goes to the list screen named by the intent type extra.
 */
package com.elvoto.enshop;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvoto.enshop.adapter.ViewOrderInfoActivityAdapter;
import com.elvoto.enshop.services.ApiInterface;
import com.elvoto.enshop.services.Constants;
import com.elvoto.enshop.services.HttpApi;
import com.elvoto.enshop.utils.CameraUtils;
import com.elvoto.enshop.utils.DateFormatter;
import com.elvoto.enshop.utils.ImagePopUp;
import com.prisazo.model.OrderDetailsVO;
import com.prisazo.model.OrderVO;
import com.prisazo.model.UserAddressVO;
import com.prisazo.model.UserVO;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;
import java.util.Objects;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity itself is the click listener for the profile image and the view-bill button, and
 * onClick tells them apart by view ID. The call button has its own anonymous listener instead.
 */
public class OrderInfo extends AppCompatActivity implements View.OnClickListener {

    private RecyclerView recyclerView;
    private TextView totalItemsTxtView;
    private TextView orderReferenceNumberTView, orderStatusTView, orderPlacedDateTView, billedAmountTView, paidAmountTView;
    private TextView deliveryAssociateNameTView, deliveryAssociatePhoneNumberTView, buyerNameTView, deliveryAddressTView, buyerPhoneNumberTView;
    private LinearLayout deliveryAssociateLayout, layout, inventoryProductListLayout,
            additionalInstructonLayout;
    /**
     * A non-cancelable spinner set up in findComponents. Every failure callback dismisses it, and
     * so do several success paths once their section is filled.
     */
    private ProgressDialog progress;
    private Button viewBill;
    private TextView totalOrderAmountTxtView;

    /**
     * Both values are read from the intent extras in onCreate. getInventoryListOfOrder reads the
     * orderId field directly instead of taking it as a parameter.
     */
    private String orderId, intentType;

    /**
     * The on-screen position of the bill image view, recomputed on each focus change. Both image
     * popups use it as their anchor point.
     */
    private Point imageLocation;
    private ImageView deliveryAssociateImageView;
    /**
     * Each bitmap stays null until its download succeeds. A popup opened before then is given
     * null.
     */
    private Bitmap deliveryAssociateImageBitmap, billImageBitmap;
    /**
     * Filled by getDeliveryAssociateInfo. It is read only when the user confirms the call dialog,
     * to build the tel: URI.
     */
    String deliveryAssociateMobileNo;


    /**
     * findComponents must run before getOderInfo because the network callbacks write into the
     * views it binds. Without extras, no request is made and the screen keeps its layout defaults.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dispatch_order_info);
        // requireNonNull throws if the theme provides no action bar. Taps on the up arrow are
        // routed through onOptionsItemSelected to the custom back navigation.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        findComponents();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            orderId = extras.getString("ORDER_ID");
            intentType = extras.getString("INTENT_TYPE");
            getOderInfo(orderId);
        }
    }

    /**
     * Fetches the order and, when the response is successful with a body, fills the header fields.
     * It then decides which follow-up requests to start based on which optional fields the order
     * carries. A non-2xx response or an empty body leaves the screen unchanged and shows no
     * message.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void getOderInfo(String orderId) {
        HttpApi apiInterface = ApiInterface.getClient(this).create(HttpApi.class);
        Call<OrderVO> call = apiInterface.getOrderInfo(orderId);
        call.enqueue(new Callback<OrderVO>() {
            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public void onResponse(@NonNull Call<OrderVO> call, @NonNull Response<OrderVO> response) {
                if (response.isSuccessful()) {
                    OrderVO order = response.body();
                    if (order != null) {
                        // Animates every visibility change made on the page layout during this
                        // frame, so the sections revealed below appear with a transition.
                        TransitionManager.beginDelayedTransition(layout);
                        orderReferenceNumberTView.setText("Order no. " + order.getOrderNumber());
                        orderStatusTView.setText(order.getStatus());
                        DateFormatter df = new DateFormatter();

                        // The created date is turned into a string and parsed by DateFormatter.
                        // The date part uses the pattern given here, and the time part uses
                        // DateFormatter's own format.
                        String selDate = String.valueOf(order.getCreatedDate());
                        orderPlacedDateTView.setText("Order placed on " + df.formatDateFromString(selDate, "MMM dd, yyyy") + "   " + df.formatTimeFromString(selDate));
                        LinearLayout deliveryAddressLayout = findViewById(R.id.delivery_address_layout);
                        deliveryAddressLayout.setVisibility(View.VISIBLE);

                        // The address request is made for every order, whatever its type.
                        getDeliveryAddressInfo(String.valueOf(order.getAddressId()));
                        // The order type chooses the body of the page. "INVENTORY" shows the
                        // line-item list, and any other value shows one downloaded order image
                        // instead.
                        if (order.getOrderType().equals("INVENTORY")) {
                            inventoryProductListLayout.setVisibility(View.VISIBLE);
                            getInventoryListOfOrder();
                        } else {
                            downloadOrderImage(orderId);
                        }
                        if (order.getAdditionalinstruction() != null) {
                            TextView additionalInstructionView = findViewById(R.id.additional_instructioon);
                            additionalInstructionView.setText(order.getAdditionalinstruction());
                            additionalInstructonLayout.setVisibility(View.VISIBLE);
                        }
                        Log.d("BILLLOG", "onResponseLOG:" + order.getBilledAmount());
                        // A billed amount gates both the bill amount row and the bill image
                        // download. billImageBitmap can therefore be set only for billed orders.
                        if (order.getBilledAmount() != null) {
                            LinearLayout billAmountLayout = findViewById(R.id.bill_amount_layout);
                            billAmountLayout.setVisibility(View.VISIBLE);
                            billedAmountTView.setText(String.valueOf(order.getBilledAmount()));
                            downloadOrderBillImage(orderId);
                        }
                        // The associate's info and photo are requested in parallel. The call
                        // button's number and the profile popup's bitmap depend on these two
                        // requests.
                        if (order.getDeliveryAssociateId() != null) {
                            deliveryAssociateLayout.setVisibility(View.VISIBLE);
                            getDeliveryAssociateInfo(String.valueOf(order.getDeliveryAssociateId()));
                            downloadDeliveryAssociateImage(String.valueOf(order.getDeliveryAssociateId()));
                        }

                        if (order.getPaidAmount() != null) {
                            LinearLayout paidAmountLayout = findViewById(R.id.paid_amount_layout);
                            paidAmountLayout.setVisibility(View.VISIBLE);
                            paidAmountTView.setText(String.valueOf(order.getPaidAmount()));
                            progress.dismiss();
                        }
                    }
                }
            }

            // Retrofit calls onFailure only for network or conversion errors. HTTP error codes
            // arrive in onResponse and are dropped by the isSuccessful check.
            @Override
            public void onFailure(@NonNull Call<OrderVO> call, @NonNull Throwable t) {
                progress.dismiss();
                Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Uses the same endpoint as the bill download, with the kind "order". On an unsuccessful
     * response the image section stays hidden.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void downloadOrderImage(String orderId) {
        HttpApi apiInterface = ApiInterface.getClient(this).create(HttpApi.class);
        Call<ResponseBody> call = apiInterface.downloadOrderImage("order", orderId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The layout is looked up before the check so that both branches can set its
                // visibility.
                LinearLayout orderImageLayout = findViewById(R.id.orderImage_layout);
                if (response.isSuccessful()) {
                    orderImageLayout.setVisibility(View.VISIBLE);
                    // BitmapFactory.decodeStream returns null if the bytes are not a decodable
                    // image. setImageBitmap(null) then leaves the view empty.
                    Bitmap orderImageBitmap = BitmapFactory.decodeStream(response.body().byteStream());
                    RoundedImageView orderImageView = findViewById(R.id.order_image);
                    orderImageView.setImageBitmap(orderImageBitmap);
                } else {
                    orderImageLayout.setVisibility(View.GONE);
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
     * Loads the line items of an inventory order into the RecyclerView, using the orderId field
     * set in onCreate.
     */
    @androidx.annotation.RequiresApi(api = Build.VERSION_CODES.N)
    private void getInventoryListOfOrder() {
        HttpApi apiInterface = ApiInterface.getClient(this).create(HttpApi.class);
        Call<List<OrderDetailsVO>> call = apiInterface.getOrderDetailsListForOrder(orderId);
        call.enqueue(new Callback<List<OrderDetailsVO>>() {
            @Override
            public void onResponse(Call<List<OrderDetailsVO>> call, Response<List<OrderDetailsVO>> response) {
                if (response.isSuccessful()) {
                    List<OrderDetailsVO> orderDetailsVOList = response.body();
                    if (orderDetailsVOList != null) {
                        // The count shown is the number of detail rows returned, not a sum of
                        // quantities.
                        totalItemsTxtView.setText(String.valueOf(orderDetailsVOList.size()));
                        // This activity never sets totalOrderAmountTxtView itself. The view is
                        // handed to the adapter along with the list.
                        ViewOrderInfoActivityAdapter viewOrderInfoActivityAdapter =
                                new ViewOrderInfoActivityAdapter(OrderInfo.this, orderDetailsVOList, totalOrderAmountTxtView);
                        recyclerView.setAdapter(viewOrderInfoActivityAdapter);
                    }
                }
            }

            @Override
            public void onFailure(Call<List<OrderDetailsVO>> call, Throwable t) {
                progress.dismiss();
                Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Downloads the bill image with the kind "bill". The bitmap is stored rather than displayed,
     * and it appears only when the user taps view bill, through ImagePopUp.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void downloadOrderBillImage(String orderId) {
        HttpApi apiInterface = ApiInterface.getClient(this).create(HttpApi.class);
        Call<ResponseBody> call = apiInterface.downloadOrderImage("bill", orderId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        billImageBitmap = BitmapFactory.decodeStream(Objects.requireNonNull(response.body()).byteStream());
                        LinearLayout billImageLayout = findViewById(R.id.bill_image_layout);
                        billImageLayout.setVisibility(View.VISIBLE);
                    }

                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                progress.dismiss();
                Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Fetches the delivery address by ID and shows the buyer's name, a formatted multi-line
     * address and the contact number.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void getDeliveryAddressInfo(String addressId) {
        HttpApi apiInterface = ApiInterface.getClient(this).create(HttpApi.class);
        Call<UserAddressVO> call = apiInterface.getDeliveryAddress(addressId);
        call.enqueue(new Callback<UserAddressVO>() {
            @Override
            public void onResponse(@NonNull Call<UserAddressVO> call, @NonNull Response<UserAddressVO> response) {
                if (response.isSuccessful()) {
                    UserAddressVO userAddressVO = response.body();
                    if (userAddressVO != null) {
                        buyerNameTView.setText(userAddressVO.getBuyerName());
                        // For door 12, street Main St, area North, city Town, state State,
                        // landmark Park and pin 600001, this builds "12, Main St," then "North,
                        // Town," then "State." then "Landmark: Park" then "Pin code: 600001", with
                        // each part after the first on a new line.
                        String address = userAddressVO.getDoorNumber() + ", " +
                                userAddressVO.getStreetName() + ",\n" +
                                userAddressVO.getArea() + ", " +
                                userAddressVO.getCity() + ",\n" +
                                userAddressVO.getState() + "." +
                                "\nLandmark: " + userAddressVO.getLandmark() +
                                "\nPin code: " + userAddressVO.getPinCode();
                        deliveryAddressTView.setText(address);
                        buyerPhoneNumberTView.setText(userAddressVO.getContactNumber());
                        progress.dismiss();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<UserAddressVO> call, @NonNull Throwable t) {
                progress.dismiss();
                Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Downloads the associate's profile photo by user ID. It shows the photo inline and also keeps
     * the bitmap for the enlarged popup.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void downloadDeliveryAssociateImage(String userId) {
        HttpApi apiInterface = ApiInterface.getClient(this).create(HttpApi.class);
        Call<ResponseBody> call = apiInterface.downloadProfileImage(userId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // requireNonNull throws if a successful response comes with no body.
                    deliveryAssociateImageBitmap = BitmapFactory.decodeStream(Objects.requireNonNull(response.body()).byteStream());
                    deliveryAssociateImageView.setImageBitmap(deliveryAssociateImageBitmap);
                    progress.dismiss();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                progress.dismiss();
                Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fetches the associate's user record. Only the first name is displayed, and the mobile number
     * is both shown and stored for the call dialog.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void getDeliveryAssociateInfo(String userId) {
        HttpApi apiInterface = ApiInterface.getClient(this).create(HttpApi.class);
        Call<UserVO> call = apiInterface.getUserDatas(userId);
        call.enqueue(new Callback<UserVO>() {
            @Override
            public void onResponse(@NonNull Call<UserVO> call, @NonNull Response<UserVO> response) {
                if (response.isSuccessful()) {
                    UserVO userVO = response.body();
                    if (userVO != null) {
                        deliveryAssociateNameTView.setText(userVO.getFirstName());
                        deliveryAssociatePhoneNumberTView.setText(userVO.getMobileNo());
                        deliveryAssociateMobileNo = userVO.getMobileNo();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<UserVO> call, @NonNull Throwable t) {
                progress.dismiss();
                Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Creates the progress dialog, binds every view field and wires the click listeners. It must
     * run after setContentView, because findViewById searches the inflated layout.
     */
    private void findComponents() {
        progress = new ProgressDialog(this);
        progress.setMessage("Loading");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setCancelable(false);

        recyclerView = findViewById(R.id.dispatch_order_inventory_info);
        // Tells the RecyclerView that changes to its items do not change its own size, which saves
        // relayout work.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(OrderInfo.this));

        inventoryProductListLayout = findViewById(R.id.inventory_product_list);
        totalItemsTxtView = findViewById(R.id.total_items_view_inventory_order_info);
        totalOrderAmountTxtView = findViewById(R.id.total_order_amount_txt_view);

        layout = findViewById(R.id.dispatch_order_info_page_layout);
        deliveryAssociateLayout = findViewById(R.id.delivery_associate_info_layout);

        orderReferenceNumberTView = findViewById(R.id.order_reference_number_text_view);
        orderStatusTView = findViewById(R.id.order_status_text_view);
        orderPlacedDateTView = findViewById(R.id.order_placed_date_text_view);
        billedAmountTView = findViewById(R.id.order_billed_amount_text_view);
        paidAmountTView = findViewById(R.id.order_paid_amount_text_view);

        deliveryAssociateNameTView = findViewById(R.id.delivery_associate_name_text_view);
        deliveryAssociatePhoneNumberTView = findViewById(R.id.delivery_associate_mobile_number_text_view);
        deliveryAssociateImageView = findViewById(R.id.delivery_associate_profile_image);

        buyerNameTView = findViewById(R.id.buyer_name_text_view);
        deliveryAddressTView = findViewById(R.id.delivery_address_text_view);
        buyerPhoneNumberTView = findViewById(R.id.buyer_mobile_number_text_view);

        viewBill = findViewById(R.id.view_bill);
        ImageButton callDeliveryAssociate = findViewById(R.id.call_delivery_associate);

        additionalInstructonLayout = findViewById(R.id.additional_instruction_layout);

        viewBill.setOnClickListener(this);
        deliveryAssociateImageView.setOnClickListener(this);
        // Asks for confirmation first. On confirm it starts the call directly if CALL_PHONE is
        // already granted, or otherwise goes through requestCallPermission.
        callDeliveryAssociate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final AlertDialog.Builder builder = new AlertDialog.Builder(OrderInfo.this);
                builder.setMessage("Are you sure want to call?")
                        .setPositiveButton("CONFIRM", (dialog, id) -> {
                            // ACTION_CALL dials without further user input and requires
                            // CALL_PHONE; starting it without that permission throws a
                            // SecurityException. The intent is built before the check so the same
                            // one can be passed along and started after the permission is granted.
                            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + deliveryAssociateMobileNo));
                            if (ActivityCompat.checkSelfPermission(OrderInfo.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                requestCallPermission(Constants.CALL_REQUEST_CODE, callIntent);
                            } else {
                                startActivity(callIntent);
                            }
                        })
                        .setNegativeButton("DISMISS", (dialog, id) -> dialog.cancel());
                builder.show();
            }
        });
    }

    /**
     * Uses Dexter to request CALL_PHONE. The call starts when the permission is granted, a
     * permanent denial opens the settings prompt, and an ordinary denial does nothing.
     */
    final void requestCallPermission(int requestCode, Intent callIntent) {

        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.CALL_PHONE,
                        Manifest.permission.CALL_PHONE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // check if all permissions are granted
                        if (report.areAllPermissionsGranted()) {
                            startActivity(callIntent);
                        }
                        // check for permanent denial of any permission
                        else if (report.isAnyPermissionPermanentlyDenied()) {
                            // show alert dialog navigating to Settings
                            showPermissionsAlert();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Proceeds straight to the system prompt without showing an explanation
                        // first. Dexter waits until the token is either continued or cancelled.
                        token.continuePermissionRequest();
                    }
                }).check();

    }

    /**
     * Explains why the permission is needed and offers the settings route. The negative button has
     * an empty handler, so choosing it only closes the dialog.
     */
    private void showPermissionsAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Permissions required")
                .setMessage("Give permission to make call")
                .setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Hands off to CameraUtils.openSettings with this activity as the context.
                        CameraUtils.openSettings(OrderInfo.this);
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    /**
     * The up arrow goes through the custom onBackPressed, so it returns to the same list screen
     * that Back does. The superclass is still called afterwards for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on every focus change, both gained and lost. getLocationOnScreen fills absolute
     * coordinates, so a view drawn at x=40, y=600 on screen gives imageLocation (40, 600). The
     * profile popup also uses this bill-image position.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        RoundedImageView roundedImageView = findViewById(R.id.order_bill_image_view);
        int[] location = new int[2];
        roundedImageView.getLocationOnScreen(location);
        imageLocation = new Point();
        imageLocation.x = location[0];
        imageLocation.y = location[1];
    }

    /**
     * The two checks are independent, and only one can match for a given view.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.delivery_associate_profile_image) {
            new ImagePopUp(imageLocation, deliveryAssociateImageBitmap, layout, this).showPopupForOrderImage();
        }
        if (id == R.id.view_bill) {
            new ImagePopUp(imageLocation, billImageBitmap, layout, this).showPopupForOrderImage();
        }
    }

    /**
     * Opens DeliveredOrderList or DispatchOrderList depending on which one launched this screen,
     * then always finishes. With any other value, including null, it only finishes, and the
     * calling constant goes first in equals so a null intentType is safe.
     */
    @Override
    public void onBackPressed() {
        if ("DELIVERED_ORDER_LIST_INTENT".equals(intentType)) {
            startActivity(new Intent(this, DeliveredOrderList.class));
        } else if ("DISPATCH_ORDER_LIST_INTENT".equals(intentType)) {
            startActivity(new Intent(this, DispatchOrderList.class));
        }
        finish();
    }
}
